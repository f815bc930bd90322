/*
 * Manages the lifecycle of database-side security sessions for a midtier over Oracle JDBC
 * connections: it creates, attaches, detaches, saves, aborts and destroys them. For each of these
 * operations it signs the request through RequestSigner with the shared KeyManager. constructSIDP
 * then packs the MAC, the nonce and the dispatcher session id into the XSSecureId that the driver
 * call carries. Initialization, from a DataSource or from one connection, sets up CacheManager,
 * obtains a dispatcher session id that doubles as the midtier id, registers this manager in
 * SessionManagerCache under that id and initializes the key manager. Create puts a SessionInfo
 * copy into the shared cache. Attach reads the cached roles and namespaces so it can send deltas,
 * and detach merges the session state back. Certain error codes set a volatile flag, and the next
 * operation rebuilds the dispatcher. Master sessions wrap a root session that is attached, changed
 * and detached within a single synchronize call.
 */
package oracle.security.xs.internal;

import java.security.AccessControlException;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;
import oracle.jdbc.internal.OracleConnection;
import oracle.jdbc.internal.XSNamespace;
import oracle.jdbc.internal.XSPrincipal;
import oracle.jdbc.internal.XSSecureId;
import oracle.security.xs.AccessDeniedException;
import oracle.security.xs.ExternalRole;
import oracle.security.xs.ExternalUser;
import oracle.security.xs.InvalidSessionException;
import oracle.security.xs.InvalidXSAttributeException;
import oracle.security.xs.InvalidXSNamespaceException;
import oracle.security.xs.InvalidXSUserException;
import oracle.security.xs.NamespaceValue;
import oracle.security.xs.NotAttachedException;
import oracle.security.xs.Session;
import oracle.security.xs.SessionNamespace;
import oracle.security.xs.SessionNamespaceAttribute;
import oracle.security.xs.SessionNamespaceException;
import oracle.security.xs.User;
import oracle.security.xs.XSException;
import oracle.security.xs.XSSecurityPermission;
import oracle.security.xs.XSSessionManager;
import oracle.security.xs.XSSessionManagerException;
import oracle.security.xs.integration.MasterSession;
import oracle.sql.TIMESTAMPTZ;

/**
 * Provides the functionality required to manage the XS session lifecycle
 * at the midtier. The connections are usually kept in a pool and need to be
 * explicitly attached/detached to the sessions. This implementation also
 * provides the caching facility where sessions can be kept.
 */
public final class XSSessionManagerImpl extends XSSessionManager {

  /**
   * Shared by every instance; FINEST records per-thread attach timings, and SEVERE and WARNING
   * record failed server calls.
   */
  private static Logger logger = 
          Logger.getLogger("oracle.security.xs.XSSessionManager");


  /**
   * Loaded once when the class initializes, for the JVM default locale; the INVALID_JDBC_CONN,
   * NOT_SUPPORTED_CONN and PRIVATE_CACHE_SIZE_TOO_SMALL messages come from here.
   */
  private static ResourceBundle m_msgBundle
          = ResourceBundle.getBundle("oracle.security.xs.internal.XSMsg",
                                     Locale.getDefault());

  /**
   * Hex id of the dispatcher session, set by initDispatcher or getDispatcherSID. Each operation
   * stamps it onto the session, and constructSIDP sends its bytes as the midtier id. It stays null
   * until initialization, and while it is null constructSIDP rejects any signed request.
   */
  private String dispatcherSid = null;
  /**
   * Taken from the server session property AUTH_SC_INSTANCE_ID during initialization.
   */
  private String instanceId = null;
  /**
   * Taken from the server session property AUTH_SC_INSTANCE_START_TIME and kept as the raw string
   * the driver returns.
   */
  private String timeStamp = null;

  /**
   * Changed only through setPrivateCacheMaxEntries, which rejects values below 1.
   */
  private int m_privateCacheMaxEntries = 1000;
  /**
   * Evaluates to 259200 (60*60*24*3, three days counted in seconds). createDispatcherSession binds
   * it as the :2 argument of CREATE_SESSION_SQL.
   */
  private static int DISPATCHER_INACTIVITY_TIMEOUT = 60 * 60 * 24 * 3;
  
  /**
   * Volatile, so a flag set by handleRecoveryException on one thread is seen by
   * reInitializeDispatcher on another without locking. initDispatcherInternal checks it again
   * under the instance lock and clears it only after a successful rebuild.
   */
  private volatile boolean reInitDispatcher = false;

  /**
   * Checked by setPrivateCacheMaxEntries, and only when a SecurityManager is installed.
   */
  private static final XSSecurityPermission SET_PRIVATE_CACHE_MAX_ENTRIES
          = new XSSecurityPermission("setPrivateCacheMaxEntries");

  /**
   * Initialized with the dispatcher id in initDispatcher or initSecurityManager(Connection). It is
   * passed to every RequestSigner call, so signing depends on that initialization having happened.
   */
  private KeyManager keyManager = new KeyManager();
  /**
   * Holds the pooled connections, the shared SessionInfo cache and the cookie-to-session-id map.
   * The DataSource initialization must set it up before initDispatcherInternal borrows a
   * connection from it.
   */
  private CacheManager cacheManager = new CacheManager();

  /**
   * Private, so instances come only from the static getSessionManager factories, which initialize
   * them before returning.
   */
  private XSSessionManagerImpl()
  {
  }

  private void setInstanceId(String ins)
  {
    this.instanceId = ins;
  }

  private void setInstanceTS(String ts)
  {
    this.timeStamp = ts;
  }

  String getInstanceId()
  {
    return this.instanceId;
  }

  String getInstanceTS()
  {
    return this.timeStamp;
  }

  /**
   * Returns the dispatcher session id, which is the same value constructSIDP encodes as the
   * midtier id.
   */
  String getMidTierId()
  {
    return dispatcherSid;
  }

  /**
   * Used by the single-connection initialization. Besides returning the id, it stores the id as
   * the dispatcher id and registers this manager in SessionManagerCache under it, so later lookups
   * by that id find this instance.
   */
  String getDispatcherSID(OracleConnection con) throws SQLException,
                                                       InvalidSessionException,
                                                       AccessDeniedException,
                                                       XSException
  {
    dispatcherSid = getDispatcherSIDInternal(con);
    SessionManagerCache.put(dispatcherSid, this);
    return dispatcherSid;
  }
  
  /**
   * Reads the id of the XS session currently active on the connection from the XS$SESSION context.
   * The loop keeps the value of the last row, and the result is null when the query returns no
   * row. The ResultSet is closed before its statement in the finally block, so both close even
   * when the query throws.
   */
  String getDispatcherSIDInternal(OracleConnection con) throws SQLException, 
                                                              InvalidSessionException,
                                                              AccessDeniedException,
                                                              XSException
  {
    String sid = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      stmt = 
          con.prepareStatement("select xs_sys_context('XS$SESSION','SESSION_ID') from sys.dual");
      rs = stmt.executeQuery();
      while (rs.next()) {
        sid = rs.getString(1);
      }

    }
    finally {
      if (rs != null)
        rs.close();

      if (stmt != null)
        stmt.close();
    }
    return sid;
  }

  /**
   * External users are identified by their UUID; the session is created untrusted, with the
   * principal flag set to external.
   */
  public Session createSession(Connection con, ExternalUser user,
                               String sessionCookie,
                               Collection<NamespaceValue> namespaceValues) throws InvalidXSUserException,
                                                                                  AccessDeniedException,
                                                                                  SQLException,
                                                                                  XSException,
                                                                                  InvalidXSNamespaceException
  {
    return createSession(con, user.getUUID(), sessionCookie, namespaceValues, 
                         false, true);
  }

  /**
   * Called at the start of create, attach, detach, save, abort and destroy so the dispatcher and
   * key are current before signing. Passing false makes initDispatcherInternal check the flag
   * again under its lock, so threads that race here rebuild the dispatcher once. A failure is
   * logged rather than thrown and leaves the flag set, so the next operation tries again.
   */
  void reInitializeDispatcher()
  {
    if (isReInitDispatcher()) {
      try {
        this.initDispatcherInternal(false);
      } catch (Exception e) {
        logger.log(Level.SEVERE, "re-initialize dispatcher fails", e);
      }
    }
  }

  /**
   * Either of the two codes marks the dispatcher for rebuild on the next operation. Code 46239 in
   * connection-pool mode also throws immediately. For other codes the method returns normally, and
   * the caller maps the error itself.
   */
  void handleRecoveryException(long errcode) throws XSException
  {
    if (errcode == 46243 || errcode == 46239)
      this.setReInitDispatcher(true);
    
    if (errcode == 46239 && cacheManager.isConnectionPool()) {
      throw new XSException("KEY_MANAGER_NOT_INITIALIZED", null, null);
    }
  }
  
  /**
   * Exactly one of namespaceNames and namespaceValues is non-null in the callers shown:
   * createSessionNS passes names and createSession passes values. The returned session holds the
   * connection but is not marked attached.
   */
  private Session createSessionInternal(Connection con, String user,
                                        String sessionCookie,
                                        Collection<String> namespaceNames,
                                        Collection<NamespaceValue> namespaceValues,
                                        boolean isTrusted,
                                        boolean isExternal) throws InvalidXSUserException,
                                                                   AccessDeniedException,
                                                                   SQLException,
                                                                   XSException,
                                                                   InvalidXSNamespaceException
  {
    User newuser = new User(user);
    SessionImpl session = new SessionImpl(newuser, sessionCookie);
    
    if(dispatcherSid != null) {
      session.setDispatcherSid(dispatcherSid);
    }

    // Validation happens before reInitializeDispatcher, so a null or non-Oracle connection fails
    // without touching the dispatcher.
    if (con == null) {
      throw new XSException(m_msgBundle.getString("INVALID_JDBC_CONN"));
    }


    if (!(con instanceof OracleConnection)) {
      throw new XSException(m_msgBundle.getString("NOT_SUPPORTED_CONN"));
    }
    
    // The dispatcher is rebuilt here before RequestSigner runs, so the signature uses the current
    // key and dispatcher id.
    reInitializeDispatcher();

    session.setConnection((OracleConnection)con);


    byte[]  cookie = null;
    byte[]  sid = null;
    // Starts as KPXS_PRIN_USEDBID. When isExternal is true, the assignment below replaces it with
    // KPXS_PRIN_EXT, whichever name source was chosen.
    XSPrincipal.Flag    puser_flag = XSPrincipal.Flag.KPXS_PRIN_USEDBID;
    OracleConnection.XSSessionOperationCode opcode = OracleConnection.XSSessionOperationCode.SESSION_CREATE;

    // SECURE is the default; TRUSTED is chosen only when the caller passes isTrusted.
    OracleConnection.XSSessionModeFlag   mode_flag = OracleConnection.XSSessionModeFlag.SECURE;

    if (isTrusted) {
      mode_flag = OracleConnection.XSSessionModeFlag.TRUSTED;
    }
    // Extract the arguments
    if (session.getSessionInfo().getSessionCookie() != null) {
      // The cookie is converted with the platform default charset; attach and destroy convert it
      // the same way.
      cookie = (session.getSessionInfo().getSessionCookie()).getBytes();
    }

    try {
      // validate the user
      if (!session.getCurrentUser().validate()) {
        throw new InvalidXSUserException("invalid XS user specified");
      }
      // The user name falls back in order: the name, then the UUID, then the DBID as a decimal
      // string. For example, DBID 42 becomes "42". A DBID of 0 counts as absent, so a user with
      // none of the three is rejected.
      String    username =  session.getCurrentUser().getName();
      
      if (username == null) {
        username = session.getCurrentUser().getUUID();
        if (username == null) {
          if (session.getCurrentUser().getDBID() != 0L) {
            username = session.getCurrentUser().getDBID() + "";
            puser_flag = XSPrincipal.Flag.KPXS_PRIN_USEDBID;
          }
          else {
            throw new InvalidXSUserException("no XS user specified");
          }
        }
      }

      XSPrincipal puser = XSPrincipal.constructXSPrincipal( );

      if (isExternal) 
        puser_flag = XSPrincipal.Flag.KPXS_PRIN_EXT;
      
      puser.setName(username);
      puser.setFlag(puser_flag);
    
      // get the namespaces
      
      XSNamespace[] pnamespaces = 
                    SessionUtil.toRPCNamespaces(namespaceValues, namespaceNames);

      OracleConnection occon = (OracleConnection)con;
      try {
      
        // The same opcode, cookie, principal, "SYSTEM", namespaces and mode are passed once to the
        // signer and once to the driver. A change to one argument list must be made to the other
        // as well, or the signature no longer covers the values actually sent.
        sid =
          occon.doXSSessionCreateOp(
              opcode, 
              constructSIDP(RequestSigner.signSessionCreateOperation(
                           keyManager,
                           opcode, cookie, puser,
                           "SYSTEM", 
                           pnamespaces, mode_flag, null)
                           
                    ),
                    cookie, puser, 
                    "SYSTEM", 
                    pnamespaces, mode_flag, 
                    null);     
      }
      catch (SQLException e)
      {
        // handleRecoveryException may throw first. Codes 46051 and 46079 become
        // InvalidXSUserException and every other code becomes XSException, so this SQLException
        // never reaches the outer catch below.
        long errcode = e.getErrorCode();
        this.handleRecoveryException( errcode );
        if ( errcode == 46051 || 
             errcode == 46079 )
        {
          throw new InvalidXSUserException(e);
        }
        else
        {
          throw new XSException(e);
        }
      }
      
      // The server returns a binary id, which is stored as hex characters. Attach, detach and
      // destroy convert it back with getBinaryUuidFromHex.
      session.getSessionInfo().setSessionID(
              EncodedString.getHexUuidFromBinary(sid));
      session.setSessionChangeFlag(0);
      session.getSessionInfo().setTrusted(isTrusted);
      session.getSessionInfo().setSessionUser(new User(user));

      // The cookie-to-id mapping is what later lets attach resolve a session from its cookie
      // alone. Any failure here is reported as InvalidSessionException and stops the create before
      // the session is cached.
      if (session.getSessionInfo().getSessionCookie() != null) {
        try {
          addToCookieCache(session.getSessionInfo().getSessionCookie(),
                           session.getSessionInfo().getSessionID());
        } catch (Exception e) {
          throw new InvalidSessionException("adding cookie to cache failed");
        }
      }
      try {
        // The shared cache receives the result of doClone rather than the SessionInfo held by the
        // returned session.
        addSessionToCache((SessionInfo)session.getSessionInfo().doClone());
      } catch (CloneNotSupportedException ex) {
        throw new XSException(
                "Could not clone the sessionInfo: " + ex.getMessage());
      }

    } catch (SQLException e) {
      // Catches SQLExceptions from the earlier steps in this try, such as namespace conversion or
      // constructSIDP, and reports them as an invalid session.
      throw new InvalidSessionException("received SQL exception: " + e);
    }


    return (session);
  }
  


  /**
   * Variant that asks the server for the named namespaces instead of setting values; the session
   * is untrusted and not external.
   */
  Session createSessionNS(Connection con, String user, 
                          String sessionCookie,
                          Collection<String> namespaceNames) throws InvalidXSUserException, 
                                               AccessDeniedException, 
                                               SQLException, XSException, 
                                               InvalidXSNamespaceException 
  {
    return createSessionInternal(con, user, sessionCookie,
                                 namespaceNames, null, false, false);
  }
  
  private Session createSession(Connection con, String user,
                                    String sessionCookie,
                                    Collection<NamespaceValue> namespaceValues,
                                    boolean isTrusted,
                                    boolean isExternal) throws InvalidXSUserException,
                                                               AccessDeniedException,
                                                               SQLException,
                                                               XSException,
                                                               InvalidXSNamespaceException
  {
    return createSessionInternal(con, user, sessionCookie, null, namespaceValues, 
                                 isTrusted, isExternal);
  } 

  /**
   * Uses the ANONYMOUS_USER constant as the user name, with external set to false.
   */
  private Session createAnonymousSession(Connection con, String sessionCookie,
                                         Collection<NamespaceValue> namespaceValues,
                                         boolean isTrusted) throws InvalidXSUserException, 
                                                                AccessDeniedException, 
                                                                SQLException, 
                                                                XSException, 
                                                                InvalidXSNamespaceException 
  {
    return createSession(con, Constants.ANONYMOUS_USER, sessionCookie,
                         namespaceValues, isTrusted, false);
  }


  
  
  /**
   * Looks up the cached entry by sid or, failing that, by cookie, and copies its roles so the
   * attach can compare against them. roleChanged=true makes the attach skip the comparison and
   * send the unchanged-roles flag. When nothing is cached, that shortcut is turned off, because no
   * roles were copied.
   */
  Session attachSessionByCookieSID(Connection con, String sessionCookie,
                                   String sid,
                                   Collection<String> enabledRoles,
                                   Collection<String> disabledRoles,
                                   Collection<ExternalRole> externalRoles,
                                   Collection<NamespaceValue> namespaceValues,
                                   Timestamp timeStamp,
                                   boolean roleChanged)
          throws SQLException, AccessDeniedException, InvalidSessionException,
                 XSException, InvalidXSNamespaceException
  {
    SessionImpl session = new SessionImpl(sid, sessionCookie);
    // An empty User stands in until the attach fills in the session's state.
    session.sessionInfo.setSessionUser(new User());
    SessionInfo tmpSession = null;
    if (sid != null) { 
      tmpSession = getSessionFromCache(sid, sessionCookie);
    }
    if (tmpSession != null) {
      session.getSessionInfo().copyCachedRoles(tmpSession);
    } else {
      roleChanged = false;
    }
    attachSession(con, session, enabledRoles, disabledRoles, externalRoles,
                  namespaceValues, timeStamp, roleChanged);
    return session;
  }
  
  /**
   * Ordinary callers use this overload, which keeps roleChanged false so roles are always compared
   * against the cache.
   */
  Session attachSessionByCookieSID(Connection con, String sessionCookie,
                                   String sid,
                                   Collection<String> enabledRoles,
                                   Collection<String> disabledRoles,
                                   Collection<ExternalRole> externalRoles,
                                   Collection<NamespaceValue> namespaceValues,
                                   Timestamp timeStamp)
          throws SQLException, AccessDeniedException, InvalidSessionException,
                 XSException, InvalidXSNamespaceException
  {
    return attachSessionByCookieSID(con, sessionCookie, sid, enabledRoles,
                                    disabledRoles, externalRoles,
                                    namespaceValues, timeStamp, false);
  }
 
  /**
   * Expects the signer's two-element result: [0] is the MAC and [1] holds nonce bytes that
   * byteArrayToInt turns into a number. A nonce of 0 and a missing dispatcher id both throw. Input
   * that is null or not exactly two elements long gets an XSSecureId with nothing set.
   */
  XSSecureId constructSIDP(byte[][] ret) throws SQLException, XSException {
    XSSecureId sidp = XSSecureId.constructXSecureId();
    String midTierId = this.getMidTierId();

    if (ret != null && ret.length == 2) {

      sidp.setMac(ret[0]);
      long nonce = RequestSigner.byteArrayToInt(ret[1]);
      if (nonce != 0) {
        sidp.setNonce(nonce);
      } else {
        throw new InvalidSessionException("retrieving nonce failed");
      }

      if (midTierId != null) {
        sidp.setMidtierId(midTierId.getBytes());
      } else {
        throw new InvalidSessionException("retrieving midtier Id failed");
      }
    }
    return sidp;
  }

  /**
   * Core attach. It resolves the binary session id, builds the list of namespaces the midtier
   * already caches with their timestamps, and converts the roles and new namespaces. It then
   * installs an event listener and makes one signed attach round trip. rolesFlag is ORed into the
   * base flags, and version comes from the cached role version. Server errors are mapped to typed
   * exceptions, and 46219 becomes VersionMismatchException so the caller can retry.
   */
  private void attachSession(Connection con, Session session,
                             Collection<String> enabledRoles,
                             Collection<String> disabledRoles,
                             Collection<ExternalRole> externalRoles,
                             int rolesFlag, 
                             Collection<NamespaceValue> namespaceValues,
                             int namespaceFlag, Timestamp timeStamp, int version,
                             Collection<String> namespacesToGet) throws SQLException,
                                                       VersionMismatchException,
                                                       AccessDeniedException,
                                                       InvalidSessionException,
                                                       XSException,
                                                       InvalidXSNamespaceException
  {
    if (!(session instanceof SessionImpl)) {
      throw new XSException("Session is not of type SessionImpl");
    }


    SessionImpl sess = (SessionImpl)session;
    
    if(dispatcherSid != null) {
      sess.setDispatcherSid(dispatcherSid);
    }

    // The timers are set only when FINEST is enabled; otherwise they stay 0 and are read only
    // inside FINEST checks.
    long t = 0;
    long eTime = 0;
    if (logger.isLoggable(Level.FINEST))
    {
      logger.log(Level.FINEST, " Thread-"+Thread.currentThread().getId()+
                 " attach enter, session="+
                 sess.getId()
                );
      t = System.nanoTime();
      eTime = t;
    }
    
    reInitializeDispatcher();
    try
    {

      // A session that is already attached produces only a warning. Its connection is then
      // replaced by the new one below.
      if (sess.isAttached()) {
        logger.log(Level.WARNING,
                   "Session " + sess.getId() + " object already bound to a JDBC connection");
      }
  

      if (con == null) {
        throw new InvalidSessionException(m_msgBundle.getString("INVALID_JDBC_CONN"));
      }

      if (!(con instanceof OracleConnection)) {
        throw new XSException(m_msgBundle.getString("NOT_SUPPORTED_CONN"));
      }

      // The connection is stored before the server call. If the attach fails, the session keeps
      // this connection, but isAttached stays false.
      sess.setConnection((OracleConnection)con);

      // the parameters required by the call to the XSSessionOpXattch
      OracleConnection occon  = (OracleConnection)con;
      // Base opcode and flags for the attach call; rolesFlag is ORed into flags further down.
      int              opcode = 1;
      int              flags  = 2;
      byte[]          sid   = null;
      byte[]          cookie = null;
      XSNamespace[]   pnamespaces = null;
      TIMESTAMPTZ     ptstz = null;
      int[]           errnumlen    = new int[1];

      try
      {
        sess.setIsSecManInitialized(true);
      } catch (Exception e) {
        throw new XSException(
                "Security Manager not initialized " + e.getMessage());
      }

    // **************** Data marshalling **************************************

      sess.setSessionChangeFlag(0);

      try
      {
        // get the session Id and cookie
        if (sess.getSessionInfo().getSessionCookie() != null) {
          // When a cookie is present, the id mapped to it in the cookie cache replaces any id the
          // session already had. Without a cookie, the existing id is used. A session with neither
          // fails here, and the catch below rewraps the error with the cookie or sid message.
          sess.getSessionInfo().setSessionID(
            getFromCookieCache(sess.getSessionInfo().getSessionCookie()));
          cookie  = (sess.getSessionInfo().getSessionCookie()).getBytes(); 
        }

        if (sess.getSessionInfo().getSessionID() != null)
        {
            char[] charsid = sess.getSessionInfo().getSessionID();

            sid      = EncodedString.getBinaryUuidFromHex(charsid);
        } else {
            throw new InvalidSessionException(
                   "no sessionID for the cookie specified:"+sess.getSessionInfo().getSessionCookie());
        }
        
        // Pulls namespaces from the shared cache into this session's info, so the loop below can
        // report which namespaces the midtier already holds.
        copySessionNSFromCache(sess.getSessionInfo());
        
        // Make sure that SessionInfo has correct parent session link
        sess.getSessionInfo().setParentSession( sess );        
      }
      catch (Exception e) {
        throw new InvalidSessionException("Invalid cookie or sessionID", e);
      }

      // namespaces already cached for the session
      if ( sess.getSessionInfo().getNamespaceSize() > 0) {

        // Two passes over the same collection: the first counts the entries other than
        // XS$GLOBAL_VAR to size the array, and the second fills it. For example, three cached
        // namespaces including XS$GLOBAL_VAR give an array of 2.
        Iterator<SessionNamespaceImpl> nsItr = sess.getSessionInfo().getNamespaces().iterator();
        Iterator<SessionNamespaceImpl> nsItr1 = sess.getSessionInfo().getNamespaces().iterator();
        
        // Remove off the XS$GLOBAL_VAR namespace from externalized list of
        // application namespaces
        int sz = sess.getSessionInfo().getNamespaceSize();
        SessionNamespaceImpl tmp;
        while ( nsItr1.hasNext() )
        {
          tmp = nsItr1.next( );
          if ( tmp.getName().equals( "XS$GLOBAL_VAR" ) )
            sz--;
        }
        pnamespaces = new XSNamespace[sz];
        int i = 0;
        
        SessionNamespaceImpl namespace;
        while ( nsItr.hasNext() ) {
          namespace = nsItr.next( );
          if ( namespace.getName().equals( "XS$GLOBAL_VAR" ) )
            continue;

          Timestamp timestamp = namespace.getTimestamp();
          // A namespace without a timestamp is sent with time zero, the epoch.
          if (timestamp == null) {
            timestamp = new Timestamp(0);
          }
          TIMESTAMPTZ tstz = new TIMESTAMPTZ(occon, timestamp);
          pnamespaces[i] = XSNamespace.constructXSNamespace();
          pnamespaces[i].setNamespaceName(namespace.getName());
          pnamespaces[i].setTimestamp(tstz);
          i++;
        }
      }

      XSNamespace[] newNamespaces = 
                    SessionUtil.toRPCNamespaces(namespaceValues, namespacesToGet);

      String[]      proles  = null;
      String[]      droles  = null;
      String[]      extroles  = null;
      
      // Empty or null role collections both become null arrays, so an empty collection is sent the
      // same way as none.
      extroles = SessionUtil.toRPCExtRoles(externalRoles);

      if (enabledRoles != null && enabledRoles.size() != 0)
      {
        proles = enabledRoles.toArray(new String[0]);
      }
    
      if (disabledRoles != null && disabledRoles.size() != 0)
      {
        droles = disabledRoles.toArray(new String[0]);
      }

    // set the flags
      flags |= rolesFlag;
      
      // The midtier timestamp from CacheManager goes with every attach, while the caller's
      // timestamp is optional and stays null when not given.
      ptstz = Utils.toTimestampTZ(occon, getMidTierTimeStamp());

      TIMESTAMPTZ pmctstz = null;
      if (timeStamp != null) {
        pmctstz = new TIMESTAMPTZ(occon, timeStamp);
      }

      // got the result - now attach
      SessionEventListener evtList = new SessionEventListener(sess);
      sess.setEventListener(evtList);
      occon.removeAllXSEventListener();
      occon.addXSEventListener(evtList);
      
      // Converting username, and date to the required types and the setting
      // as the parameter.

      XSPrincipal.Flag flag = XSPrincipal.Flag.KPXS_PRIN_EXT;

      XSPrincipal pusr = XSPrincipal.constructXSPrincipal();
      pusr.setFlag(flag);
      
      if (logger.isLoggable(Level.FINEST))
      {
        logger.log(Level.FINEST, " Thread-"+Thread.currentThread().getId()+
                   " attach, session="+
                   sess.getId()+
                   " preparation time="+(System.nanoTime() - t));
        t = System.nanoTime();
      }

      try 
      {
        // As with create, the exact argument list given to signSessionAttachOperation is repeated
        // in the driver call. The two lists must stay identical.
        occon.doXSSessionAttachOp(opcode, sid, 
                                  constructSIDP(RequestSigner.signSessionAttachOperation(
                                                     keyManager,
                                                     opcode, sid, cookie, 
                                                     pusr,
                                                     droles, proles, extroles,
                                                     newNamespaces,
                                                     pnamespaces, null,
                                                     ptstz, pmctstz, 
                                                     version, flags, 
                                                     null, errnumlen)
                                  ),
                                  cookie,
                                  pusr,
                                  droles, proles, extroles,
                                  newNamespaces,
                                  pnamespaces, null, ptstz, pmctstz, version, 
                                  flags, null, errnumlen); 
      } catch (SQLException ex) {
        // 46219 becomes VersionMismatchException, which the roleChanged overload catches to retry
        // with full roles. 46070 becomes AccessDeniedException, and 46052, 46075 and 46053 become
        // InvalidSessionException. Any other code is logged at SEVERE and thrown as XSException.
        long errcode = ex.getErrorCode();
       
        this.handleRecoveryException(errcode);
        if (errcode == 46219) {
          throw new VersionMismatchException(ex);
        } else if (errcode == 46070) {
            throw new AccessDeniedException(ex);
        } else if (errcode == 46052 || errcode == 46075 || errcode == 46053) {
            throw new InvalidSessionException(ex);
        } else {
          XSException error = new XSException(ex);
          logger.log(Level.SEVERE, " Thread-"+Thread.currentThread().getId(), error);
          throw error;
        }
      }

      if (logger.isLoggable(Level.FINEST))
      {
        logger.log(Level.FINEST, " Thread-"+Thread.currentThread().getId()+
                   " attach, session="+
                   sess.getId()+
                   " roundtrip time="+(System.nanoTime() - t));
       t = System.nanoTime();
      }

      // The parent link and the attach time in milliseconds are recorded. The session is marked
      // attached only after the server call has succeeded.
      sess.getSessionInfo().setParentSession(sess);

      sess.getSessionInfo().setAttachTimestamp(
              System.currentTimeMillis());

      sess.setAttached(true);

      if (logger.isLoggable(Level.FINEST))
      {
        logger.log(Level.FINEST, " Thread-"+Thread.currentThread().getId()+
                   " attach, session="+
                   sess.getId()+
                   " preparation time="+(System.nanoTime() - t));
        t = System.nanoTime();
      }

      
      if (logger.isLoggable(Level.FINEST))
      {
        logger.log(Level.FINEST, " Thread-"+Thread.currentThread().getId()+
                   " attach, session="+
                   sess.getId()+
                   " roundtrip time="+(System.nanoTime() - t));
        t = System.nanoTime();
      }
    } finally {
      // Logs the total time from entry, measured with eTime; this runs whether the attach
      // succeeded or threw.
      if (logger.isLoggable(Level.FINEST))
      {
        logger.log(Level.FINEST, " Thread-"+Thread.currentThread().getId()+
                   " attach done, session="+
                   sess.getId()+
                   " time="+(System.nanoTime() - eTime));
      }
    }

  }

  /**
   * Public entry point; with roleChanged false the roles are compared against the cache before
   * deciding what to send.
   */
  public void attachSession(Connection con, Session session,
                            Collection<String> enabledRoles,
                            Collection<String> disabledRoles,
                            Collection<ExternalRole> externalRoles,
                            Collection<NamespaceValue> namespaceValues,
                            Timestamp timeStamp) throws SQLException,
                                 AccessDeniedException,
                                 InvalidSessionException,
                                 XSException,
                                 InvalidXSNamespaceException
  {
    attachSession(con, session, enabledRoles, disabledRoles, externalRoles,
                  namespaceValues, timeStamp, false);
  }

  /**
   * Sends role deltas. The cached role version and an equality check choose between the
   * unchanged-roles flag 0x40000000, which sends no roles and no external roles, and the
   * full-roles flag 0x08000000. A VersionMismatchException triggers one retry with full roles.
   * Afterwards, the namespaces the caller set are dropped from both the cached and the session
   * copies. On the full-roles path, the new roles are stored back into the cache.
   */
  private void attachSession(Connection con, Session session,
                             Collection<String> enabledRoles,
                             Collection<String> disabledRoles,
                             Collection<ExternalRole> externalRoles,
                             Collection<NamespaceValue> namespaceValues,
                             Timestamp timeStamp, 
                             boolean roleChanged) throws SQLException,
                                 AccessDeniedException,
                                 InvalidSessionException,
                                 XSException,
                                 InvalidXSNamespaceException
  {
    int flag = 0;
    Collection<String> proles = null;
    Collection<String> droles = null;
    int version = 0;
    Collection<ExternalRole> sentExternalRoles = externalRoles;
    
    SessionInfo cachedSessionInfo = 
      ((SessionImpl)session).sessionInfo;
    
    if (cachedSessionInfo == null)
      roleChanged = false;
    // From here on, cachedSessionInfo is the shared-cache entry for the session's key, not the
    // session's own info. It is null when the key is not cached, and then version stays 0.
    cachedSessionInfo = getSessionFromCache(cachedSessionInfo.getKey());
    
    if (cachedSessionInfo != null)
      version = cachedSessionInfo.getRoleVersion();
    
    if (roleChanged || SessionUtil.compareRoles(enabledRoles, disabledRoles, 
                                    externalRoles, cachedSessionInfo))
    {
      // roles unchanged
      flag = 0x40000000;
    } else {
      // roles changed
      flag = 0x08000000;
      proles = enabledRoles;
      droles = disabledRoles;
    }
    // Logs the flag as a boolean: true means the unchanged-roles flag was chosen.
    logger.log(Level.FINEST, "attach with version="+version+" flag="+
          (flag == 0x40000000) + " for session id="+session.getId());
    // External roles are sent only with full roles; on the unchanged path they are null, like the
    // enabled and disabled roles.
    sentExternalRoles = flag == 0x40000000 ? 
                        null : externalRoles;
    try {
      attachSession(con, session, proles, droles, sentExternalRoles,
                    flag, namespaceValues,
                   0x10000000, timeStamp,
                                        version, null);
    } catch (VersionMismatchException  e) {
      // Switching to the full-roles flag makes the block after the namespace cleanup store the
      // roles and re-cache the session. The retry sends the caller's complete role sets and
      // external roles, with the same version.
      flag = 0x08000000;
      logger.log(Level.FINEST, "re-attach happens,  version="+version+" flag="+
          (flag == 0x40000000)+" for session id="+session.getId());
      attachSession(con, session, enabledRoles, 
                    disabledRoles, externalRoles,
                    flag, namespaceValues,
                    0x10000000, timeStamp,
                    version, null);
    }
    
    //Clear the namespaces values from shared cache 
    //and session cached
    if ( namespaceValues != null )
    {
      Iterator<NamespaceValue> it = namespaceValues.iterator();
      while ( it.hasNext() )
      {
        NamespaceValue value = it.next( );
       
        // XS$GLOBAL_VAR is exempt, compared ignoring case. Nothing is removed when the session has
        // no cache entry.
        if ( cachedSessionInfo != null && 
               !"XS$GLOBAL_VAR".equalsIgnoreCase(value.getNamespace() ) )
        {
          // Locks the shared entry because other threads use it too; detachSession merges into the
          // same object under the same lock.
          synchronized ( cachedSessionInfo )
          {
            cachedSessionInfo.removeNamespace( value.getNamespace() );
          }
          ( ( SessionImpl )session ).getSessionInfo().
                removeNamespace( value.getNamespace() );
        }
      }
    }
    
    // On the full-roles path, including a retry after a version mismatch, the new role sets are
    // stored and a copy of the info is re-added to the cache. The next attach then compares
    // against these roles.
    if (flag == 0x08000000) {
      SessionInfo sinfo = ((SessionImpl)session).sessionInfo;
      sinfo.setEnabledDynamicRoles(enabledRoles);
      sinfo.setDisabledDynamicRoles(disabledRoles);
      sinfo.setExternalRoles(externalRoles);
      try {
        addSessionToCache((SessionInfo)sinfo.doClone());
      } catch (CloneNotSupportedException e) {
        throw new XSException(e);
      }
    }
  }
  
  /**
   * When the new cookie differs from the current one, the session id and namespaces are cleared so
   * that attach resolves the id through the cookie cache. Only an InvalidSessionException restores
   * the old id and cookie. Any other exception leaves the new cookie in place, with the id
   * cleared.
   */
  public void attachSession(Connection c, Session session,
                            String cookie,
                            Collection<String> roles) throws SQLException,
                                   AccessDeniedException,
                                   InvalidSessionException,
                                   XSException,
                                   InvalidXSNamespaceException
  {
    SessionImpl si = (SessionImpl)session;
    char[] oldSid = si.sessionInfo.sessionID;
    String  oldCookie = si.sessionInfo.sessionCookie;
    if (cookie != null && si.sessionInfo.sessionCookie != null
                       && !si.sessionInfo.sessionCookie.equals(cookie))
    {
      si.sessionInfo.sessionID = null;
      si.sessionInfo.clearNS();
    }
    
    si.sessionInfo.sessionCookie = cookie;
    
    try
    {
      // The roles become the enabled roles; disabled roles, external roles, namespace values and
      // timestamp are all null, so this goes through the role-comparing overload.
      attachSession(c, si, roles, null, null, null, null);
    } catch (InvalidSessionException e) {
      si.sessionInfo.sessionID = oldSid;
      si.sessionInfo.sessionCookie = oldCookie;
      throw e;
    }
  }
  
  public void assignUser(Session session, ExternalUser user,
                         Collection<String> enabledRoles,
                         Collection<String> disabledRoles,
                         Collection<ExternalRole> externalRoles,
                         Collection<NamespaceValue> namespaceValues,
                         Timestamp timeStamp)
          throws SQLException, AccessDeniedException, InvalidSessionException,
                 XSException, InvalidXSNamespaceException {
    ((SessionImpl)session).assignUser(user, enabledRoles, 
                                  disabledRoles, externalRoles, 
                                  namespaceValues, timeStamp);
  }

  //*****************************************************************************
  // Name:          detachSession
  // Description:   Detaches the session represented by the input sesion object.
  //*****************************************************************************
  public void detachSession(Session session) throws SQLException,
          NotAttachedException, XSException {
    // detach only if the session is already attached
    if (session == null || !session.isAttached()) {
      // A null session is rejected here too, so the cast and the calls below can rely on an
      // attached session.
      throw new NotAttachedException(
              "Session object is not bound to a JDBC connection");
    }
    if (!(session instanceof SessionImpl)) {
      throw new XSException("Session is not of type SessionImpl");
    }
    reInitializeDispatcher();
    SessionImpl sess = (SessionImpl)session;
    
    if(dispatcherSid != null) {
      sess.setDispatcherSid(dispatcherSid);
    }

    
    // The binary id is derived before the connection check, from the hex id stored at create or
    // attach.
    byte[] sid = EncodedString.getBinaryUuidFromHex(sess.getSessionInfo().getSessionID());
    

    if (sess.getConnection() == null) {
      throw new InvalidSessionException(
              m_msgBundle.getString("INVALID_JDBC_CONN"));
    }
    
    // The shared entry is looked up by the hex id before the detach call, so the later merge
    // targets the entry that existed at this point.
    SessionInfo tmpSession =  getSessionFromCache(new String(sess.getSessionInfo().getSessionID()));
        
    OracleConnection con = sess.getConnection();

    try {
      int flag = 1;
      XSSecureId sidp =
        constructSIDP( RequestSigner.signSessionDetachOperation(
                    keyManager, flag, sid));

      // The last argument is true when the session or a namespace changed, and false otherwise.
      if (sess.didSessionChange() || sess.didNamespaceChange()) {
        con.doXSSessionDetachOp(flag, sid, sidp,  true);
      } else {
        con.doXSSessionDetachOp(flag, sid, sidp, false);
      }
    } catch (SQLException sqlex) {
        // After recovery handling, the error is logged and rethrown wrapped. The session then
        // stays marked attached, with its connection and listener in place.
        handleRecoveryException(sqlex.getErrorCode());
        logger.log(Level.WARNING, "detach session exception", sqlex);
      throw new XSException(sqlex);
    }

    try {
      // A listener that cannot be removed only produces a warning; the detach continues.
      sess.getConnection().removeXSEventListener(sess.getEventListener());
    }
    catch (SQLException ex) {
      logger.log(Level.WARNING, "Couldn't remove the listener because it is not registered");
    }

    try {
      // When the cache has no entry, a copy of the current info with its detach timestamp cleared
      // becomes the entry. The merge below then applies the session's state to that copy.
      if (tmpSession == null) {
        
        tmpSession = (SessionInfo)sess.getSessionInfo().doClone();
        tmpSession.setDetachTimestamp(null);
        addSessionToCache(tmpSession);
      }
    } catch (CloneNotSupportedException ex) {
      throw new XSException(ex.getMessage());
    }
    
    // Merges under the entry's lock; namespaces are included if they changed or were newly
    // fetched. A result of -1 skips the size update. Otherwise, for example, 1200 before and 1500
    // after are both passed to updateSessionCacheSize.
    synchronized(tmpSession) {
      try {
        long tmpSize = tmpSession.getObjectSize();
        long newSize = tmpSession.mergeSession(sess.getSessionInfo(),
                                          sess.didNamespaceChange()
                                              || sess.isNewNamespaceGot());
        if (newSize != -1) {
          updateSessionCacheSize(tmpSize, newSize);
        }
      } catch (Exception e) {
        throw new XSException(e);
      }
    }
    // ACL results are copied outside the lock.
    tmpSession.copyCachedACLResults(sess.getSessionInfo());
    
    // After this point, the session object has no connection and an empty info; it has to be
    // attached again before any further use.
    sess.setAttached(false);
    sess.setSessionChangeFlag(0);
    sess.setConnection(null);
    sess.getSessionInfo().clear();
  }
  //*****************************************************************************
  // Name:          saveSession
  // Description:   Saves the state of the session represented by the input
  //                session object.
  //*****************************************************************************

  public void saveSession(Session session) throws SQLException,
          NotAttachedException, XSException {
    // save only if the session is already attached
    if (!session.isAttached()) {
      // No null check here; save needs an attached session.
      throw new NotAttachedException(
              "Session object is not bound to a JDBC connection");
    }

    if (!(session instanceof SessionImpl)) {
      throw new XSException("Session is not of type SessionImpl");
    }
    
    reInitializeDispatcher();
    SessionImpl sess = (SessionImpl)session;

    if(dispatcherSid != null) {
      sess.setDispatcherSid(dispatcherSid);
    }
    
    // detach-and-save operation code
    int flag = 4;

    // Save uses the attach signer and attach call with opcode 4, with the principal set to
    // external and every optional argument null or 0. The signed and sent lists match.
    byte[] sid = 
       EncodedString.getBinaryUuidFromHex(sess.getSessionInfo().getSessionID());

    XSPrincipal.Flag flag_xsc = XSPrincipal.Flag.KPXS_PRIN_EXT;
    XSPrincipal pusr = XSPrincipal.constructXSPrincipal();
    pusr.setFlag(flag_xsc);
    

     XSSecureId sidp = 
         constructSIDP(RequestSigner.signSessionAttachOperation(keyManager,
                                              flag, sid, null,
                                              pusr,
                                              null, null, null,
                                              null, null, null, 
                                              null, null, 0, 0L,
                                              null, null));

    // detach

    OracleConnection occon  = sess.getConnection();
    try {
      occon.doXSSessionAttachOp(flag, sid, sidp,
                                null, pusr,  null, null, null,
                                null, null, null, null, null, 0, 0L,
                                null, null);
    } catch (SQLException ex) {
      // After recovery handling, the raw SQLException is rethrown. Save leaves the session
      // attached, with its connection unchanged.
      handleRecoveryException(ex.getErrorCode());
      throw ex;
    }    
  }

  //*****************************************************************************
  // Name:          abortSession
  // Description:   Terminates the session with the state of the session not
  //                being saved.
  //*****************************************************************************
  public void abortSession(Session session) throws SQLException,
          NotAttachedException, XSException {
    // detach only if the session is already attached
    if (!session.isAttached()) {
      throw new NotAttachedException(
              "Session object is not bound to a JDBC connection");
    }
    // The cast comes before the connection check; no type check is made first.
    SessionImpl sess = (SessionImpl)session;
    if (sess.getConnection() == null) {
      throw new InvalidSessionException(
              m_msgBundle.getString("INVALID_JDBC_CONN"));
    }

    reInitializeDispatcher();
    OracleConnection con = sess.getConnection();
    int flag =  2;
    // A fixed 16-byte id is sent in place of the session's own, and the same bytes are signed.
    byte[] sid =   
         new byte[] {
          8,8,8,8, 8,8,8,8,
          8,8,8,8, 8,8,8,8
       };

    try {
      con.doXSSessionDetachOp(flag, sid, 
                     constructSIDP( RequestSigner.signSessionDetachOperation(
                    keyManager, flag, sid)), true);
    } catch (SQLException e) {
      // Unless handleRecoveryException throws, the error is printed and swallowed, so the session
      // is still marked detached below.
      handleRecoveryException(e.getErrorCode());
      e.printStackTrace();
    }
    // Unlike detachSession, the connection, listener and info are left as they are, and nothing is
    // merged into the cache.
    sess.setAttached(false);
  }
  
  //*****************************************************************************
  // Name:          destroySession
  // Description:   Terminates the session being represented by the session
  //                object. The session cannot be used again after this method
  //                is called and an attach and create session are both
  //                required.
  //*****************************************************************************
  public void destroySession(Connection con, Session session) throws
                               SQLException,
                               XSException,
                               AccessDeniedException,
                               InvalidSessionException {
    // Checks the session type, then the connection, before rebuilding the dispatcher.
    if (!(session instanceof SessionImpl)) {
      throw new XSException("Session is not of type SessionImpl");
    }
    SessionImpl sess = (SessionImpl)session;
    if(dispatcherSid != null) {
      sess.setDispatcherSid(dispatcherSid);
    }

    if (con == null) {
      throw new InvalidSessionException(
              m_msgBundle.getString("INVALID_JDBC_CONN"));
    }

    if (!(con instanceof OracleConnection)) {
      throw new XSException(m_msgBundle.getString("NOT_SUPPORTED_CONN"));
    }

    reInitializeDispatcher();
    
    OracleConnection occon    = (OracleConnection)con;
    int              flags    = 0;
    byte[]           session_id = null;
    byte[]          cookie    = null;

    // check to see if the session is being destroyed while JAAS is active
    String jaasAuthenticator = sess.getJAASAuthenticator();
    if (jaasAuthenticator != null && jaasAuthenticator.length() != 0) {
      flags |= 0x2000000;
    }

    // A session with a cookie uses its stored id field and sends the cookie bytes. A session
    // without a cookie needs a non-null id, or the destroy fails before any server call.
    if (sess.getSessionInfo().getSessionCookie() != null) {
      // session by cookie
      flags       |= 4;
      
      char[] hexSid = sess.getSessionInfo().sessionID;
      session_id  = EncodedString.getBinaryUuidFromHex(hexSid);
          
      cookie = (sess.getSessionInfo().getSessionCookie()).getBytes();
    } else {
      // session by id
      flags   |= 2;
      char[] hexSid = sess.getSessionInfo().getSessionID();
      
      if (hexSid == null)
        throw new InvalidSessionException("destroySession: null session id");
      session_id = EncodedString.getBinaryUuidFromHex(hexSid);
    }

    
    if (occon == null) {
      throw new InvalidSessionException(m_msgBundle.getString("INVALID_JDBC_CONN"));
    }
     
    try {
      // Server errors are logged, not thrown, unless handleRecoveryException throws, so the
      // session is still dropped from the cache and marked detached locally.
      occon.doXSSessionDestroyOp( session_id,
                                  constructSIDP(
                                      RequestSigner.signSessionDestroyOperation(keyManager,
                                                        session_id, cookie )),
                                  cookie );
    } catch (SQLException ex) {
      handleRecoveryException(ex.getErrorCode());
      logger.log(Level.WARNING, "destroy session exception", ex);
    }

    // Removing the entry from the cache and clearing the id keep the destroyed session from being
    // found again through the cache or reused by id.
    if (sess.getSessionInfo().getSessionID() != null) {
      removeSessionFromCache(sess.getSessionInfo());
      sess.getSessionInfo().setSessionID(null);
    }
    sess.setAttached(false);
  }

  boolean existsById(Connection con, String id) throws SQLException,
                                                       InvalidSessionException {
    return false;
  }  

  /**
   * Synchronized on the class. Each call builds a new manager, which sets up pooled caching from
   * the DataSource and creates a dispatcher session on the spot.
   */
  public synchronized static XSSessionManager getSessionManager(
          DataSource ds,
          int poolSize, int objTimeout) throws XSException,
                                               NoSuchAlgorithmException,
                                               InvalidAlgorithmParameterException,
                                               InvalidKeySpecException,
                                               InvalidKeyException,
                                               SQLException {
    if (ds == null) {
      throw new XSException("The DataSource cannot be null.");
    }
    XSSessionManagerImpl securityMgr = new XSSessionManagerImpl();
    securityMgr.initSecurityManager(ds, poolSize, objTimeout);
    return securityMgr;
  }

  /**
   * Single-connection variant: it takes the connection's current XS session as the dispatcher
   * instead of creating one.
   */
  public synchronized static XSSessionManager getSessionManager(
          Connection con,     // OracleConnection
          int poolSize, int objTimeout) throws XSException,
                                               NoSuchAlgorithmException,
                                               InvalidAlgorithmParameterException,
                                               InvalidKeySpecException,
                                               InvalidKeyException,
                                               SQLException {
    if (con == null) {
      throw new XSException("The connection cannot be null");
    }
    XSSessionManagerImpl securityMgr = new XSSessionManagerImpl();
    securityMgr.initSecurityManager(con, poolSize, objTimeout);
    return securityMgr;
  }

  /**
   * The order matters: the dispatcher session is created first, then registered under its id, and
   * then the key manager is initialized with that id.
   */
  private void initDispatcher(OracleConnection con) throws SQLException, XSException,
                                              NoSuchAlgorithmException,
                                              InvalidAlgorithmParameterException,
                                              InvalidKeySpecException,
                                              InvalidKeyException
  {
    this.setInstanceId(
          con.getServerSessionInfo().getProperty(
                  "AUTH_SC_INSTANCE_ID"));
    this.setInstanceTS(
          con.getServerSessionInfo().getProperty(
                  "AUTH_SC_INSTANCE_START_TIME"));
    
    // The dispatcher session belongs to the connection's database user, with
    // DISPATCHER_INACTIVITY_TIMEOUT as its inactivity timeout.
    this.dispatcherSid = createDispatcherSession(con, con.getUserName(), DISPATCHER_INACTIVITY_TIMEOUT);
    
    SessionManagerCache.put(dispatcherSid, this);
    
    keyManager.initManager(con, this.dispatcherSid);
  }

  /**
   * sync=true forces a rebuild; sync=false rebuilds only while the recovery flag is set. The
   * connection comes from CacheManager and is closed only in connection-pool mode. The flag is
   * cleared only after initDispatcher succeeds, so a failure leaves it set.
   */
  synchronized void initDispatcherInternal(boolean sync) throws SQLException,
                                                                XSException,
                                                                NoSuchAlgorithmException,
                                                                InvalidAlgorithmParameterException,
                                                                InvalidKeySpecException,
                                                                InvalidKeyException
  {
    if (!sync && !this.isReInitDispatcher())
      return;
    
    OracleConnection occ = null;
    try {
      occ = (OracleConnection)cacheManager.getConnection();
      this.initDispatcher( occ );
      this.setReInitDispatcher( false );
    } finally {
      if (occ != null) {
        if (cacheManager.isConnectionPool())
          occ.close();
      }
    }
  }
  
  
  /**
   * The cache manager must be initialized first, because initDispatcherInternal borrows its
   * connection from it.
   */
  synchronized void initSecurityManager(DataSource ds, int poolSize,
                                              int objTimeout) throws XSException,
                                               NoSuchAlgorithmException,
                                               InvalidAlgorithmParameterException,
                                               InvalidKeySpecException,
                                               InvalidKeyException,
                                               SQLException {
    if (ds == null) {
      throw new XSException("The DataSource cannot be null");
    }
    
    cacheManager.initCacheManager(ds, poolSize, objTimeout);

    this.initDispatcherInternal(true);    
  }

  /**
   * No dispatcher session is created here. getDispatcherSID reads the connection's current XS
   * session, stores it as the dispatcher and registers this manager; the key manager and then the
   * cache are initialized with it.
   */
  synchronized void initSecurityManager(Connection con,
                                        int poolSize,
                                        int objTimeout) throws XSException,
                                                               NoSuchAlgorithmException,
                                                               InvalidAlgorithmParameterException,
                                                               InvalidKeySpecException,
                                                               InvalidKeyException,
                                                               SQLException {
    if (con == null) {
      throw new XSException("The connection cannot be null");
    }
   
    OracleConnection onc = (OracleConnection)con;
    setInstanceId(onc.getServerSessionInfo().getProperty("AUTH_SC_INSTANCE_ID"));
    setInstanceTS(onc.getServerSessionInfo().getProperty("AUTH_SC_INSTANCE_START_TIME"));

    String rootSessionId = getDispatcherSID(onc);
    keyManager.initManager(onc, rootSessionId );
    
    cacheManager.initCacheManager(onc, poolSize, objTimeout);
  }

  /**
   * The cache settings below delegate to CacheManager. Their setters are synchronized on this
   * manager, but the getters are not.
   */
  public void clearCache() throws AccessControlException,
          XSSessionManagerException {
    cacheManager.clearCache();
  }

  public synchronized void setCacheMaxSize(long maxSize) throws AccessControlException, XSSessionManagerException {
    cacheManager.setCacheMaxSize(maxSize);
  }

  public long getCacheMaxSize() throws XSSessionManagerException {
    return cacheManager.getCacheMaxSize();
  }

  public synchronized void setCacheMaxIdleTime(
          int idleTime) throws AccessControlException,
          XSSessionManagerException {
    cacheManager.setCacheMaxIdleTime(idleTime);
  }

  public int getCacheMaxIdleTime() throws XSSessionManagerException {
    return cacheManager.getCacheMaxIdleTime();
  }

  public float getLowWaterMark() throws XSSessionManagerException {
    return cacheManager.getLowWaterMark();
  }

  public float getHighWaterMark() throws XSSessionManagerException {
    return cacheManager.getHighWaterMark();
  }

  public void setWaterMark(float low, float high) throws AccessControlException,
          XSSessionManagerException {
    cacheManager.setWaterMark(low, high);
  }

  /**
   * The value is converted and sent with every attach.
   */
  Timestamp getMidTierTimeStamp() throws XSSessionManagerException {
    return cacheManager.getMidTierTimeStamp();
  }

  public void addToCookieCache(String cookie, char[] sessionID) {
    cacheManager.addToCookieCache(cookie, sessionID);
  }

  void replaceCookieCache(String oldCookie,
                          String newCookie,
                          char[] sessionId) throws XSSessionManagerException {
    cacheManager.replaceCookieCache(oldCookie, newCookie, sessionId);
  }

  /**
   * Returns the session id mapped to a cookie; attach and getSessionFromCache(sid, cookie) resolve
   * cookies through it.
   */
  private char[] getFromCookieCache(String key) throws XSSessionManagerException {
    return cacheManager.getFromCookieCache(key);
  }

  void removeFromCookieCache(String key) {
    cacheManager.removeFromCookieCache(key);
  }

  /**
   * Returns the public oracle.jdbc.OracleConnection type rather than the internal interface used
   * elsewhere in this class.
   */
  oracle.jdbc.OracleConnection getConnection() throws SQLException, XSSessionManagerException {
    return cacheManager.getConnection();
  }

  private void addSessionToCache(SessionInfo session) {
    cacheManager.addSessionToCache(session);
  }

  /**
   * The key is the hex session id, as the callers in this class pass it.
   */
  SessionInfo getSessionFromCache(String key) {
    return cacheManager.getSessionFromCache(key);
  }
  
  private void copySessionNSFromCache(SessionInfo session) throws CloneNotSupportedException {
    cacheManager.copySessionNSFromCache(session);
  }

  private void removeSessionFromCache(SessionInfo session) {
    cacheManager.removeSessionFromCache(session);
  }

  void updateSessionCacheSize(long tmpSize, long newSize) {
    cacheManager.updateSessionCacheSize(tmpSize, newSize);
  }

  /**
   * The permission is checked only when a SecurityManager is installed. The cache must also be
   * initialized. Values below 1 are rejected, so 0 throws with the PRIVATE_CACHE_SIZE_TOO_SMALL
   * message and 1 is accepted.
   */
  public void setPrivateCacheMaxEntries(
          int privateCacheMaxEntries) throws AccessControlException,
          XSSessionManagerException {
    if (System.getSecurityManager() != null) {
      AccessController.checkPermission(SET_PRIVATE_CACHE_MAX_ENTRIES);
    }

    cacheManager.checkInitialization();
    if (privateCacheMaxEntries >= 1) {
      m_privateCacheMaxEntries = privateCacheMaxEntries;
      
    } else {
      throw new XSSessionManagerException(
              m_msgBundle.getString("PRIVATE_CACHE_SIZE_TOO_SMALL"));
    }
  }

  public int getPrivateCacheMaxEntries() {
    return m_privateCacheMaxEntries;
  }
  
  /**
   * Creates an anonymous session with external set to false and wraps it as the root of a new
   * master session.
   */
  MasterSession createAnonymousMasterSession(Connection con, String sessionCookie,
                                         Collection<NamespaceValue> namespaceValues,
                                         boolean isTrusted) throws InvalidXSUserException, 
                                                                AccessDeniedException, 
                                                                SQLException, 
                                                                XSException, 
                                                                InvalidXSNamespaceException 
  {
    Session session = createAnonymousSession(con, sessionCookie, namespaceValues, isTrusted);
    return new MasterSessionImpl(session);
  }

  /**
   * Trusted creation goes through createSessionTrusted and untrusted creation through
   * createSession. Both identify the user by UUID as external.
   */
  MasterSession createMasterSession(Connection con, ExternalUser user,
                                    String sessionCookie,
                                    Collection<NamespaceValue> namespaceValues, 
                                    boolean isTrusted) throws InvalidXSUserException,
                                                      AccessDeniedException,
                                                      SQLException,
                                                      XSException,
                                                      InvalidXSNamespaceException 
  {
    Session session = null;
    if (isTrusted)
      session = createSessionTrusted(con, user, sessionCookie, namespaceValues);
    else
      session = createSession(con, user, sessionCookie, namespaceValues);
    return new MasterSessionImpl(session);
  }

  /**
   * Resynchronizes using the roles and namespace values the master already stores, with no user
   * change and no timestamp.
   */
  void synchronizeMasterSession(Connection con,
                                MasterSession mastersession) throws SQLException,
                                                                     AccessDeniedException,
                                                                     InvalidSessionException,
                                                                     XSException,
                                                                     InvalidXSNamespaceException
  {
    MasterSessionImpl mastersessionImpl = (MasterSessionImpl)mastersession;
    synchronizeMasterSession(con, mastersession, 
                             null, 
                             mastersessionImpl.getEnabledDynamicRoles(),
                             mastersessionImpl.getDisabledDynamicRoles(), 
                             mastersessionImpl.getExternalRoles(), 
                             mastersessionImpl.getNamespaceValue(), 
                             null);
  }

  /**
   * Makes no namespace or attribute edits and passes true for isAsync.
   */
  void synchronizeMasterSession(Connection con, MasterSession mastersession,
                                ExternalUser user,
                                Collection<String> enabledRoles, 
                                Collection<String> disabledRoles, 
                                Collection<ExternalRole> externalRoles, 
                                Collection<NamespaceValue> namespaceValues, 
                                Timestamp timestamp) throws SQLException, 
                                                         AccessDeniedException, 
                                                         InvalidSessionException, 
                                                         XSException, 
                                                         InvalidXSNamespaceException
  {
    synchronizeMasterSessionInternal(con, mastersession, user, enabledRoles, 
                                      disabledRoles, externalRoles, 
                                      namespaceValues, 
                                      null, null, null, null, null, timestamp,
                                      true);
  }
  
  /**
   * Calls getNamespace on the root session once per entry, discarding the result; duplicate names
   * cause repeated calls.
   */
  void fetchChangedNS(SessionImpl rootSession, Collection<NamespaceValue> changedNS) 
    throws SQLException, AccessDeniedException, XSException, InvalidSessionException, InvalidXSNamespaceException, NotAttachedException
  {
     //Force loading the changed namespaces back from server
     Iterator<NamespaceValue> it = changedNS.iterator();
     while ( it.hasNext() )
     {
       NamespaceValue nsvalue = it.next( );
       rootSession.getNamespace( nsvalue.getNamespace() );
     }
  }
  
  /**
   * The root session is attached through the role-comparing overload, and the roles are recorded
   * on the master. If a named user replaces an anonymous root, the slave sessions are cleared and
   * the user is assigned. At most one namespace or attribute is added and at most one deleted.
   * Changed namespaces are then fetched again and copied into the master, which is marked synced.
   * The finally block detaches the root, merging it into the cache, or aborts it when the
   * namespace to delete was missing.
   */
  void synchronizeMasterSessionInternal(Connection con,
                                        MasterSession mastersession,
                                        ExternalUser user,
                                        Collection<String> enabledRoles,
                                        Collection<String> disabledRoles,
                                        Collection<ExternalRole> externalRoles,
                                        Collection<NamespaceValue> namespaceValues,
                                        String addNSName, String addAttrName,
                                        String addAttrVal, String delNSName,
                                        String delAttrName,
                                        Timestamp timestamp, 
                                        boolean isAsync) throws SQLException,
                                                          AccessDeniedException,
                                                          InvalidSessionException,
                                                          XSException,
                                                          InvalidXSNamespaceException
  {
    boolean abort = false;
    SessionImpl rootSession = (SessionImpl) ((MasterSessionImpl)mastersession).getMasterSession();
    try
    {
      attachSession(con, rootSession, enabledRoles, 
                    disabledRoles, externalRoles,
                    namespaceValues, timestamp);
      ((MasterSessionImpl)mastersession).setEnabledDynamicRoles(enabledRoles);
      ((MasterSessionImpl)mastersession).setDisabledDynamicRoles(disabledRoles);
      ((MasterSessionImpl)mastersession).setExternalRoles(externalRoles);
      // The user is reassigned only when the root is anonymous and the given user is not.
      if (user != null && rootSession.isAnonymous() && !user.isAnonymous())
      {
        ((MasterSessionImpl)mastersession).clearSessions();
        rootSession.assignUser(user, enabledRoles, 
                    disabledRoles, externalRoles,
                    namespaceValues, timestamp);
      }
      if (!Utils.isNull(addNSName))
      {
        // A namespace that does not exist yet is created. Setting an attribute that does not exist
        // raises InvalidXSAttributeException, and the attribute is then created with the value.
        SessionNamespace ns = rootSession.getNamespace(addNSName);
        if (ns == null)
          ns = rootSession.createNamespaceInternal(addNSName, isAsync);
        if (!Utils.isNull(addAttrName) && !Utils.isNull(addAttrVal))
        {
          try
          {
            ((SessionNamespaceImpl)ns).setAttributeInternal(addAttrName, addAttrVal, isAsync);
          } catch (InvalidXSAttributeException e) {
            ((SessionNamespaceImpl)ns).createAttributeInternal(addAttrName, 
                                               addAttrVal, null, isAsync);
          }
        }
      }
      
      if (!Utils.isNull(delNSName))
      {
        SessionNamespace ns = rootSession.getNamespace(delNSName);
        if (ns == null)
        {
          // Set before the throw, so the finally block aborts the root instead of detaching it,
          // and nothing from this call is merged into the cache.
          abort = true;
          throw new XSException("INVALID_NS_FOR_ATTIBUTE_OPERATION", new Object[]{delNSName,  "delete attribute"});
        }
        // Without an attribute name, the whole namespace is deleted; otherwise only that attribute
        // is.
        if (Utils.isNull(delAttrName))
        {
          rootSession.deleteNamespaceInternal(delNSName, isAsync);
        } else {
          rootSession.getNamespace(delNSName).deleteAttributeInternal(delAttrName, isAsync);
        }
      }
      
      if (namespaceValues != null)
        fetchChangedNS(rootSession, namespaceValues);
      ((MasterSessionImpl)mastersession).copyNamespace();
      ((MasterSessionImpl)mastersession).setSynced( true );
    } finally {
      // The root is detached or aborted only when isSessionConnectionGood accepts it; otherwise it
      // is left as it is.
      if (MasterSessionImpl.isSessionConnectionGood(rootSession))
      {
        if (!abort)
          detachSession(rootSession);
        else
          abortSession(rootSession);
      }
    }
  }

  /**
   * Builds a master from a sid or cookie and copies the cached roles into its root, so the attach
   * inside synchronize can compare against them. It then synchronizes with the given user, roles,
   * namespace values and timestamp.
   */
  MasterSession synchronizeMasterSessionByCookieSID(Connection con,
                                                    String sessionCookie,
                                                    String sid,
                                                    ExternalUser user,
                                                    Collection<String> enabledRoles, 
                                                    Collection<String> disabledRoles, 
                                                    Collection<ExternalRole> externalRoles,
                                                    Collection<NamespaceValue> namespaceValues, 
                                                    Timestamp timestamp
                                                    ) throws SQLException,
                                                                                       AccessDeniedException,
                                                           XSException
  {
    MasterSession mastersession = new MasterSessionImpl( sid, sessionCookie );
    SessionInfo tmpSession = null;
    if (sid != null) { 
      tmpSession = getSessionFromCache(sid, sessionCookie);
    }
    if (tmpSession != null) {
      ((SessionImpl)((MasterSessionImpl)mastersession).getMasterSession()).
      getSessionInfo().copyCachedRoles( tmpSession );
    }

    synchronizeMasterSession(con, mastersession,
                             user,
                             enabledRoles, disabledRoles, 
                             externalRoles, namespaceValues, timestamp);
    return mastersession;
  }

  /**
   * Any slave session the master already has for this connection is dropped first. A new one is
   * then attached by the master's cookie and id with roleChanged true, using the master's stored
   * roles and namespaces. That skips the role comparison when a cached entry exists.
   */
  Session attachByMasterSessionInternal(Connection con,  MasterSession masterSession) throws SQLException,
                                   AccessDeniedException,
                                   InvalidSessionException,
                                   XSException,
                                   InvalidXSNamespaceException

  {
    MasterSessionImpl msi = (MasterSessionImpl)masterSession;
    Session session = msi.getSession(con);
    if (session != null)
      msi.removeSession(session);

    session = attachSessionByCookieSID( con, 
                                        msi.getCookie( ), msi.getId( ),
                                        msi.getEnabledDynamicRoles( ), msi.getDisabledDynamicRoles( ),
                                        msi.getExternalRoles( ),
                                        msi.getNamespaceValue( ), null, true);
    msi.addSession(session);
    return session;
  }
  
  void attachByMasterSession(Connection con,  MasterSession masterSession)
    throws SQLException,
                                   AccessDeniedException,
                                   InvalidSessionException,
                                   XSException,
                                   InvalidXSNamespaceException
  {
    attachByMasterSessionInternal(con, masterSession);
  }
 
  /**
   * Destroying a master destroys only its root session; the slaves are not touched here.
   */
  void destroyMasterSession(Connection conn, MasterSession masterSession) throws SQLException,
                                                                                 XSException,
                                                                                 AccessDeniedException
  {
    destroySession(conn, ((MasterSessionImpl)masterSession).getMasterSession());
  }

  /**
   * The slave on this connection is aborted rather than detached, so its state is not merged into
   * the shared cache. Nothing happens when the master has no slave for this connection.
   */
  void detachFromMasterSession(Connection con, MasterSession masterSession)
          throws SQLException, AccessDeniedException, XSException {
    
    // lets find right session
    MasterSessionImpl msi = (MasterSessionImpl)masterSession;
    Session slaveSession = msi.getSession(con);
    if (slaveSession != null) {
      this.abortSession(slaveSession);
      msi.removeSession(slaveSession);
    }
  }

  /**
   * The sid takes precedence. A cookie is resolved to an id through the cookie cache, and with
   * neither the result is null.
   */
  private SessionInfo getSessionFromCache(String sid, String cookie)
                throws XSSessionManagerException
  {
    SessionInfo tmpSession = null;
    if (sid != null) {
      tmpSession = getSessionFromCache(sid);
    } else if (cookie != null) {
      tmpSession = getSessionFromCache(new String(getFromCookieCache(cookie)));
    }
    return tmpSession;
  }

  public void assignUser(Session session, String user, 
                         Collection<String> enabledDynamicRoles, 
                         Collection<String> disabledRoles,
                         Collection<NamespaceValue> namespaceValues,
                         Timestamp timestamp)  throws SQLException, AccessDeniedException, InvalidSessionException, XSException, InvalidXSNamespaceException 
  {
    ((SessionImpl)session).assignUser(user, enabledDynamicRoles, disabledRoles, 
                                  namespaceValues, timestamp);
  }

  /**
   * Sends full roles (0x08000000) with version 0 and the namespace names to fetch. This overload
   * skips the cached-role comparison, the version retry and the later cache updates.
   */
  void attachSessionNS(Connection con, Session session, 
                         Collection<String> enabledRoles, Collection<String> disabledRoles,
                         Collection<String> namespaceNames, Timestamp timestamp) throws SQLException, AccessDeniedException, InvalidSessionException, XSException, InvalidXSNamespaceException
  {
    // roles changed, fetch the variable names
    attachSession(con, session,  enabledRoles, disabledRoles, 
                  null,  0x08000000, 
                  null, 
                  8, timestamp,
                  0, namespaceNames);
  }

  /**
   * Full roles with version 0 and the namespace values, with no external roles. Like
   * attachSessionNS, it skips the role comparison and leaves the role cache unchanged.
   */
  public void attachSession(Connection con, Session session, 
                         Collection<String> enabledRoles, Collection<String> disabledRoles,
                         Collection<NamespaceValue> namespaceValues, Timestamp timestamp) throws SQLException, AccessDeniedException, InvalidSessionException, XSException, InvalidXSNamespaceException
  {
    // roles changed, fetch the variable names
    attachSession(con, session,  enabledRoles, disabledRoles, 
                  null,  0x08000000, 
                  namespaceValues, 8, 
                  timestamp, 0, null);
  }

  public Session createSession(Connection con, String user,
                               String sessionCookie) throws InvalidXSUserException,
                                                            AccessDeniedException,
                                                            SQLException,
                                                            XSException,
                                                            InvalidXSNamespaceException
  {
    return createSession(con, user, sessionCookie, null);
  }

  public Session createSession(Connection con, String user,
                               String sessionCookie, 
                               Collection<NamespaceValue> namespaceValues
                               ) throws InvalidXSUserException,
                                        AccessDeniedException,
                                        SQLException,
                                        XSException,
                                        InvalidXSNamespaceException
  {
    // Plain user name, untrusted and not external, so the principal keeps the name-based flag.
    return createSession(con, user, sessionCookie, namespaceValues, 
                         false, false);
  }

  public void attachSession(Connection con, Session session, 
                         Collection<String> enabledRoles, 
                         Collection<String> disabledRoles, 
                         Collection<String> namespaces) throws SQLException, AccessDeniedException, InvalidSessionException, XSException, InvalidXSNamespaceException
  {
    // Forwards the namespace names to fetch, with no timestamp.
    attachSessionNS(con, session, enabledRoles, disabledRoles, namespaces, null);
  }
 
  public Session attachSessionByID(Connection con, String sid, 
                                   Collection<String> enabledDynamicRoles, 
                                   Collection<String> disabledRoles,
                                   Collection<ExternalRole> externalRoles,
                                   Collection<NamespaceValue> namespaceValues, 
                                   Timestamp timestamp) throws SQLException, AccessDeniedException,
                                                               InvalidSessionException, XSException,
                                                               InvalidXSNamespaceException {

   // A null cookie makes the attach look the session up by its id.
   return attachSessionByCookieSID(con, null, sid, 
                                    enabledDynamicRoles, disabledRoles,
                                    externalRoles,namespaceValues, 
                                    timestamp);
   
  }

  public Session attachSessionByCookie(Connection con, String sessionCookie, 
                                              Collection<String> enabledDynamicRoles, 
                                              Collection<String> disabledRoles,
                                              Collection<ExternalRole> externalRoles,
                                              Collection<NamespaceValue> namespaceValues, 
                                              Timestamp timestamp) throws SQLException, AccessDeniedException,
                                                                          InvalidSessionException, XSException,
                                                                          InvalidXSNamespaceException
  {
   // A null sid makes the cached lookup and the attach resolve the id through the cookie cache.
   return attachSessionByCookieSID(con, sessionCookie, null, 
                                   enabledDynamicRoles, disabledRoles,
                                   externalRoles,namespaceValues, 
                                   timestamp);

  }
  
  // Trusted interfaces
  public Session createAnonymousSessionTrusted(Connection con,
                                               String sessionCookie, 
                                               Collection<NamespaceValue> namespaceValues
                                         ) throws InvalidXSUserException,
                                                                    AccessDeniedException,
                                                                      SQLException,
                                                                      XSException,
                                                                      InvalidXSNamespaceException
  {
      // The trusted anonymous variant marks the principal external, unlike the untrusted
      // createAnonymousSession below.
      return createSession(con, 
                            Constants.ANONYMOUS_USER,
                            sessionCookie, namespaceValues, true, true);
  }

  public Session createSessionTrusted(Connection con, ExternalUser user,
                                             String sessionCookie, 
                                             Collection<NamespaceValue> namespaceValues 
                                         ) throws InvalidXSUserException,
                                                                    AccessDeniedException,
                                                                      SQLException,
                                                                      XSException,
                                                                      InvalidXSNamespaceException
  {
      // Trusted creation: TRUSTED mode, with the user identified by UUID as external.
      return createSession(con, user.getUUID(), sessionCookie,
                                 namespaceValues, true, true);
  }

 public Session createAnonymousSession(Connection con,
                                       String sessionCookie, 
                                       Collection<NamespaceValue> namespaceValues
                                       ) throws InvalidXSUserException,
                                                      AccessDeniedException,
                                                      SQLException,
                                                      XSException,
                                                      InvalidXSNamespaceException
  {
    // Untrusted anonymous session with external set to false.
    return createSession(con, Constants.ANONYMOUS_USER, sessionCookie,
                         namespaceValues, false, false);
  }


  /**
   * Binds the user to :1 and the timeout to :2, and reads :3 as a VARCHAR of at most 32
   * characters, which is the hex form of the 16-byte raw id. The statement is closed in finally,
   * once prepareCall has succeeded.
   */
  private String createDispatcherSession(OracleConnection con, String user,
                                             int timeout) throws SQLException 
  {
    OracleCallableStatement ostmt;
    String sid = null;
    ostmt = (OracleCallableStatement)con.prepareCall(CREATE_SESSION_SQL);
    try {
      ostmt.setString(1,user);
      ostmt.setInt(2,timeout);
      ostmt.registerOutParameter(3, OracleTypes.VARCHAR, 0, 32);
      ostmt.execute( ); 
      sid = ostmt.getString(3); 
    } finally {
      ostmt.close();
    }
    return sid;
  }

  /**
   * Set by handleRecoveryException and cleared by initDispatcherInternal after a successful
   * rebuild.
   */
  void setReInitDispatcher( boolean flag )
  {
    this.reInitDispatcher = flag;
  }
  private boolean isReInitDispatcher()
  {
    return this.reInitDispatcher;
  }
  /**
   * The session must be a SessionImpl; its SQLException is wrapped as XSException.
   */
  public void setCookie(Session session, String cookie ) throws XSException
  {
    try {
      ((SessionImpl)session).setCookie(cookie);
    } catch (SQLException e) {
      throw new XSException(e);
    }
  }
  public void setInactivityTimeout(Session session, int timeout ) throws XSException
  {
    try { 
      ((SessionImpl)session).setInactivityTimeout(timeout);
    } catch (SQLException e) {
      throw new XSException(e);
    }
  }
  /**
   * The root is attached with the master's stored state, given the cookie, and detached so the
   * change merges into the cache. The cookie is then set on each slave that
   * isSessionConnectionGood accepts, and stale slaves are only logged. An exception before the
   * detach skips both the detach and the slaves.
   */
  void setCookie(Connection conn, 
                 MasterSession msess,  
                 String cookie ) throws XSException
  {
    try { 
      this.attachMasterSession(conn, msess);
      this.setCookie(((MasterSessionImpl)msess).getMasterSession(),
                        cookie);
      this.detachSession(((MasterSessionImpl)msess).getMasterSession());
      Iterator<Session> it = ((MasterSessionImpl)msess).sessions.iterator();
      while ( it.hasNext() )
      {
        Session elem = it.next( );
        if ( MasterSessionImpl.isSessionConnectionGood(elem) ){
          this.setCookie(elem, cookie);
        } else {
          logger.log(Level.SEVERE, "stale slave sessions in " + elem.getId());
        }
      }
    } catch (SQLException e) {
      throw new XSException(e);
    }
  }
  
  /**
   * Goes through the public seven-argument attach, so roles are compared against the cache and the
   * timestamp is null.
   */
  private void attachMasterSession(Connection conn, 
                                    MasterSession msess) throws XSException, SQLException
  {
    MasterSessionImpl msessImpl = (MasterSessionImpl) msess;
    this.attachSession(conn, ((MasterSessionImpl)msess).getMasterSession(),
                              msessImpl.getEnabledDynamicRoles(),
                              msessImpl.getDisabledDynamicRoles(),
                              msessImpl.getExternalRoles(),
                              msessImpl.getNamespaceValue(),
                              null);
  }
  /**
   * Same sequence as setCookie(Connection, ...): attach the root, set the timeout, detach, then
   * update the healthy slaves.
   */
  void setInactivityTimeout(Connection conn, 
                 MasterSession msess,  
                 int timeout ) throws XSException
  {
    try { 
      this.attachMasterSession(conn, msess);
      this.setInactivityTimeout(
              ((MasterSessionImpl)msess).getMasterSession(),
                        timeout);
      this.detachSession(((MasterSessionImpl)msess).getMasterSession());
      Iterator<Session> it = ((MasterSessionImpl)msess).sessions.iterator();
      while ( it.hasNext() )
      {
        Session elem = it.next( );
        if ( MasterSessionImpl.isSessionConnectionGood(elem) ){
          this.setInactivityTimeout(elem, timeout);
        } else {
          logger.log(Level.SEVERE, "stale slave sessions in " + elem.getId());
        }
      }
    } catch (SQLException e) {
      throw new XSException(e);
    }
  }

  // Data services
  public SessionNamespace createNamespace(Session session, String namespaceName) throws SQLException, AccessDeniedException, XSException, InvalidXSNamespaceException, InvalidSessionException, NotAttachedException {
    // The public data services below pass true for isAsync. synchronizeMasterSessionInternal
    // passes its own isAsync value.
    return ((SessionImpl)session).createNamespaceInternal(namespaceName, true);
  }

  public void deleteNamespace(Session session, String namespaceName) throws SQLException, AccessDeniedException, XSException, InvalidXSNamespaceException, InvalidSessionException, NotAttachedException {
    ((SessionImpl)session).deleteNamespaceInternal(namespaceName, true);
  }

  public SessionNamespaceAttribute createAttribute(SessionNamespace namespace, 
                                                   String attrName, 
                                                   String attrValue,
                                                   List<SessionNamespace.ATTR_EVENT_TYPE> eventTypes) throws SQLException, SessionNamespaceException, AccessDeniedException, XSException, InvalidXSAttributeException, NotAttachedException
  {
    // The event types are passed on unchanged.
    return ((SessionNamespaceImpl)namespace).createAttributeInternal(attrName, attrValue, eventTypes, true);
  }

  public void deleteAttribute(SessionNamespace namespace, String attrName) throws SQLException, AccessDeniedException, XSException, InvalidXSAttributeException, NotAttachedException
  {
    ((SessionNamespaceImpl)namespace).deleteAttributeInternal(attrName, true);
  }
  
  public SessionNamespaceAttribute resetAttribute(SessionNamespace namespace, String attrName) throws SQLException, AccessDeniedException, XSException, InvalidXSAttributeException, NotAttachedException
  {
    return ((SessionNamespaceImpl)namespace).resetAttributeInternal(attrName, true);
  }

  public SessionNamespaceAttribute setAttribute(SessionNamespace namespace, String attrName,
                                 String attrValue) throws SQLException, SessionNamespaceException, AccessDeniedException, XSException, InvalidXSAttributeException, NotAttachedException
  {
    return ((SessionNamespaceImpl)namespace).setAttributeInternal(attrName, attrValue, true);
  }

  /**
   * Acts only in connection-pool mode. It borrows a connection, destroys the dispatcher session
   * through a SessionImpl holding only its id, so destroySession takes its by-id path, and closes
   * the connection. Server errors from the destroy are logged inside destroySession. A failure to
   * close becomes XSException.
   */
  synchronized void destroy( ) throws SQLException, XSException
  {
    if (!cacheManager.isConnectionPool())
      return;
    
    OracleConnection onc = null;
    try {
      onc = (OracleConnection)cacheManager.getConnection();
      this.destroySession( onc, 
                           new SessionImpl( this.dispatcherSid, null ));
    } finally {  
      if (onc != null) { 
        if (cacheManager.isConnectionPool()) {
          try {
            onc.close();
          } catch (SQLException e) {
            throw new XSException("Error in close connection", e);
          }
        }
      }
    }
  }
  
  /**
   * Shared with other classes so they sign with the same key state as this manager.
   */
  KeyManager getKeyManager()
  {
    return this.keyManager;
  }

  
  CacheManager getCacheManager()
  {
    return this.cacheManager;
  }
  
  /**
   * Creates the session, converts its raw id to hex, applies the inactivity timeout to that same
   * raw id, and assigns the hex id to the :3 out bind.
   */
  private static final String CREATE_SESSION_SQL =
    "DECLARE\n" +
    "  hex_sid varchar2(32);\n" +
    "  raw_sid raw(16);\n" +
    "BEGIN\n" +
    "  dbms_xs_sessions.create_session(:1, raw_sid);\n" +
    "  hex_sid := rawtohex(raw_sid);\n" +
    "  dbms_xs_sessions.set_inactivity_timeout(:2, raw_sid);\n" +
    "  :3 := hex_sid;" +
    "END;\n";
  
  
}
