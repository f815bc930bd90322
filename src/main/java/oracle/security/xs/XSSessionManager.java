/*
 * Declares, as abstract methods only, the operations on database-held application sessions.
 * Sessions are created for a named, external or anonymous user, attached by object, id or cookie,
 * given a user, and then detached, saved, aborted or destroyed. Further methods edit namespaces
 * and attributes and tune the mid-tier cache. Creating, attaching and destroying take a
 * Connection, while detach, save, abort, assignUser and the namespace and attribute calls take
 * none and act through the Session or SessionNamespace object. Example calls create, attach,
 * createNamespace, createAttribute, detach and destroy in that order.
 */
package oracle.security.xs;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

/**
 * Manages the life cycle of application sessions held by the database, their namespaces and
 * attributes, and the mid-tier cache. Obtained from
 * {@code XSSessionManagerImpl.getSessionManager(DataSource|Connection, idleMinutes, cacheSize)}.
 */
public abstract class XSSessionManager {

  /**
   * The plainest form takes a user by name and no namespace values; Example calls it with ALICE
   * and a cookie string.
   */
  public abstract Session createSession(Connection con, String user, String sessionCookie)
    throws SQLException, XSException;

  public abstract Session createSession(Connection con, String user, String sessionCookie,
                                        Collection<NamespaceValue> namespaceValues)
    throws SQLException, XSException;

  /**
   * ExternalUser carries only a UUID, and one whose UUID is null reports isAnonymous().
   */
  public abstract Session createSession(Connection con, ExternalUser user, String sessionCookie,
                                        Collection<NamespaceValue> namespaceValues)
    throws SQLException, XSException;

  public abstract Session createSessionTrusted(Connection con, ExternalUser user,
                                               String sessionCookie,
                                               Collection<NamespaceValue> namespaceValues)
    throws SQLException, XSException;

  /**
   * There is no user argument at all, only a cookie and optional namespace values.
   */
  public abstract Session createAnonymousSession(Connection con, String sessionCookie,
                                                 Collection<NamespaceValue> namespaceValues)
    throws SQLException, XSException;

  public abstract Session createAnonymousSessionTrusted(Connection con, String sessionCookie,
                                                        Collection<NamespaceValue> namespaceValues)
    throws SQLException, XSException;

  /**
   * The fullest attach takes role names to enable or disable, ExternalRole objects passed by name,
   * NamespaceValue sets and a timestamp; Example passes null for all five.
   */
  public abstract void attachSession(Connection con, Session session,
                                     Collection<String> enabledRoles,
                                     Collection<String> disabledRoles,
                                     Collection<ExternalRole> externalRoles,
                                     Collection<NamespaceValue> namespaceValues,
                                     Timestamp timeStamp)
    throws SQLException, XSException;

  /**
   * Takes one cookie and a single roles collection instead of separate enabled and disabled lists.
   */
  public abstract void attachSession(Connection con, Session session, String cookie,
                                     Collection<String> roles)
    throws SQLException, XSException;

  public abstract void attachSession(Connection con, Session session,
                                     Collection<String> enabledRoles,
                                     Collection<String> disabledRoles,
                                     Collection<NamespaceValue> namespaceValues,
                                     Timestamp timestamp)
    throws SQLException, XSException;

  /**
   * The last collection holds namespace names, not NamespaceValue objects.
   */
  public abstract void attachSession(Connection con, Session session,
                                     Collection<String> enabledRoles,
                                     Collection<String> disabledRoles,
                                     Collection<String> namespaces)
    throws SQLException, XSException;

  /**
   * Returns the Session instead of taking one; sid is the id string, which Session documents as 32
   * hex characters.
   */
  public abstract Session attachSessionByID(Connection con, String sid,
                                            Collection<String> enabledDynamicRoles,
                                            Collection<String> disabledRoles,
                                            Collection<ExternalRole> externalRoles,
                                            Collection<NamespaceValue> namespaceValues,
                                            Timestamp timestamp)
    throws SQLException, XSException;

  /**
   * Like attachSessionByID, but the session is found by its cookie, the value createSession or
   * setCookie gave it.
   */
  public abstract Session attachSessionByCookie(Connection con, String sessionCookie,
                                                Collection<String> enabledDynamicRoles,
                                                Collection<String> disabledRoles,
                                                Collection<ExternalRole> externalRoles,
                                                Collection<NamespaceValue> namespaceValues,
                                                Timestamp timestamp)
    throws SQLException, XSException;

  /**
   * Puts an ExternalUser on an existing session, with the same role, namespace and timestamp
   * arguments as the fullest attach.
   */
  public abstract void assignUser(Session session, ExternalUser user,
                                  Collection<String> enabledRoles,
                                  Collection<String> disabledRoles,
                                  Collection<ExternalRole> externalRoles,
                                  Collection<NamespaceValue> namespaceValues,
                                  Timestamp timeStamp)
    throws SQLException, XSException;

  public abstract void assignUser(Session session, String user,
                                  Collection<String> enabledDynamicRoles,
                                  Collection<String> disabledRoles,
                                  Collection<NamespaceValue> namespaceValues,
                                  Timestamp timestamp)
    throws SQLException, XSException;

  /**
   * Example calls this before destroySession and then prints isAttached().
   */
  public abstract void detachSession(Session session) throws SQLException, XSException;

  public abstract void saveSession(Session session) throws SQLException, XSException;

  public abstract void abortSession(Session session) throws SQLException, XSException;

  /**
   * Needs a Connection, unlike detach, save and abort; Example passes the connection the session
   * was created and attached on.
   */
  public abstract void destroySession(Connection con, Session session)
    throws SQLException, XSException;

  public abstract void setCookie(Session session, String cookie) throws XSException;

  public abstract void setInactivityTimeout(Session session, int timeout) throws XSException;

  public abstract SessionNamespace createNamespace(Session session, String namespaceName)
    throws SQLException, XSException;

  public abstract void deleteNamespace(Session session, String namespaceName)
    throws SQLException, XSException;

  /**
   * eventTypes lists the ATTR_EVENT_TYPE values, FIRST_READ or UPDATE, that the attribute's
   * handler is told of; Example passes null.
   */
  public abstract SessionNamespaceAttribute createAttribute(SessionNamespace namespace,
                                                            String attrName, String attrValue,
                                                            List<SessionNamespace.ATTR_EVENT_TYPE> eventTypes)
    throws SQLException, XSException;

  public abstract SessionNamespaceAttribute setAttribute(SessionNamespace namespace,
                                                         String attrName, String attrValue)
    throws SQLException, XSException;

  public abstract SessionNamespaceAttribute resetAttribute(SessionNamespace namespace,
                                                           String attrName)
    throws SQLException, XSException;

  public abstract void deleteAttribute(SessionNamespace namespace, String attrName)
    throws SQLException, XSException;

  /**
   * Takes the session id as a char array rather than a String, and declares no checked exception.
   */
  public abstract void addToCookieCache(String cookie, char[] sessionID);

  public abstract void clearCache() throws XSSessionManagerException;

  /**
   * Unlike the session operations, the cache settings declare only XSSessionManagerException.
   */
  public abstract void setCacheMaxSize(long maxSize) throws XSSessionManagerException;

  public abstract long getCacheMaxSize() throws XSSessionManagerException;

  public abstract void setCacheMaxIdleTime(int idleTime) throws XSSessionManagerException;

  public abstract int getCacheMaxIdleTime() throws XSSessionManagerException;

  /**
   * The marks are set together as one pair; XSCache, the cache type in this library, requires 0 <
   * low <= high <= 1.
   */
  public abstract void setWaterMark(float low, float high) throws XSSessionManagerException;

  public abstract float getLowWaterMark() throws XSSessionManagerException;

  public abstract float getHighWaterMark() throws XSSessionManagerException;

  public abstract void setPrivateCacheMaxEntries(int privateCacheMaxEntries)
    throws XSSessionManagerException;

  /**
   * The one cache getter that declares no checked exception.
   */
  public abstract int getPrivateCacheMaxEntries();
}
