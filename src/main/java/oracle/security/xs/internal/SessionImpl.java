package oracle.security.xs.internal;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;

import oracle.jdbc.internal.OracleConnection;
import oracle.jdbc.internal.XSAttribute;
import oracle.jdbc.internal.XSNamespace;
import oracle.jdbc.internal.XSPrincipal;
import oracle.security.xs.AccessDeniedException;
import oracle.security.xs.AclId;
import oracle.security.xs.ExternalRole;
import oracle.security.xs.ExternalUser;
import oracle.security.xs.InvalidSessionException;
import oracle.security.xs.InvalidXSAttributeException;
import oracle.security.xs.InvalidXSNamespaceException;
import oracle.security.xs.InvalidXSUserException;
import oracle.security.xs.NamespaceValue;
import oracle.security.xs.Session;
import oracle.security.xs.SessionNamespaceException;
import oracle.security.xs.User;
import oracle.security.xs.XSException;
import oracle.security.xs.entity.Acl;
import oracle.security.xs.entity.Privilege;
import oracle.security.xs.entity.SecurityClass;
import oracle.sql.TIMESTAMPTZ;

/**
 * A session as the mid-tier holds it: its SessionInfo, the connection it is attached to, and the
 * session manager it belongs to (found by the dispatcher session id). Namespace, attribute,
 * cookie, timeout and user changes are signed requests on the attached connection; their results
 * come back as events, which the session's SessionEventListener applies to the SessionInfo before
 * the request returns.
 */
public class SessionImpl implements Session
{
  // bits of the change flag; setSessionChangeFlag(0) clears them
  static final int SESSION_CHANGED = 1;
  static final int NAMESPACE_CHANGED = 2;
  static final int NEW_NAMESPACE_GOT = 4;
  static final int ROLES_CHANGED = 8;

  /** The attach operation that gives an attached anonymous session a user. */
  static final int ASSIGN_USER_OPCODE = 2;

  // the markers of an ACL id list: AND, opening and closing parenthesis
  private static final long ACL_MARKER_FIRST = 0x80000010L;
  private static final long ACL_MARKER_LAST = 0x80000012L;

  SessionInfo sessionInfo;
  private volatile String dispatcherSid;
  private volatile OracleConnection connection;
  private volatile boolean attached;
  private volatile boolean secManInitialized;
  private volatile int changeFlag;
  private SessionEventListener eventListener;

  public SessionImpl(User user, String cookie)
  {
    sessionInfo = new SessionInfo();
    sessionInfo.setSessionUser(user);
    sessionInfo.setSessionCookie(cookie);
    sessionInfo.setParentSession(this);
  }

  /** sid is the id's hex text (either case), or null when the cookie names the session. */
  public SessionImpl(String sid, String cookie)
  {
    this((User)null, cookie);
    if (sid != null)
      sessionInfo.setSessionID(sid.toUpperCase(Locale.ROOT).toCharArray());
  }

  // ---- Session

  public String getId()
  {
    return sessionInfo.getKey();
  }

  public boolean isAttached()
  {
    return attached;
  }

  public String getCookie()
  {
    return sessionInfo.getSessionCookie();
  }

  public User getCurrentUser()
  {
    return sessionInfo.getSessionUser();
  }

  public Collection<String> getEnabledRoles()
  {
    return new ArrayList<String>(sessionInfo.enabledRoleNamesHT.keySet());
  }

  /**
   * The namespace the session holds, else the one the database has (fetched); null when the
   * database has none. Fetching needs the session attached.
   */
  public SessionNamespaceImpl getNamespace(String name) throws XSException
  {
    if (Utils.isNull(name))
      return null;
    SessionNamespaceImpl ns = sessionInfo.getNamespace(name);
    if (ns != null && !ns.isDeleted())
      return ns;
    try {
      doNamespaceOp(OracleConnection.XSOperationCode.NAMESPACE_GET, name, null, null);
    } catch (InvalidXSNamespaceException e) {
      return null;
    }
    ns = sessionInfo.getNamespace(name);
    return ns == null || ns.isDeleted() ? null : ns;
  }

  // ---- state

  SessionInfo getSessionInfo()
  {
    return sessionInfo;
  }

  void setCurrentUser(User user)
  {
    sessionInfo.setSessionUser(user);
  }

  XSSessionManagerImpl getSessionManager() throws XSException
  {
    return SessionManagerCache.get(dispatcherSid);
  }

  String getDispatcherSid()
  {
    return dispatcherSid;
  }

  void setDispatcherSid(String dispatcherSid)
  {
    this.dispatcherSid = dispatcherSid;
  }

  boolean isSecManInitialized()
  {
    return secManInitialized;
  }

  void setIsSecManInitialized(boolean initialized)
  {
    this.secManInitialized = initialized;
  }

  /** The connection the session is attached to; null when none. */
  public OracleConnection getConnection()
  {
    return connection;
  }

  void setConnection(OracleConnection connection)
  {
    this.connection = connection;
  }

  void setAttached(boolean attached)
  {
    this.attached = attached;
  }

  SessionEventListener getEventListener()
  {
    return eventListener;
  }

  void setEventListener(SessionEventListener listener)
  {
    this.eventListener = listener;
  }

  /** No sign-in framework is tied to sessions here. */
  String getJAASAuthenticator()
  {
    return null;
  }

  void setSessionChangeFlag(int flag)
  {
    this.changeFlag = flag;
  }

  void addSessionChange(int bits)
  {
    this.changeFlag |= bits;
  }

  /** A cookie, timeout or user change since the attach. */
  boolean didSessionChange()
  {
    return (changeFlag & SESSION_CHANGED) != 0;
  }

  /** A namespace or attribute change since the attach. */
  boolean didNamespaceChange()
  {
    return (changeFlag & NAMESPACE_CHANGED) != 0;
  }

  /** A namespace the database sent since the attach. */
  boolean isNewNamespaceGot()
  {
    return (changeFlag & NEW_NAMESPACE_GOT) != 0;
  }

  void setSessionRolesChange()
  {
    addSessionChange(ROLES_CHANGED);
  }

  void clearAclResultCache()
  {
    sessionInfo.clearAclResults();
  }

  public boolean isAnonymous()
  {
    User user = getCurrentUser();
    return user != null && Constants.ANONYMOUS_USER.equals(user.getName());
  }

  /** True for the user's database id and the ids of the session's roles. */
  public boolean isPrincipalInSession(long id)
  {
    User user = getCurrentUser();
    if (user != null && user.getDBID() != 0L && user.getDBID() == id)
      return true;
    return sessionInfo.enabledRolesHT.containsKey(id);
  }

  // ---- ACLs

  /**
   * The names of the privileges that the ACLs of the list grant to the session, each once.
   */
  public Collection<String> getPrivileges(AclId acl) throws SQLException, XSException
  {
    SessionUtil.validateAttached(this);
    Collection<String> names = new LinkedHashSet<String>();
    for (long aclId : acl.getIds()) {
      if (aclId >= ACL_MARKER_FIRST && aclId <= ACL_MARKER_LAST)
        continue;
      AclResults results = AclEvaluator.evaluateACL(this, aclId);
      if (results == null)
        continue;
      for (Long privId : results.getGrantTS()) {
        String name = privilegeName(results.getAcl(), privId);
        if (name != null)
          names.add(name);
      }
    }
    return names;
  }

  /** Looks the id up in the security classes of the ACL and then of its ancestors. */
  private static String privilegeName(Acl acl, long privId)
  {
    if (privId == Privilege.XSAllPrivilegeID)
      return Privilege.XSAllPrivilegeName;
    for (Acl a = acl; a != null; a = a.getParent()) {
      SecurityClass sc = a.getSecurityClass();
      String name = sc == null ? null : sc.getPrivilegeName(privId);
      if (name != null)
        return name;
    }
    return null;
  }

  // ---- user

  public void assignUser(ExternalUser user, Collection<String> enabledRoles,
                         Collection<String> disabledRoles, Collection<ExternalRole> externalRoles,
                         Collection<NamespaceValue> namespaceValues, Timestamp authTime)
    throws SQLException, XSException
  {
    if (user == null || user.isAnonymous())
      throw new InvalidXSUserException("no user to assign");
    assignUserInternal(user.getUUID(), XSPrincipal.Flag.KPXS_PRIN_EXT, enabledRoles,
                       disabledRoles, externalRoles, namespaceValues, authTime);
  }

  public void assignUser(String user, Collection<String> enabledRoles,
                         Collection<String> disabledRoles,
                         Collection<NamespaceValue> namespaceValues, Timestamp authTime)
    throws SQLException, XSException
  {
    if (Utils.isNull(user))
      throw new InvalidXSUserException("no user to assign");
    assignUserInternal(user, XSPrincipal.Flag.KPXS_PRIN_USEDBID, enabledRoles, disabledRoles,
                       null, namespaceValues, authTime);
  }

  /**
   * Gives the attached anonymous session the user: an attach request with opcode 2 that carries
   * the user principal and the role lists (flags 2 | 0x08000000), signed like an attach. The
   * database's attach event then sets the session's user, roles and the namespaces named.
   */
  private void assignUserInternal(String user, XSPrincipal.Flag flag,
                                  Collection<String> enabledRoles, Collection<String> disabledRoles,
                                  Collection<ExternalRole> externalRoles,
                                  Collection<NamespaceValue> namespaceValues, Timestamp authTime)
    throws SQLException, XSException
  {
    SessionUtil.validateAttached(this);
    if (!isAnonymous())
      throw new XSException("session " + getId() + " is not anonymous; it has a user");
    XSSessionManagerImpl mgr = getSessionManager();
    mgr.reInitializeDispatcher();

    XSPrincipal principal = XSPrincipal.constructXSPrincipal();
    principal.setName(user);
    principal.setFlag(flag);
    byte[] sid = EncodedString.getBinaryUuidFromHex(sessionInfo.getSessionID());
    byte[] cookie = sessionInfo.getSessionCookie() == null ? null : sessionInfo.getSessionCookie().getBytes();
    String[] enabled = toArray(enabledRoles);
    String[] disabled = toArray(disabledRoles);
    String[] external = SessionUtil.toRPCExtRoles(externalRoles);
    XSNamespace[] namespaces = SessionUtil.toRPCNamespaces(namespaceValues, null);
    TIMESTAMPTZ midTierTime = Utils.toTimestampTZ(connection, mgr.getMidTierTimeStamp());
    TIMESTAMPTZ authTz = Utils.toTimestampTZ(connection, authTime);
    long flags = 2 | 0x08000000L;
    try {
      connection.doXSSessionAttachOp(
        ASSIGN_USER_OPCODE, sid,
        mgr.constructSIDP(RequestSigner.signSessionAttachOperation(
          mgr.getKeyManager(), ASSIGN_USER_OPCODE, sid, cookie, principal, disabled, enabled,
          external, namespaces, null, null, midTierTime, authTz, 0, flags, null, null)),
        cookie, principal, disabled, enabled, external, namespaces, null, null, midTierTime,
        authTz, 0, flags, null, null);
    } catch (SQLException e) {
      long code = e.getErrorCode();
      mgr.handleRecoveryException(code);
      if (code == 46051 || code == 46079)
        throw new InvalidXSUserException(e);
      if (code == 46070)
        throw new AccessDeniedException(e);
      if (code == 46052 || code == 46075 || code == 46053)
        throw new InvalidSessionException(e);
      throw new XSException(e);
    }
    addSessionChange(SESSION_CHANGED);
    // The cache entry takes the roles sent and the version the event brought, so the next
    // attach with the same roles can say they are unchanged.
    sessionInfo.setEnabledDynamicRoles(enabledRoles);
    sessionInfo.setDisabledDynamicRoles(disabledRoles);
    sessionInfo.setExternalRoles(externalRoles);
    SessionInfo cached = mgr.getSessionFromCache(getId());
    if (cached != null && cached != sessionInfo) {
      synchronized (cached) {
        cached.copyCachedRoles(sessionInfo);
      }
    }
  }

  private static String[] toArray(Collection<String> c)
  {
    return c == null || c.isEmpty() ? null : c.toArray(new String[0]);
  }

  // ---- namespaces

  SessionNamespaceImpl createNamespaceInternal(String name, boolean async) throws XSException
  {
    if (Utils.isNull(name))
      throw new InvalidXSNamespaceException("no namespace name given");
    doNamespaceOp(OracleConnection.XSOperationCode.NAMESPACE_CREATE, name, null, null);
    SessionNamespaceImpl ns = sessionInfo.getNamespace(name);
    if (ns != null)
      ns.setChangeFlag(SessionNamespaceImpl.NS_CREATED);
    return ns;
  }

  void deleteNamespaceInternal(String name, boolean async) throws XSException
  {
    if (Utils.isNull(name))
      throw new InvalidXSNamespaceException("no namespace name given");
    doNamespaceOp(OracleConnection.XSOperationCode.NAMESPACE_DELETE, name, null, null);
    sessionInfo.removeNamespace(name);
  }

  /**
   * Sends one namespace operation (with at most one attribute). The database's event has updated
   * the session's info when it returns.
   */
  void doNamespaceOp(OracleConnection.XSOperationCode opcode, String nsName, String attrName,
                     String attrValue) throws XSException
  {
    SessionUtil.validateAttached(this);
    XSSessionManagerImpl mgr = getSessionManager();
    mgr.reInitializeDispatcher();
    XSNamespace ns = XSNamespace.constructXSNamespace();
    ns.setNamespaceName(nsName);
    if (attrName != null) {
      XSAttribute attr = XSAttribute.constructXSAttribute();
      attr.setAttributeName(attrName);
      attr.setAttributeValue(attrValue);
      ns.setAttributes(new XSAttribute[] { attr });
    }
    XSNamespace[] namespaces = { ns };
    byte[] sid = EncodedString.getBinaryUuidFromHex(sessionInfo.getSessionID());
    try {
      connection.doXSNamespaceOp(opcode, sid, namespaces, mgr.constructSIDP(
        RequestSigner.signSessionNamespaceOperation(mgr.getKeyManager(), opcode, sid, namespaces)));
    } catch (SQLException e) {
      int code = e.getErrorCode();
      mgr.handleRecoveryException(code);
      XSException x;
      if (code == 46095)
        x = new InvalidXSNamespaceException("namespace " + nsName + " does not exist");
      else if (code == 46096)
        x = new InvalidXSAttributeException("attribute " + attrName + " of namespace " + nsName
                                            + " does not exist");
      else if (code == 46097)
        x = new SessionNamespaceException((attrName == null ? "namespace " + nsName : "attribute "
                                           + attrName + " of namespace " + nsName) + " already exists");
      else if (code == 46052)
        throw new InvalidSessionException(e);
      else
        throw new XSException(e);
      x.initCause(e);
      throw x;
    }
    addSessionChange(opcode == OracleConnection.XSOperationCode.NAMESPACE_GET ? NEW_NAMESPACE_GOT
                                                                              : NAMESPACE_CHANGED);
  }

  // ---- session settings

  /** A null or empty cookie removes the session's cookie. */
  void setCookie(String cookie) throws SQLException, XSException
  {
    if (Utils.isNull(cookie))
      cookie = null;
    XSSessionManagerImpl mgr = doChangeOp(OracleConnection.XSSessionSetOperationCode.SET_COOKIE,
                                          cookie == null ? null : cookie.getBytes(), null);
    String old = sessionInfo.getSessionCookie();
    if (!Utils.isNull(old))
      mgr.replaceCookieCache(old, cookie, sessionInfo.getSessionID());
    else if (cookie != null)
      mgr.addToCookieCache(cookie, sessionInfo.getSessionID());
    sessionInfo.setSessionCookie(cookie);
  }

  /** Minutes. */
  void setInactivityTimeout(int timeout) throws SQLException, XSException
  {
    doChangeOp(OracleConnection.XSSessionSetOperationCode.SET_INACTIVITY_TIMEOUT, null,
               Integer.valueOf(timeout));
    sessionInfo.setInactivityTimeout(timeout);
  }

  private XSSessionManagerImpl doChangeOp(OracleConnection.XSSessionSetOperationCode opcode,
                                          byte[] cookie, Integer timeout)
    throws SQLException, XSException
  {
    SessionUtil.validateAttached(this);
    XSSessionManagerImpl mgr = getSessionManager();
    mgr.reInitializeDispatcher();
    byte[] sid = EncodedString.getBinaryUuidFromHex(sessionInfo.getSessionID());
    try {
      connection.doXSSessionChangeOp(opcode, sid, mgr.constructSIDP(
        RequestSigner.signSessionChangeOperation(mgr.getKeyManager(), opcode, sid, null, cookie,
                                                 timeout)), cookie, timeout);
    } catch (SQLException e) {
      mgr.handleRecoveryException(e.getErrorCode());
      if (e.getErrorCode() == 46052)
        throw new InvalidSessionException(e);
      throw e;
    }
    addSessionChange(SESSION_CHANGED);
    return mgr;
  }
}
