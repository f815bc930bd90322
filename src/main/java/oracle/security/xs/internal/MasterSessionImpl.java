package oracle.security.xs.internal;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.security.xs.ExternalRole;
import oracle.security.xs.NamespaceValue;
import oracle.security.xs.Session;
import oracle.security.xs.SessionNamespaceAttribute;
import oracle.security.xs.integration.MasterSession;

/**
 * One root session on the database and the sessions attached through it on other connections.
 * The root keeps the role lists of its last synchronization and, after it, a copy of its
 * namespaces, which the attached sessions send with their attach.
 */
public class MasterSessionImpl implements MasterSession
{
  private final Session masterSession;
  /** The sessions attached through the master. */
  final Collection<Session> sessions = new CopyOnWriteArrayList<Session>();
  private Collection<String> enabledDynamicRoles;
  private Collection<String> disabledDynamicRoles;
  private Collection<ExternalRole> externalRoles;
  private Collection<NamespaceValue> namespaceValue;
  private volatile boolean synced;

  public MasterSessionImpl(Session master)
  {
    this.masterSession = master;
  }

  /** A root known by its id (hex text) or its cookie. */
  public MasterSessionImpl(String sid, String cookie)
  {
    this(new SessionImpl(sid, cookie));
  }

  public Session getMasterSession()
  {
    return masterSession;
  }

  public String getId()
  {
    return masterSession.getId();
  }

  public String getCookie()
  {
    return masterSession.getCookie();
  }

  Collection<String> getEnabledDynamicRoles()
  {
    return enabledDynamicRoles;
  }

  void setEnabledDynamicRoles(Collection<String> roles)
  {
    this.enabledDynamicRoles = roles;
  }

  Collection<String> getDisabledDynamicRoles()
  {
    return disabledDynamicRoles;
  }

  void setDisabledDynamicRoles(Collection<String> roles)
  {
    this.disabledDynamicRoles = roles;
  }

  Collection<ExternalRole> getExternalRoles()
  {
    return externalRoles;
  }

  void setExternalRoles(Collection<ExternalRole> roles)
  {
    this.externalRoles = roles;
  }

  Collection<NamespaceValue> getNamespaceValue()
  {
    return namespaceValue;
  }

  /**
   * Takes the namespaces the root holds (all but XS$GLOBAL_VAR) with their attribute values.
   */
  void copyNamespace()
  {
    Collection<NamespaceValue> values = new ArrayList<NamespaceValue>();
    for (SessionNamespaceImpl ns : ((SessionImpl)masterSession).getSessionInfo().getNamespaces()) {
      if (ns.isDeleted() || "XS$GLOBAL_VAR".equals(ns.getName()))
        continue;
      Map<String, String> attrs = new LinkedHashMap<String, String>();
      for (SessionNamespaceAttribute attr : ns.getAttributes())
        attrs.put(attr.getName(), attr.getValue());
      values.add(new NamespaceValue(ns.getName(), attrs));
    }
    namespaceValue = values;
  }

  void setSynced(boolean synced)
  {
    this.synced = synced;
  }

  void addSession(Session session)
  {
    sessions.add(session);
  }

  void removeSession(Session session)
  {
    sessions.remove(session);
  }

  void clearSessions()
  {
    sessions.clear();
  }

  /** The session attached through the master on the connection, or null. */
  Session getSession(Connection con)
  {
    for (Session s : sessions)
      if (s instanceof SessionImpl && ((SessionImpl)s).getConnection() == con)
        return s;
    return null;
  }

  /** True for a SessionImpl that is attached to a connection that is open. */
  static boolean isSessionConnectionGood(Session session)
  {
    if (!(session instanceof SessionImpl) || !session.isAttached())
      return false;
    Connection con = ((SessionImpl)session).getConnection();
    try {
      return con != null && !con.isClosed();
    } catch (SQLException e) {
      return false;
    }
  }
}
