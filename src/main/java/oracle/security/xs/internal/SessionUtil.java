package oracle.security.xs.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.jdbc.internal.XSAttribute;
import oracle.jdbc.internal.XSNamespace;
import oracle.security.xs.ExternalRole;
import oracle.security.xs.NamespaceValue;
import oracle.security.xs.NotAttachedException;
import oracle.security.xs.Session;

/**
 * Helpers between sessions and the forms the database takes and sends.
 */
public final class SessionUtil
{
  private SessionUtil()
  {
  }

  public static void validateAttached(Session session) throws NotAttachedException
  {
    if (session == null || !session.isAttached())
      throw new NotAttachedException("Session object is not bound to a JDBC connection");
  }

  /**
   * Decodes text the database sent (a session id as hex text, a cookie, a UUID) with the default
   * charset, the one the requests encode it with. Null gives null.
   */
  static String toString(byte[] bytes)
  {
    return bytes == null ? null : new String(bytes);
  }

  /**
   * Puts a namespace the database sent with an attach into the session's info in place of the
   * one held, with changeFlag, the database's timestamp and all its attributes; a namespace marked
   * deleted (0x400) is only removed.
   */
  static void setNSAttributes(XSNamespace xsns, SessionImpl session, int changeFlag)
  {
    String name = xsns.getNamespaceName();
    SessionInfo info = session.getSessionInfo();
    info.removeNamespace(name);
    if (name == null || (xsns.getFlag() & SessionEventListener.KZXSL_APPNSATTR_DEL) != 0)
      return;
    long[] acls = xsns.getACLIdList();
    SessionNamespaceImpl ns = new SessionNamespaceImpl(name, xsns.getNamespaceHandler(),
                                                       acls != null && acls.length > 0 ? acls[0] : 0L);
    ns.setChangeFlag(changeFlag);
    ns.setTimestamp(Utils.toTimestamp(xsns.getTimestamp(), session.getConnection()));
    if (xsns.getAttributes() != null)
      for (XSAttribute attr : xsns.getAttributes())
        ns.setAttributeValue(attr.getAttributeName(), attr.getAttributeValue(), true, attr.getFlag());
    info.addNamespace(ns);
    session.addSessionChange(SessionImpl.NEW_NAMESPACE_GOT);
  }

  /**
   * The namespaces to send with a create or an attach: each value with its attributes (to set),
   * then each name with none (to be sent back). Null when there are neither.
   */
  static XSNamespace[] toRPCNamespaces(Collection<NamespaceValue> values, Collection<String> names)
  {
    List<XSNamespace> list = new ArrayList<XSNamespace>();
    if (values != null) {
      for (NamespaceValue value : values) {
        XSNamespace ns = XSNamespace.constructXSNamespace();
        ns.setNamespaceName(value.getNamespace());
        Map<String, String> attrs = value.getAttributes();
        if (attrs != null && !attrs.isEmpty()) {
          List<XSAttribute> xsattrs = new ArrayList<XSAttribute>();
          for (Map.Entry<String, String> e : attrs.entrySet()) {
            XSAttribute attr = XSAttribute.constructXSAttribute();
            attr.setAttributeName(e.getKey());
            attr.setAttributeValue(e.getValue());
            xsattrs.add(attr);
          }
          ns.setAttributes(xsattrs.toArray(new XSAttribute[0]));
        }
        list.add(ns);
      }
    }
    if (names != null) {
      for (String name : names) {
        XSNamespace ns = XSNamespace.constructXSNamespace();
        ns.setNamespaceName(name);
        list.add(ns);
      }
    }
    return list.isEmpty() ? null : list.toArray(new XSNamespace[0]);
  }

  /** The role names; null when there are none. */
  static String[] toRPCExtRoles(Collection<ExternalRole> roles)
  {
    if (roles == null || roles.isEmpty())
      return null;
    String[] names = new String[roles.size()];
    int i = 0;
    for (ExternalRole role : roles)
      names[i++] = role.getName();
    return names;
  }

  /**
   * True when the role lists equal (as sets, null as empty) those the cache entry holds from the
   * last attach that sent roles; false without an entry.
   */
  static boolean compareRoles(Collection<String> enabled, Collection<String> disabled,
                              Collection<ExternalRole> external, SessionInfo cached)
  {
    if (cached == null)
      return false;
    return toSet(enabled).equals(toSet(cached.getEnabledDynamicRoles()))
        && toSet(disabled).equals(toSet(cached.getDisabledDynamicRoles()))
        && toSet(toRPCExtRoles(external)).equals(toSet(toRPCExtRoles(cached.getExternalRoles())));
  }

  private static Set<String> toSet(Collection<String> c)
  {
    return c == null ? new HashSet<String>() : new HashSet<String>(c);
  }

  private static Set<String> toSet(String[] a)
  {
    Set<String> set = new HashSet<String>();
    if (a != null)
      for (String s : a)
        set.add(s);
    return set;
  }
}
