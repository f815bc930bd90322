package oracle.security.xs.internal;

import java.security.AccessControlException;
import java.security.AccessController;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.security.xs.XSSecurityPermission;
import oracle.security.xs.XSSessionManagerException;
import oracle.security.xs.cache.CacheObject;
import oracle.security.xs.cache.CacheStatus;
import oracle.security.xs.cache.XSCache;
import oracle.security.xs.cache.XSLock;
import oracle.security.xs.dao.AclDao;
import oracle.security.xs.dao.DynamicRoleDao;
import oracle.security.xs.dao.SecurityClassDao;
import oracle.security.xs.dao.Util;
import oracle.security.xs.entity.Ace;
import oracle.security.xs.entity.Acl;
import oracle.security.xs.entity.Principal;
import oracle.security.xs.entity.SecurityClass;
import oracle.security.xs.entity.XSCacheObject;

/**
 * Caches ACLs, security classes, principals, dynamic roles, cookies and sessions, and keeps them
 * in sync with the database by comparing change times against a midtier timestamp.
 */
public final class CacheManager {

  private ResourceBundle m_msgBundle = ResourceBundle.getBundle("oracle.security.xs.internal.XSMsg", Locale.getDefault());

  // Logger
  Logger logger = Logger.getLogger("oracle.security.xs.CacheManager"); 
 
  /**
   * Loaders hold the shared read lock, and cache updates and flushes hold the write lock.
   */
  private final Lock   readLock   = XSLock.getReadLock();
  private final Lock   writeLock  = XSLock.getWriteLock();

  private boolean singleConnection = true;
  private DataSource m_dataSource = null;

  private OracleConnection m_Conn = null;
  private static int DEFAULT_ROW_PREFETCH = 100;
  
  /**
   * Keyed by principal id. Each entry records which cached ACLs refer to it.
   */
  ConcurrentHashMap<Long, Principal> principalCache = new ConcurrentHashMap<Long, Principal>();

  // ACL and security class cache
  XSCache m_genericCache = new XSCache();

  // cookie and session cache
  private XSCache m_sessionCache = new XSCache();

  // dynamic role map
  private ConcurrentHashMap<Long, String> m_dynamicRoleMap = new ConcurrentHashMap<Long , String>();
  
  private boolean dynamicRoleLoaded = false; 
  
  // this is actually the max idle time, but it is used as a cache sync interval
  private long m_cacheSyncInterval = 20 * 60 * 1000; 

  // last time the timestamp is updated
  private long m_latestCacheUpdate = 0L;

  // the modification time of the object that was most recently modified as
  // recorded on midtier
  private Timestamp m_midTierTimeStamp = null;

  // time zone of oracle database
  private String dbTimeZone = "";

  /**
   * Tracks the pending and in-progress cache actions. Only the values 0, 1 and 2 are accepted, and
   * checkUpdate schedules 1.
   */
  private CacheStatus m_cacheAction = new CacheStatus();

  /**
   * Row keys in sys.xs$cache_actions and entity_type values in the change query.
   */
  private static final int OBJTYPE_ACL         = 1;
  private static final int OBJTYPE_SECCLS      = 2;
  private static final int OBJTYPE_PRINCIPAL   = 3;
  private static final int OBJTYPE_ACLTIMEOUT  = 4;
  
  private static final int DELNEW = 5;  
  private static final int DELOLD = 6;
  
  private static final int RETAIN = 9;      
  
  // to make sure the cache manager is initialised
  private boolean m_init = false;   

  // Constants for security manager checking
  private static final XSSecurityPermission INIT_SECMAN_PERM =
    new XSSecurityPermission("initSecurityManager");
  private static final XSSecurityPermission INVALIDATE_ACL_PERM =
    new XSSecurityPermission("invalidateACL");
  private static final XSSecurityPermission SET_CACHE_MAX_IDLE_PERM =
    new XSSecurityPermission("setCacheMaxIdleTime");
  private static final XSSecurityPermission CLEAR_CACHE_PERM =
    new XSSecurityPermission("clearCache");
  private static final XSSecurityPermission SET_CACHE_SIZE_PERM =
    new XSSecurityPermission("setCacheMaxSize");

  private static final XSSecurityPermission SET_CACHE_WATERMARK_PERM =
    new XSSecurityPermission("setWaterMark");

  CacheManager() {
  }

  synchronized void initCacheManager(DataSource ds, int cacheMaxIdleTime, int cacheSize)
      throws SQLException, AccessControlException, XSSessionManagerException {
    m_dataSource = ds;
    singleConnection = false;
    // Clearing m_init forces init() to re-read the database time. This must happen before
    // setCacheMaxIdleTime, which fails unless the manager is initialized.
    m_init = false;
    init();
    setCacheMaxIdleTime(cacheMaxIdleTime);
    setCacheMaxSize(cacheSize);
    m_cacheAction.reset();
    m_sessionCache.clear();
    m_dynamicRoleMap.clear();
  }

  synchronized void initCacheManager(Connection conn, int cacheMaxIdleTime, int cacheSize)
      throws SQLException, AccessControlException, XSSessionManagerException {
    if (System.getSecurityManager() != null)
      AccessController.checkPermission(INIT_SECMAN_PERM);

    m_Conn = (OracleConnection) conn;
    singleConnection = true;
    m_init = false;
    init();
    setCacheMaxIdleTime(cacheMaxIdleTime);
    setCacheMaxSize(cacheSize);
    m_cacheAction.reset();
    m_sessionCache.clear();
    m_dynamicRoleMap.clear();
  }

  boolean isConnectionPool() {
    return !singleConnection && m_dataSource != null;
  }

  /**
   * True only after initCacheManager was given a Connection.
   */
  private boolean isSingleConnection() {
    return singleConnection && m_Conn != null;
  }

  private synchronized Acl getOrCreateACLLock(long aclId) {
    // Reuse a lock that is still uninitialized (a fetch of the same ACL is in
    // progress); otherwise register a fresh, uninitialized lock in the cache.
    Acl acl = (Acl) m_genericCache.getLock(aclId);
    // An initialized entry belongs to a completed load, so a new uninitialized lock replaces it.
    // An uninitialized one means a load is in progress and is shared.
    if (acl == null || acl.isInitialized()) {
      acl = new Acl(this, aclId);
      acl.setInitialized(false);
      m_genericCache.putLock(acl);
    }
    return acl;
  }

  private synchronized SecurityClass getOrCreateSecurityClassLock(long secId) {
    // Unlike ACL locks, any existing entry is reused, initialized or not.
    SecurityClass sc = (SecurityClass) m_genericCache.getLock(secId);
    if (sc == null) {
      sc = new SecurityClass(this, secId);
      sc.setInitialized(false);
      m_genericCache.putLock(sc);
    }
    return sc;
  }

  private void updateCache() throws SQLException, XSSessionManagerException {
    if (m_cacheAction.isCurrentDoNothing())
      return;

    doUpdate();
  }

  private void doFlushCache() throws SQLException, XSSessionManagerException {
    OraclePreparedStatement pstmt = null;
    OracleConnection conn = null;
    ResultSet rs = null;
    Timestamp endTime = null;
    long startTime = 0L;
    if (logger.isLoggable(Level.FINEST)) {
        logger.log(Level.FINEST, " Thread-" + Thread.currentThread().getId() + " doFlushCache enter");
        startTime = System.nanoTime();
    }    
    try {
      conn = getConnection();
      pstmt = (OraclePreparedStatement) conn.prepareStatement("select max(time_val) from SYS.XS$CACHE_ACTIONS");
      rs = pstmt.executeQuery();
      if (rs.next()) {
        endTime = rs.getTimestamp(1);
      }
      pstmt.close();
    } finally {
      releaseDBResource(rs, pstmt, conn);
    }
    // The database query above runs without the lock. The flush is checked again under the write
    // lock because another thread may already have done it.
    try {
      writeLock.lock();
      if (!m_cacheAction.isCurrentFlush())
        return;
      doClearSharedCache();
      setInprogressAction(0);
      // Later incremental updates only look for changes newer than the last recorded cache action.
      m_midTierTimeStamp = endTime;
    } finally {
      writeLock.unlock();
      if (logger.isLoggable(Level.FINEST))
        logger.log(Level.FINEST, " Thread-" + Thread.currentThread().getId() + " doFlushCache done, time=" + (System.nanoTime() - startTime));
    }
  }

  private void doUpdateCache() throws SQLException, XSSessionManagerException {
    OraclePreparedStatement pstmt = null;
    OracleConnection conn = null;
    ResultSet rs = null;
    // Starts at the epoch so that the first row read always replaces it. The midtier timestamp
    // only ever moves forward to the newest time seen.
    Timestamp endTime = new Timestamp(0);
    long startTime = 0L;
    if (logger.isLoggable(Level.FINEST)) {
        logger.log(Level.FINEST, " Thread-" + Thread.currentThread().getId() + " doUpdateCache enter");
        startTime = System.nanoTime();
    }

    if (!m_cacheAction.isCurrentUpdate())
      return;
    try {
      // first phase, get the time of modification of ACL, security class, and dynamic role
      try {
        conn = getConnection();
        pstmt = (OraclePreparedStatement) conn.prepareStatement("select row_key, time_val from sys.xs$cache_actions");
        Timestamp aclModTime = null;
        Timestamp scModTime = null;
        Timestamp roleModTime = null;
        Timestamp delModTime = null;
        rs = pstmt.executeQuery();
        while (rs.next()) {
          Timestamp t = rs.getTimestamp(2);
          if (t.after(endTime)) {
            endTime = t;
          }
          switch(rs.getInt(1)) {
          case CacheManager.OBJTYPE_ACL:
            aclModTime = t;
            break;
          case CacheManager.OBJTYPE_SECCLS:
            scModTime = t;
            break;
          case CacheManager.OBJTYPE_PRINCIPAL:
            roleModTime = t;
            break;
          case DELNEW:
            delModTime = t;
            break;              
          }
        }
        if (rs != null) { 
            rs.close();
        }
        rs = null;
        if (pstmt != null) {
            pstmt.close();
        }
        pstmt = null;        

        if (logger.isLoggable(Level.FINEST)) { 
            logger.log(Level.FINEST, "doUpdate, acl_mod=" + (aclModTime == null ? null : aclModTime.toString()));
            logger.log(Level.FINEST, "doUpdate, seccls_mod=" + (scModTime == null ? null : scModTime.toString()));
            logger.log(Level.FINEST, "doUpdate, role_mod=" + (roleModTime == null ? null : roleModTime.toString()));
        }
        
        // change_type 1 (reusing OBJTYPE_ACL) marks a modified object and 2 marks a deleted one.
        // entity_type tells which kind of object the id belongs to.
        String SQL_GET_ACL = "select acl# as id, " + CacheManager.OBJTYPE_ACL +
            " as change_type, " + CacheManager.OBJTYPE_ACL + " as entity_type from sys.xs$acl" +
            " where mtime > ? ";
        String SQL_GET_SECCLS = "select sc# as id, " + CacheManager.OBJTYPE_ACL +
            " as change_type, " + CacheManager.OBJTYPE_SECCLS + " as entity_type from sys.xs$seccls" +
            " where mtime > ? ";
        String SQL_GET_ROLE = "select prin# as id, " + CacheManager.OBJTYPE_ACL + 
            " as change_type, " + CacheManager.OBJTYPE_PRINCIPAL + " as entity_type from sys.xs$prin prin"
            + " where mtime > ?";

        String SQL_GET_CACHE_DELETE = "select id, 2 as change_type, obj_type as entity_type FROM SYS.XS$CACHE_DELETE" +
                " where del_date > ?";  
        
        StringBuffer SQL_CREATE_STMT = new StringBuffer("");
        int numParams = 0;

        // Each branch is added only when its row in sys.xs$cache_actions is absent or newer than
        // the midtier timestamp. Every branch carries exactly one placeholder, so numParams equals
        // the placeholder count. For example, if only ACL and role rows are newer, the statement
        // is "acl union role" with two parameters, both bound below.
        if (aclModTime == null || m_midTierTimeStamp.before(aclModTime)) {
          if (numParams > 0) {
            SQL_CREATE_STMT.append(" union ");
          }
          SQL_CREATE_STMT.append(SQL_GET_ACL);
          numParams++;
        }

        if (scModTime == null || m_midTierTimeStamp.before(scModTime)) {
          if (numParams > 0) {
            SQL_CREATE_STMT.append(" union ");
          }
          SQL_CREATE_STMT.append(SQL_GET_SECCLS);
          numParams++;
        }

        // check principal cache
        if (roleModTime == null || m_midTierTimeStamp.before(roleModTime)) {
          // Dynamic roles are merged from the current midtier timestamp, so this must run before
          // that timestamp is advanced at the end of the update.
          addDynamicRoles();
          if (numParams > 0) {
            SQL_CREATE_STMT.append(" union ");
          }
          SQL_CREATE_STMT.append(SQL_GET_ROLE);
          numParams++;
        }
        
        if (delModTime == null || m_midTierTimeStamp.before(delModTime)) {
            if (numParams > 0) {
              SQL_CREATE_STMT.append(" union ");
            }
            SQL_CREATE_STMT.append(SQL_GET_CACHE_DELETE);
            numParams++;
          }
        
        if (numParams > 0) {
          pstmt = (OraclePreparedStatement) conn.prepareStatement(SQL_CREATE_STMT.toString());
          for (int i = 1; i <= numParams; i++) {
            pstmt.setTimestamp(i, m_midTierTimeStamp);
          }
          rs = pstmt.executeQuery();
        }
      } catch (Exception e) {
        logger.log(Level.SEVERE, "doUpdateCache, query got exception", e);
        // The update stays pending and the midtier timestamp where it was, so the changes are
        // read again; the lock is taken only for the unlock below.
        writeLock.lock();
        throw e;
      }
      // Changes are applied under the write lock so they never interleave with ACL or security
      // class loads, which hold the read lock. The action is checked again after locking because
      // another thread may have finished the same update while this one was querying.
      writeLock.lock();
      if (!m_cacheAction.isCurrentUpdate())
        return;
      
      while (rs != null && rs.next()) {
        long id = Util.toLong(rs.getBigDecimal(1));
        int changeType = rs.getInt(2);
        int entityType = rs.getInt(3);
        if (logger.isLoggable(Level.FINEST)) 
          logger.log(Level.FINEST, "doUpdateCache, update record, id=" + id + " changeType=" + changeType + " entityType=" + entityType);
        // A modified ACL drops its principal, security class and parent links and marks its
        // children before it is invalidated. An ACL cached as missing registered no such links, so
        // only its children are marked.
        if (entityType == OBJTYPE_ACL && changeType == OBJTYPE_ACL) {
          // invalidate the cache
          Acl acl = (Acl)m_genericCache.get(id);
          // acl may not have been added to cache or may just been removed from cache,
          // just skip it.
          // For ACLs previously marked non-existing, the affected principal is reset as existing for the ACL 
          if (acl != null && acl.isMissing()) {
            trackAclDependency(acl);
          } else if (acl != null) {
            removePrincipalDependency(acl);
            removeSCDependency(acl);
            removeAclDependency(acl);           
            trackAclDependency(acl);            
          } 
          m_genericCache.markInvalidAndRemove(acl);
        }

        // Cached ACLs hold a reference to the security class. While any reference remains, the
        // whole shared cache is cleared instead of patching each ACL. Rows processed after a clear
        // see an empty cache.
        if (entityType == OBJTYPE_SECCLS && changeType == OBJTYPE_ACL) {
          // If security class is changed and it is still referenced, then
          // clear all cache
          SecurityClass sc = (SecurityClass)m_genericCache.get(id);
          // security class may not have been added to cache, just skip it.
          if (sc != null && sc.getRefCount() > 0) {
            doClearSharedCache();
          } else if (sc != null){            
            // clean up the cache by removing sc
            m_genericCache.remove(id);
          }
        }

        if (entityType == OBJTYPE_PRINCIPAL && changeType == OBJTYPE_ACL) {
          Principal principal = principalCache.get(id);
          // Newly added role, principal is not cached, we just skip it;
          // otherwise, we check for a principal whose status is
          // non-existing and mark it as existing.
          if (principal != null && !principal.isExisting()) {
            // mark as existing, and the depending ACLs have to be
            // updated
            principal.setExisting(true);
            trackPrincipalDependency(principal);            
          }
        }
        
        // if a delete change has been seen, for all object types, take action as the object may have been deleted
        if (changeType == 2) {
          // FIXME: may want to check if obj_type matches
          Principal principal = principalCache.get(id);
          // for principal type, if the object is cached, its status should be updated 
          if (principal != null && principal.isExisting()) {
            // mark the status as non-existing
            principal.setExisting(false);
            trackPrincipalDependency(principal);            
          }
          
          // if the object type is Acl or seccls, mark the corresponding entry in the generic cache entry as invalid
          CacheObject obj = m_genericCache.get(id);
          if (obj != null && obj instanceof SecurityClass ) {
            if (((SecurityClass)obj).getRefCount() > 0) {
                doClearSharedCache();
            } else {
                m_genericCache.remove(id);
            }
          } else if (obj != null && obj instanceof Acl) {
              Acl acl = (Acl) obj;

              removePrincipalDependency(acl);
              removeSCDependency(acl);
              removeAclDependency(acl);

              trackAclDependency(acl);
              m_genericCache.markInvalidAndRemove(acl);
          }
        }

      } // while(rs...)

      // update the timestamp
      if (endTime.after(m_midTierTimeStamp)) {
        m_midTierTimeStamp = endTime;
      }
      m_latestCacheUpdate = System.currentTimeMillis();
      // Clears the in-progress action only after the new timestamp is recorded.
      setInprogressAction(0);
    } finally {
      writeLock.unlock();
      releaseDBResource(rs, pstmt, conn);
      if (logger.isLoggable(Level.FINEST))
          logger.log(Level.FINEST, " Thread-" + Thread.currentThread().getId() + " doUpdateCache done, time=" + (System.nanoTime() - startTime));
    }
  }

  private void doUpdate() throws SQLException, XSSessionManagerException {
    if (m_cacheAction.isCurrentUpdate())
      doUpdateCache();
    else if (m_cacheAction.isCurrentFlush())
      doFlushCache();
    // The cache action advances even when neither update nor flush was current.
    m_cacheAction.moveForward();
  }

  void releaseDBResource(ResultSet rs, OraclePreparedStatement pstmt, Connection conn) {
    // release resource exact in opposite order of creation
    if (rs != null)
      try {
        rs.close();
      } catch (Exception ex) {
          if (logger.isLoggable(Level.SEVERE)) {
              logger.log(Level.SEVERE, "Error in closing result set", ex);
          }
      }
    if (pstmt != null)
      try {
        pstmt.close();
      } catch (Exception ex) {
          if (logger.isLoggable(Level.SEVERE)) {
              logger.log(Level.SEVERE, "Error in closing statement", ex);
          }
      }
    try {
      closeConnection(conn);
    } catch (Exception ex) {
        if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, "Error in closing jdbc connection", ex);
        }
    }
  }

  public boolean isRoleDynamic(long id) throws SQLException, XSSessionManagerException {
    // The full dynamic role map is loaded lazily on first use.
    if (!dynamicRoleLoaded) {
      loadDynamicRoles();
    }
    return m_dynamicRoleMap.get(id) != null;
  }
  
  public String getDynamicRole(long id) throws SQLException, XSSessionManagerException {
      if (!dynamicRoleLoaded) {
        loadDynamicRoles();
      }
      return m_dynamicRoleMap.get(id);
    }

  void checkInitialization() throws XSSessionManagerException {
    if (!m_init) {
      throw new XSSessionManagerException(m_msgBundle.getString("SECMAN_NOT_INIT"));
    }
  }

  void addToCookieCache(String cookie, char[] session) {
    if (cookie == null || cookie.length() == 0) {
      throw new IllegalArgumentException(m_msgBundle.getString("INVALID_COOKIE"));
    }
    SessionID sessionHolder = new SessionID(session);
    sessionHolder.setCookie(cookie);
    m_genericCache.put(sessionHolder);
  }

  // drop the old cookie entry and cache the session under the new cookie
  void replaceCookieCache(String oldCookie, String newCookie, char[] session) throws XSSessionManagerException {
    if (oldCookie == null || oldCookie.length() == 0) {
      throw new IllegalArgumentException(m_msgBundle.getString("INVALID_COOKIE"));
    }
    m_genericCache.remove("__Cookie_" + oldCookie);
    // A null or empty new cookie only removes the old entry.
    if (newCookie != null && newCookie.length() != 0) {
      SessionID sessionHolder = new SessionID(session);
      sessionHolder.setCookie(newCookie);
      m_genericCache.put(sessionHolder);
    }
  }

  char[] getFromCookieCache(String cookie) throws XSSessionManagerException {
    char[] sessionID = null;
    OraclePreparedStatement pstmt = null;
    OracleConnection conn = null;
    ResultSet rs = null;

    try {
      // Cookie entries share the generic cache under this prefix. On a miss, the session id is
      // looked up in the database and cached.
      String cookieKey = "__Cookie_" + cookie;
      SessionID sessionObject = (SessionID) m_genericCache.get(cookieKey);
      if (sessionObject != null)
        sessionID = sessionObject.getSessionID();
      
      if (sessionID == null) {
        conn = getConnection();
        pstmt = (OraclePreparedStatement) conn.prepareStatement("select sid from sys.rxs$sessions where cookie = ?");
        pstmt.setString(1, cookie);
        rs = pstmt.executeQuery();
        if (rs.next()) {
          byte[] sid = rs.getBytes(1);
          sessionID = EncodedString.getHexUuidFromBinary(sid);
          SessionID si = new SessionID(sessionID);
          si.setCookie(cookie);
          m_genericCache.put(si);
        }
      }
      return sessionID;
    } catch (SQLException e) {
      // This error code yields a null session instead of an exception.
      if (e.getErrorCode() == 46053) {
        sessionID = null;
        try {
          pstmt.close();
        } catch (SQLException e1) {
          throw new XSSessionManagerException("get session cookie failed" + e1.getMessage());
        }
      } else {
        throw new XSSessionManagerException("get session cookie failed" + e.getMessage());
      }
    } finally {
      releaseDBResource(rs, pstmt, conn);
    }

    return sessionID;
  }

  void removeFromCookieCache(String cookie) {
    m_genericCache.remove("__Cookie_" + cookie);
  }

  void addSessionToCache(SessionInfo si) {
    m_sessionCache.put(si);
  }

  SessionInfo getSessionFromCache(String sessionID) {
    return (SessionInfo) m_sessionCache.get(sessionID);
  }

  // copy the cached ns mapping into the session; if the cache has been flushed,
  // clear the mapping
  void copySessionNSFromCache(SessionInfo sessionInfo) throws CloneNotSupportedException {
    // If the session has left the cache, for example after a clear, its namespace mapping is
    // cleared instead.
    SessionInfo si = (SessionInfo) m_sessionCache.get(new String(sessionInfo.sessionID));
    if (si != null) {
      sessionInfo.copySessionNSFromCache(si);
    } else {
      sessionInfo.clearNS();
    }
  }

  void removeSessionFromCache(SessionInfo si) {
    removeSessionFromCache(new String(si.sessionID));
  }

  void removeSessionFromCache(String sessionID) {
    m_sessionCache.remove(sessionID);
  }

  void updateSessionCacheSize(long oldSize, long newSize) {
    // Only the difference is applied to the running size. For example, going from 300 to 250
    // subtracts 50.
    m_sessionCache.updateSize(newSize - oldSize);
  }

  void clearCache() throws AccessControlException, XSSessionManagerException {
    if (System.getSecurityManager() != null)
      AccessController.checkPermission(CLEAR_CACHE_PERM);
    
    checkInitialization();
    doClearCache();
  }

  private void doClearCache() {
    if (m_sessionCache != null)
      m_sessionCache.clear();
    doClearSharedCache();
  }

  private void doClearSharedCache() {
    if (m_genericCache != null)
      m_genericCache.clear();
    if (principalCache != null)
      principalCache.clear();
    if (m_dynamicRoleMap != null) {
      m_dynamicRoleMap.clear();
      // Resetting the flag makes the next dynamic role lookup reload the full map.
      dynamicRoleLoaded = false;
    }
  }

  synchronized void setCacheMaxSize(long newMaxSize) throws AccessControlException,
    XSSessionManagerException {
    if (System.getSecurityManager() != null)
      AccessController.checkPermission(SET_CACHE_SIZE_PERM);

    if (m_sessionCache == null)
      throw new XSSessionManagerException(m_msgBundle.getString("SECMAN_NOT_INIT"));
    // Splits the budget between the session cache and the generic cache, giving any odd unit to
    // the generic cache. For example, 101 gives 50 and 51, which getCacheMaxSize sums back to 101.
    m_sessionCache.setCacheMaxSize(newMaxSize / 2);
    if (m_genericCache == null)
      throw new XSSessionManagerException(m_msgBundle.getString("SECMAN_NOT_INIT"));
    m_genericCache.setCacheMaxSize(newMaxSize/2+newMaxSize%2);
  }

  long getCacheMaxSize() throws XSSessionManagerException {
    if (m_genericCache == null || m_sessionCache == null)
      throw new XSSessionManagerException(m_msgBundle.getString("SECMAN_NOT_INIT"));
    return m_genericCache.getCacheMaxSize() + m_sessionCache.getCacheMaxSize();
  }

  synchronized void setCacheMaxIdleTime(int newCacheMaxIdleTime) throws AccessControlException,
    XSSessionManagerException {
    if (System.getSecurityManager() != null)
      AccessController.checkPermission(SET_CACHE_MAX_IDLE_PERM);

    checkInitialization();
    // The value is in minutes and must be at least 2. For example, 30 becomes 1,800,000 ms.
    if (newCacheMaxIdleTime <= 1) {
      throw new XSSessionManagerException(m_msgBundle.getString("CACHE_IDLETIME_TOO_SMALL"));
    } else {
      // convert to ms
      m_cacheSyncInterval = newCacheMaxIdleTime * 60 * 1000;
    }
  }

  int getCacheMaxIdleTime() throws XSSessionManagerException {
    checkInitialization();
    // convert to minutes
    return (int)(m_cacheSyncInterval / (60*1000));
  }

  float getLowWaterMark() throws XSSessionManagerException {
    // no initialization needed
    return m_genericCache.getLowWaterMark();
  }

  float getHighWaterMark() throws XSSessionManagerException {
    // no initialization needed
    return m_genericCache.getHighWaterMark();
  }

  void setWaterMark(float lowWaterMark, float highWaterMark) throws AccessControlException,
    XSSessionManagerException {
    if (System.getSecurityManager() != null) {
      AccessController.checkPermission(SET_CACHE_WATERMARK_PERM);
    }
    m_genericCache.setWaterMarkValue(lowWaterMark, highWaterMark);
    m_sessionCache.setWaterMarkValue(lowWaterMark, highWaterMark);
  }

  Timestamp getMidTierTimeStamp() throws XSSessionManagerException {
    checkInitialization();
    return m_midTierTimeStamp;
  }

  // init cache manager: take the database's current UTC time as the midtier timestamp
  private void init() throws SQLException, XSSessionManagerException {
    if (!m_init) {
      ResultSet rs = null;
      OracleConnection conn = null;
      OraclePreparedStatement pstmt = null;
      try {
        conn = getConnection();
        // Database time in UTC serves as the base for change detection, so the midtier host's
        // clock plays no part.
        pstmt = (OraclePreparedStatement) conn.prepareStatement("select sys_extract_utc(systimestamp), dbtimezone from sys.dual");
        rs = pstmt.executeQuery();
        if (rs.next()) {
          m_midTierTimeStamp = rs.getTimestamp(1);
          dbTimeZone = rs.getString(2);
          if (logger.isLoggable(Level.FINEST))
              logger.log(Level.FINEST, "init, m_midTierTimeStamp =" + m_midTierTimeStamp.toString());           
        }
      } finally {
        releaseDBResource(rs, pstmt, conn);
      }
      m_latestCacheUpdate = System.currentTimeMillis();
      m_init = true;
    }
  }

  public void checkUpdate() throws SQLException, XSSessionManagerException {
    checkUpdate(System.currentTimeMillis());
    updateCache();
  }

  // check if sync needed, if needed, schedule a cache update
  void checkUpdate(long curTime) {
    // For example, with the default 20 minute interval, an update is scheduled once more than
    // 1,200,000 ms have passed since the last one.
    if (curTime > m_latestCacheUpdate + m_cacheSyncInterval) {
      setUpdateCacheAction(1);
    }
  }

  private boolean doFetchSecurityClass(SecurityClass sc) throws SQLException, XSSessionManagerException {
    OracleConnection conn = null;

    boolean success = false;
    try {
      conn = getConnection();
      success = SecurityClassDao.querySecurityClass(conn, sc.getId(), sc);
    } finally {
      closeConnection(conn);
      conn = null;
    }
    if (!success)
      return false;

    // loading parent security class
    try {
      // Parents are resolved recursively under the read lock, which keeps cache updates from
      // running halfway through.
      readLock.lock();
      for (Long parentId : sc.getParentIds()) {
        SecurityClass psc = fetchSecurityClass(parentId);
        sc.addParent(psc);
      }
    } finally {
      readLock.unlock();
    }
    return true;
  }

  private boolean doFetchACL(Acl acl) throws SQLException, XSSessionManagerException {
    if (logger.isLoggable(Level.FINEST)) {
      logger.log(Level.FINEST, " Thread-" + Thread.currentThread().getId() + " doFetchACL entered, acl=" + acl.getId());
    }    
    OracleConnection conn = null;

    boolean success = false;
    // The connection is released before dependencies are resolved, so recursive parent and
    // security class fetches do not hold extra pooled connections.
    try {
      conn = getConnection();
      success = AclDao.queryAcl(conn, acl.getId(), acl);
    } finally {
      closeConnection(conn);
      conn = null;
    }
    if (!success) {
      return false;
    }

    // resolve principal, security class and parent dependencies under the
    // read lock
    try {
      // Held while linking principals, the security class and the parent, so a cache update cannot
      // run halfway through.
      readLock.lock();
      
      try {
        addPrincipalDependency(acl);
      } catch (Exception ex) {
          logger.log(Level.SEVERE, "log principal dependency error", ex);
      }
      // An id of 0 means the ACL has no security class. Likewise below, a parent id of 0 means no
      // parent.
      if (acl.getSecurityClassId() != 0L) {
        try {
          acl.setSecurityClass(fetchSecurityClass(acl.getSecurityClassId()));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "loading SC for ACL got exceptioin", ex);
        }          
      }      
      
      if (acl.getParentId() != 0) {
       // Parents are fetched with cacheMiss set, so a missing parent is cached as missing rather
       // than being retried.
       acl.setParent(fetchACL(acl.getParentId(), true));
      }
    } finally {
      readLock.unlock();
    }
    return true;
  }

  // always return an ACL.
  // If ACL does not exist, it will return an ACL object with its id set, but
  // other fields are useless.
  public Acl fetchACL(long aclId, boolean cacheMiss) throws XSSessionManagerException, SQLException {
    Acl acl;

    if (logger.isLoggable(Level.FINEST)) {
        logger.log(Level.FINEST, " Thread-" + Thread.currentThread().getId() + " fetchACL entered, aciID=" + aclId);
    }    
  
    long startTime = 0;
    if (logger.isLoggable(Level.FINEST))
        startTime = System.nanoTime();    

    try {
      checkInitialization();

      // check if a valid acl is already in the cache
      acl = (Acl) m_genericCache.get(aclId);
      if (acl != null) {
        if (acl.isValid()) {
          return acl;
        }
      }

      // Obtained under the manager's monitor, so concurrent callers for the same id synchronize on
      // one lock object.
      Acl lock = getOrCreateACLLock(aclId);

      // synchronize on the per-ACL lock so that only one thread loads it
      synchronized (lock) {
        // another thread may have loaded the same acl meanwhile
        acl = (Acl) m_genericCache.get(aclId);
        // Under the lock, any cached entry that was not changed directly is returned, including
        // one loaded by another thread while this one waited.
        if (acl != null && !acl.isDirectlyChanged()) {
          return acl;
        }

        boolean success = false;
        try {
          success = doFetchACL(lock);
        } catch (Throwable e) {
          lock.setInitialized(true);
          lock.setObjectSize();
          m_genericCache.updateSize(lock.getObjectSize());
          // A load that failed is not taken for a missing ACL: it is dropped, and the error goes to
          // the caller.
          m_genericCache.remove(lock);
          throw e;
        }

        lock.setInitialized(true);
        lock.setObjectSize();
        m_genericCache.updateSize(lock.getObjectSize());
        // A failed load with cacheMiss set is cached as missing, so later lookups return it
        // without another query. Without cacheMiss the placeholder is dropped, missing too, so
        // that no result evaluated from it is reused. A lock object is always returned, even on
        // failure.
        if (success || cacheMiss) {
          if (!success) {
            // no such acl
            lock.setStatus(XSCacheObject.STATUS_MISSING);
          }
          m_genericCache.put(lock);
        } else {
          lock.setStatus(XSCacheObject.STATUS_MISSING);
          m_genericCache.remove(lock);
        }
        return lock;
      }
    } finally {
        if (logger.isLoggable(Level.FINEST))
          logger.log(Level.FINEST, " Thread-" + Thread.currentThread().getId() + " fetchACL done, aciID=" + aclId + " time=" + (System.nanoTime() - startTime));        
    }
  }

  // always return a SecurityClass, may return a dummy lock
  public SecurityClass fetchSecurityClass(long secId) throws XSSessionManagerException, SQLException {
    SecurityClass sc;
    if (logger.isLoggable(Level.FINEST)) {
        logger.log(Level.FINEST, " Thread-" + Thread.currentThread().getId() + " fetchACL entered, secId=" + secId);
    }    
  
    long startTime = 0;
    if (logger.isLoggable(Level.FINEST))
        startTime = System.nanoTime();    
    
    try { 
      checkInitialization();

      // check if the security class has been added to cache
      sc = (SecurityClass) m_genericCache.get(secId);
      // Any cached security class is returned without checking its state. Invalidation removes
      // stale entries from the cache instead.
      if (sc != null)
        return sc;

      SecurityClass lock = getOrCreateSecurityClassLock(secId);
      // synchronize on the per-class lock so that only one thread loads it
      synchronized (lock) {
        // another thread may have loaded the same security class meanwhile
        sc = (SecurityClass) m_genericCache.get(secId);
        if (sc != null)
          return sc;

        // The lock is returned even when no such class exists, so callers must not assume it is
        // populated. A load that throws is dropped, and the error goes to the caller.
        boolean success = true;
        try {
          success = doFetchSecurityClass(lock);
        } catch (Throwable e) {
          lock.setInitialized(true);
          lock.setObjectSize();
          m_genericCache.updateSize(lock.getObjectSize());
          m_genericCache.remove(lock);
          throw e;
        }

        lock.setInitialized(true);
        lock.setObjectSize();
        m_genericCache.updateSize(lock.getObjectSize());

        return lock;
      }
    } finally {
        if (logger.isLoggable(Level.FINEST))
            logger.log(Level.FINEST, " Thread-" + Thread.currentThread().getId() + " fetchSecurityClass done, aciID=" + secId + " time=" + (System.nanoTime() - startTime));        
    }
  }

  void setUpdateCacheAction(int action) {
    if (action == 0 || action == 1 || action == 2) {
      m_cacheAction.setPending(action);
    } else {
      throw new XSRuntimeException(m_msgBundle.getString("INCORRECT_CACHE_ACTION"));
    }
  }

  void setInprogressAction(int action) {
    if (action == 0 || action == 1 || action == 2) {
      m_cacheAction.setInprogress(action);
    } else {
      throw new XSRuntimeException(m_msgBundle.getString("INCORRECT_CACHE_ACTION"));
    }
  }

  // get the single connection, or a connection from the DataSource
  OracleConnection getConnection() throws SQLException, XSSessionManagerException {
    OracleConnection conn = null;
    if (isSingleConnection()) {
      conn = m_Conn;
    } else if (isConnectionPool()) {
      conn = (OracleConnection)m_dataSource.getConnection();
    } else
      throw new XSSessionManagerException(m_msgBundle.getString("NO_CONNECTION"));

    // Prefetch is set on every call because pooled connections may arrive with other settings.
    conn.setDefaultRowPrefetch(DEFAULT_ROW_PREFETCH);
    return conn;
  }

  // close a connection; only pooled connections are closed
  void closeConnection(Connection conn) throws SQLException, XSSessionManagerException {
    if (isConnectionPool() && conn != null) {
      conn.close();
    }
  }

  // load role object id and role name
  synchronized void loadDynamicRoles() throws SQLException, XSSessionManagerException {
    // This check is repeated under the monitor so that concurrent callers load the map only once.
    if (dynamicRoleLoaded)
      return;

    OracleConnection conn = null;

    try {
      conn = getConnection();
      DynamicRoleDao.queryDynamicRole(conn, m_dynamicRoleMap);
    } finally {
      closeConnection(conn);
    }
    dynamicRoleLoaded = true;
  }

  void addDynamicRoles() throws SQLException, XSSessionManagerException {
    OracleConnection conn = null;
    try {
      conn = getConnection();
      DynamicRoleDao.queryDynamicRole(conn, m_midTierTimeStamp, m_dynamicRoleMap);
    } finally {
      closeConnection(conn);
    }
  }

  public Map<Long, Principal> getPrincipalCache() {
    return principalCache;
  }

  /**
   * The instance, which may still be referenced elsewhere, is marked indirectly affected, and the
   * entry is dropped so that it will be reloaded and linked to its parent anew (a clone would stay
   * unknown to the parent when that is reloaded, and miss its later changes).
   */
  public void replaceAcl(Acl acl) {
    acl.setStatus(Acl.STATUS_INDIRECLY_AFFECTED);
    m_genericCache.remove(acl);
  }

  void dumpCache(boolean dumpClient) {
    dumpCache();
  }

  String dumpAclRef(Collection<Acl> acl) {
    Iterator<Acl> iter = acl.iterator();
    StringBuffer sb = new StringBuffer();
    while (iter.hasNext()) {
      Acl current = iter.next();
      sb.append(" " + current.getId());
    }
    return sb.toString();
  }

  void dumpCache() {
    int i = 0;
    logger.log(Level.INFO, "\nprincipalCache");		
    for (Principal ref : principalCache.values()) {      
      i++;
      logger.log(Level.INFO, "Princiapl #" + i + " id=" + ref.getId() + " existing=" + ref.isExisting() + " referenced Acls= " + dumpAclRef(ref.getReferredAcls()));
    }
    i = 0;
    logger.log(Level.INFO, "\nm_genericCache");		
    for (Object obj : m_genericCache.values()) {
      i++;
      if (obj instanceof SecurityClass) {
        logger.log(Level.INFO, "# " +  i + " SecurityClass id=" + ((SecurityClass) obj).getId() + " refCount=" + ((SecurityClass) obj).getRefCount() +
                " size=" + ((SecurityClass) obj).getObjectSize());
      }
      if (obj instanceof Acl) {
        logger.log(Level.INFO, "# " +  i + " Acl id=" + ((Acl) obj).getId() + " refCount=" + ((Acl) obj).getRefCount() +
                " status=" + ((Acl)obj).getStatus() + " size=" + ((Acl)obj).getObjectSize() +
                dumpAclRef(((Acl)obj).getChildren()));
      }
    }
    
    logger.log(Level.INFO, "m_sessionCache = " + m_sessionCache.values());	
    logger.log(Level.INFO, "m_dynamicRoleMap = " + m_dynamicRoleMap);
  }

  void setUpperCacheMax(long max) {
    m_genericCache.setUpperCacheMax(max);
  }

  public XSCache getGenericCache() {
    return m_genericCache;
  }

  // replace every valid ACL referring to this principal and propagate the
  // change to its child ACLs
  public void trackPrincipalDependency(Principal p) {
    // Only valid referring ACLs are replaced, leaving their parents, so that they are linked anew
    // when reloaded. Their children are then marked as well.
    for (Acl ref : p.getReferredAcls()) {
      if (ref.isValid()) {
        removeAclDependency(ref);
        this.replaceAcl(ref);
        trackAclDependency(ref);
      }
    }
  }

  // mark the valid children of this ACL as indirectly affected
  public void trackAclDependency(Acl acl) {
    for (Acl ref : acl.getChildren()) {
      if (ref.isValid()) {
        this.replaceAcl(ref);
        ref.trackChildAcls(Acl.STATUS_INDIRECLY_AFFECTED);
      }
    }
  }

  // register this ACL with the principals of its ACEs
  public synchronized void addPrincipalDependency(Acl acl) {
	Iterator<Ace> aceIt = acl.getAces().iterator();
	while (aceIt.hasNext()) {
      Ace ace = aceIt.next();
      Principal prin = getPrincipalCache().get(ace.getPrincipal());
      if (prin != null) {
        prin.setExisting(ace.isPrincipalExisting());
        prin.addReferredAcl(acl);
      } else {
        prin = new Principal(ace.getPrincipal(), ace.isPrincipalExisting(), acl);
    	getPrincipalCache().put(prin.getId(), prin);  
      }
    } 
  }
  
  public void removePrincipalDependency(Acl acl) {
    Iterator<Ace> aceIt = acl.getAces().iterator();
    while (aceIt.hasNext()) {
      Ace ace = aceIt.next();
      Principal prin = this.getPrincipalCache().get(ace.getPrincipal());
      if (prin != null) {
        prin.removeReferredAcl(acl);
        // A principal is dropped once no cached ACL refers to it.
        if (prin.getReferredAcls().size() == 0)
          this.getPrincipalCache().remove(ace.getPrincipal());
      }
    }
  }

  public void removeSCDependency(Acl acl) {
    SecurityClass sc = acl.getSecurityClass();
    // The positive check keeps the count from going below zero. The class leaves the cache when
    // its count reaches zero.
    if (sc != null && sc.getRefCount() > 0) {
      sc.decreaseRefCount();
      if (sc.getRefCount() == 0)
        this.getGenericCache().remove(sc);
    }
  }

  public void removeAclDependency(Acl acl) {
    Acl parent = acl.getParent();
    // The parent leaves the cache when its reference count reaches zero or when it has no children
    // left.
    if (parent != null) {
      if (parent.getRefCount() > 0) {
        if (parent.decreaseRefCount() == 0)
          this.getGenericCache().markInvalidAndRemove(parent);      
      }
      // remove the acl from parent's children
      parent.removeChildren(acl);

      if (parent.getChildren().size() == 0) {
        this.getGenericCache().markInvalidAndRemove(parent);
      }
    }
  }    
}
