package oracle.security.xs.internal;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.jdbc.internal.OracleConnection;
import oracle.security.xs.InvalidXSAttributeException;
import oracle.security.xs.InvalidXSNamespaceException;
import oracle.security.xs.SessionNamespace;
import oracle.security.xs.SessionNamespaceAttribute;
import oracle.security.xs.XSException;

/**
 * A namespace of a session as the mid-tier holds it. Its attributes come only from the database:
 * from the events SessionEventListener applies and from the namespaces of an attach
 * (SessionUtil.setNSAttributes). The *Internal operations send a signed request through the
 * session, and the event the database sends back updates the namespace before they return. The
 * database answers synchronously, so the async argument changes nothing.
 */
public class SessionNamespaceImpl implements SessionNamespace
{
  // change flags: changed or created by this mid-tier, deleted (SessionEventListener also sets
  // 65536 on a namespace the database sent)
  static final long NS_CHANGED = 1L;
  static final long NS_CREATED = 2L;
  static final long NS_DELETED = 4L;

  private final String name;
  private final String handler;
  private volatile long aclId;
  private volatile Timestamp timestamp;
  private volatile long changeFlag;
  private volatile SessionImpl parentSession;
  private final Map<String, Attribute> attributes = new ConcurrentHashMap<String, Attribute>();

  public SessionNamespaceImpl(String name, String handler, long aclId)
  {
    this.name = name;
    this.handler = handler;
    this.aclId = aclId;
  }

  public String getName()
  {
    return name;
  }

  public SessionNamespaceAttribute getAttribute(String attrName)
  {
    return attrName == null ? null : attributes.get(attrName);
  }

  public Collection<SessionNamespaceAttribute> getAttributes()
  {
    return new ArrayList<SessionNamespaceAttribute>(attributes.values());
  }

  /** The database's time of the namespace's last change; null when not known. */
  public Timestamp getTimestamp()
  {
    return timestamp;
  }

  void setTimestamp(Timestamp timestamp)
  {
    this.timestamp = timestamp;
  }

  /** True when this mid-tier created or changed the namespace. */
  boolean isChanged()
  {
    return (changeFlag & (NS_CHANGED | NS_CREATED)) != 0;
  }

  boolean isDeleted()
  {
    return (changeFlag & NS_DELETED) != 0;
  }

  void setChangeFlag(long flag)
  {
    this.changeFlag = flag;
  }

  void setACL(long aclId)
  {
    this.aclId = aclId;
  }

  /** Null unlinks the namespace (the database deleted it). */
  void setParentSession(SessionImpl session)
  {
    this.parentSession = session;
  }

  void deleteAttributeDirectly(String attrName)
  {
    if (attrName != null)
      attributes.remove(attrName);
  }

  /**
   * Applies an attribute the database sent. With the deleted bit (0x400) in mask the attribute is
   * removed; otherwise it takes the value, and a missing attribute is added only when create is
   * true.
   */
  void setAttributeValue(String attrName, String value, boolean create, long mask)
  {
    if (attrName == null)
      return;
    if ((mask & SessionEventListener.KZXSL_APPNSATTR_DEL) != 0)
      attributes.remove(attrName);
    else if (create || attributes.containsKey(attrName))
      attributes.put(attrName, new Attribute(attrName, value));
  }

  /** Throws InvalidXSAttributeException when the namespace has no such attribute. */
  SessionNamespaceAttribute setAttributeInternal(String attrName, String value, boolean async)
    throws XSException
  {
    return doAttributeOp(OracleConnection.XSOperationCode.ATTRIBUTE_SET, attrName, value);
  }

  /**
   * Throws SessionNamespaceException when the attribute exists. The session protocol carries no
   * attribute event types, so eventTypes is not sent.
   */
  SessionNamespaceAttribute createAttributeInternal(String attrName, String value,
                                                    List<SessionNamespace.ATTR_EVENT_TYPE> eventTypes,
                                                    boolean async)
    throws XSException
  {
    return doAttributeOp(OracleConnection.XSOperationCode.ATTRIBUTE_CREATE, attrName, value);
  }

  void deleteAttributeInternal(String attrName, boolean async) throws XSException
  {
    doAttributeOp(OracleConnection.XSOperationCode.ATTRIBUTE_DELETE, attrName, null);
  }

  /** Sets the attribute back to the value it was created with. */
  SessionNamespaceAttribute resetAttributeInternal(String attrName, boolean async)
    throws XSException
  {
    return doAttributeOp(OracleConnection.XSOperationCode.ATTRIBUTE_RESET, attrName, null);
  }

  /**
   * The database's event updates the namespace the session holds under this name; it is fetched
   * first when the session no longer holds it (for example after a detach and a new attach), and
   * this object, if it is another one, takes its attributes afterwards.
   */
  private SessionNamespaceAttribute doAttributeOp(OracleConnection.XSOperationCode opcode,
                                                  String attrName, String value)
    throws XSException
  {
    if (Utils.isNull(attrName))
      throw new InvalidXSAttributeException("no attribute name given");
    SessionImpl session = parentSession;
    if (session == null || isDeleted())
      throw new InvalidXSNamespaceException("namespace " + name + " is not held by a session");
    SessionNamespaceImpl held = session.getNamespace(name);
    if (held == null)
      throw new InvalidXSNamespaceException("namespace " + name + " does not exist");
    session.doNamespaceOp(opcode, name, attrName, value);
    held.setChangeFlag(NS_CHANGED);
    if (held != this) {
      attributes.clear();
      attributes.putAll(held.attributes);
    }
    return held.getAttribute(attrName);
  }

  /** A copy that belongs to no session, for another SessionInfo. */
  SessionNamespaceImpl copy()
  {
    SessionNamespaceImpl copy = new SessionNamespaceImpl(name, handler, aclId);
    copy.timestamp = timestamp;
    copy.changeFlag = changeFlag;
    copy.attributes.putAll(attributes);
    return copy;
  }

  long getObjectSize()
  {
    long size = 64 + 2L * name.length();
    for (Attribute a : attributes.values())
      size += 32 + 2L * (a.name.length() + (a.value == null ? 0 : a.value.length()));
    return size;
  }

  public String toString()
  {
    return name + attributes.values();
  }

  /** An attribute's value at one moment; a new value replaces the object. */
  static final class Attribute implements SessionNamespaceAttribute
  {
    private final String name;
    private final String value;

    Attribute(String name, String value)
    {
      this.name = name;
      this.value = value;
    }

    public String getName()
    {
      return name;
    }

    public String getValue()
    {
      return value;
    }

    public String toString()
    {
      return name + "=" + value;
    }
  }
}
