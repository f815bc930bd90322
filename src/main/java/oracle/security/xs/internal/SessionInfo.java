package oracle.security.xs.internal;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.security.xs.ExternalRole;
import oracle.security.xs.Role;
import oracle.security.xs.User;
import oracle.security.xs.XSException;
import oracle.security.xs.cache.CacheObject;

/**
 * What the mid-tier keeps of a session: id (hex text), cookie, user, roles, namespaces, the
 * settings the database reported, and the session's own ACL evaluation results. The session cache
 * holds copies (doClone) under the id; an attach takes roles and namespaces from the copy, and a
 * detach merges the session's state back into it.
 */
public class SessionInfo implements CacheObject, Cloneable
{
  private static final int DEFAULT_PRIVATE_CACHE_MAX_ENTRIES = 1000;
  private static final long BASE_SIZE = 256;

  char[] sessionID;
  String sessionCookie;
  /** The session's roles as the database sent them, by database id and by name. */
  Map<Long, Role> enabledRolesHT = new ConcurrentHashMap<Long, Role>();
  Map<String, Role> enabledRoleNamesHT = new ConcurrentHashMap<String, Role>();

  private volatile SessionImpl parentSession;
  private volatile Map<String, SessionNamespaceImpl> namespaces =
    new ConcurrentHashMap<String, SessionNamespaceImpl>();
  /** In insertion order, so the oldest result is dropped first. */
  private LinkedHashMap<Long, AclResults> aclResults = new LinkedHashMap<Long, AclResults>();
  private long objectSize = BASE_SIZE;

  private User sessionUser;
  private boolean trusted;
  private int roleVersion;
  // the role lists of the last attach that sent them
  private Collection<String> enabledDynamicRoles;
  private Collection<String> disabledDynamicRoles;
  private Collection<ExternalRole> externalRoles;

  private long attachTimestamp;
  private Timestamp detachTimestamp;
  private char[] proxyID;
  private String creatorID;
  private String updatorID;
  private Calendar createTime;
  private Calendar lastAuthTime;
  private Calendar accessTime;
  private int inactivityTimeout;
  private int authenticationTimeout;
  private char[] sessionACL;

  char[] getSessionID()
  {
    return sessionID;
  }

  void setSessionID(char[] sessionID)
  {
    this.sessionID = sessionID;
  }

  String getSessionCookie()
  {
    return sessionCookie;
  }

  void setSessionCookie(String sessionCookie)
  {
    this.sessionCookie = sessionCookie;
  }

  /** The session cache key: the id's hex text, or null while the id is not known. */
  public String getKey()
  {
    return sessionID == null ? null : new String(sessionID);
  }

  User getSessionUser()
  {
    return sessionUser;
  }

  void setSessionUser(User user)
  {
    this.sessionUser = user;
  }

  void setTrusted(boolean trusted)
  {
    this.trusted = trusted;
  }

  /** Links the info and the namespaces it holds (except deleted ones) to the session. */
  void setParentSession(SessionImpl session)
  {
    this.parentSession = session;
    for (SessionNamespaceImpl ns : namespaces.values())
      if (!ns.isDeleted())
        ns.setParentSession(session);
  }

  // ---- namespaces

  int getNamespaceSize()
  {
    return namespaces.size();
  }

  Collection<SessionNamespaceImpl> getNamespaces()
  {
    return namespaces.values();
  }

  /** The namespace held under the name, even one the database marked deleted. */
  SessionNamespaceImpl getNamespace(String name)
  {
    return name == null ? null : namespaces.get(name);
  }

  void addNamespace(SessionNamespaceImpl ns)
  {
    ns.setParentSession(parentSession);
    namespaces.put(ns.getName(), ns);
  }

  void removeNamespace(String name)
  {
    if (name != null)
      namespaces.remove(name);
  }

  void clearNS()
  {
    namespaces.clear();
  }

  /** Replaces the namespaces with copies of those of the cache's entry. */
  void copySessionNSFromCache(SessionInfo cached)
  {
    synchronized (cached) {
      copyNamespacesFrom(cached);
    }
  }

  private void copyNamespacesFrom(SessionInfo from)
  {
    Map<String, SessionNamespaceImpl> copies = new ConcurrentHashMap<String, SessionNamespaceImpl>();
    for (SessionNamespaceImpl ns : from.namespaces.values()) {
      if (ns.isDeleted())
        continue;
      SessionNamespaceImpl copy = ns.copy();
      copy.setParentSession(parentSession);
      copies.put(copy.getName(), copy);
    }
    namespaces = copies;
  }

  // ---- roles

  int getRoleVersion()
  {
    return roleVersion;
  }

  void setRoleVersion(int roleVersion)
  {
    this.roleVersion = roleVersion;
  }

  Collection<String> getEnabledDynamicRoles()
  {
    return enabledDynamicRoles;
  }

  void setEnabledDynamicRoles(Collection<String> roles)
  {
    this.enabledDynamicRoles = roles == null ? null : new ArrayList<String>(roles);
  }

  Collection<String> getDisabledDynamicRoles()
  {
    return disabledDynamicRoles;
  }

  void setDisabledDynamicRoles(Collection<String> roles)
  {
    this.disabledDynamicRoles = roles == null ? null : new ArrayList<String>(roles);
  }

  Collection<ExternalRole> getExternalRoles()
  {
    return externalRoles;
  }

  void setExternalRoles(Collection<ExternalRole> roles)
  {
    this.externalRoles = roles == null ? null : new ArrayList<ExternalRole>(roles);
  }

  /** Takes the role lists, the role version and the roles of another info. */
  void copyCachedRoles(SessionInfo from)
  {
    enabledDynamicRoles = from.enabledDynamicRoles;
    disabledDynamicRoles = from.disabledDynamicRoles;
    externalRoles = from.externalRoles;
    roleVersion = from.roleVersion;
    enabledRolesHT.clear();
    enabledRolesHT.putAll(from.enabledRolesHT);
    enabledRoleNamesHT.clear();
    enabledRoleNamesHT.putAll(from.enabledRoleNamesHT);
  }

  // ---- the session's ACL evaluation results

  synchronized AclResults fetchCachedResult(long aclId)
  {
    return aclResults.get(aclId);
  }

  /** Keeps at most the manager's private cache maximum of results, dropping the oldest. */
  void cacheACLEvalRes(long aclId, AclResults results)
  {
    int max = maxCachedResults();
    synchronized (this) {
      aclResults.remove(aclId);
      aclResults.put(aclId, results);
      trimResults(max);
    }
  }

  /** Takes the results of another info; null takes nothing. */
  void copyCachedACLResults(SessionInfo from)
  {
    if (from == null || from == this)
      return;
    Map<Long, AclResults> copy;
    synchronized (from) {
      copy = new LinkedHashMap<Long, AclResults>(from.aclResults);
    }
    int max = maxCachedResults();
    synchronized (this) {
      aclResults.putAll(copy);
      trimResults(max);
    }
  }

  synchronized void clearAclResults()
  {
    aclResults.clear();
  }

  private void trimResults(int max)
  {
    Iterator<Long> it = aclResults.keySet().iterator();
    while (aclResults.size() > max) {
      it.next();
      it.remove();
    }
  }

  private int maxCachedResults()
  {
    SessionImpl session = parentSession;
    if (session != null) {
      try {
        return session.getSessionManager().getPrivateCacheMaxEntries();
      } catch (XSException e) {
        // no manager for the session: the default bound applies
      }
    }
    return DEFAULT_PRIVATE_CACHE_MAX_ENTRIES;
  }

  // ---- copies for the session cache

  /** A copy for the session cache: no session, its own namespaces and maps, no ACL results. */
  Object doClone() throws CloneNotSupportedException
  {
    SessionInfo copy = (SessionInfo)super.clone();
    copy.parentSession = null;
    copy.enabledRolesHT = new ConcurrentHashMap<Long, Role>(enabledRolesHT);
    copy.enabledRoleNamesHT = new ConcurrentHashMap<String, Role>(enabledRoleNamesHT);
    copy.aclResults = new LinkedHashMap<Long, AclResults>();
    copy.copyNamespacesFrom(this);
    copy.recomputeSize();
    return copy;
  }

  /**
   * Merges a detaching session's state into this cache entry: cookie, user and the settings the
   * database reported, and, when nsChanged, its namespaces (as copies). Returns the new size when
   * the namespaces were taken, else -1 (the size is unchanged). The role lists and version are
   * kept: they change only with the attach that sends roles.
   */
  long mergeSession(SessionInfo from, boolean nsChanged)
  {
    if (from == this)
      return -1;
    sessionCookie = from.sessionCookie;
    sessionUser = from.sessionUser;
    trusted = from.trusted;
    detachTimestamp = from.detachTimestamp;
    proxyID = from.proxyID;
    creatorID = from.creatorID;
    updatorID = from.updatorID;
    createTime = from.createTime;
    lastAuthTime = from.lastAuthTime;
    accessTime = from.accessTime;
    inactivityTimeout = from.inactivityTimeout;
    authenticationTimeout = from.authenticationTimeout;
    if (!nsChanged)
      return -1;
    copyNamespacesFrom(from);
    recomputeSize();
    return objectSize;
  }

  /** Wipes what belongs to one attach: the namespaces and the ACL results. */
  void clear()
  {
    clearNS();
    clearAclResults();
  }

  private void recomputeSize()
  {
    long size = BASE_SIZE + 64L * enabledRolesHT.size();
    for (SessionNamespaceImpl ns : namespaces.values())
      size += ns.getObjectSize();
    objectSize = size;
  }

  /** The size counted by the session cache; it changes only through doClone and mergeSession. */
  public long getObjectSize()
  {
    return objectSize;
  }

  public boolean isInitialized()
  {
    return true;
  }

  /** An evicted entry only costs the next attach a full namespace transfer. */
  public boolean canBeAgedOut()
  {
    return true;
  }

  public void cleanDependency()
  {
  }

  // ---- what the database reported

  void setAttachTimestamp(long attachTimestamp)
  {
    this.attachTimestamp = attachTimestamp;
  }

  Timestamp getDetachTimestamp()
  {
    return detachTimestamp;
  }

  void setDetachTimestamp(Timestamp detachTimestamp)
  {
    this.detachTimestamp = detachTimestamp;
  }

  void setProxyID(char[] proxyID)
  {
    this.proxyID = proxyID;
  }

  void setCreatorID(String creatorID)
  {
    this.creatorID = creatorID;
  }

  void setUpdatorID(String updatorID)
  {
    this.updatorID = updatorID;
  }

  void setCreateTime(Calendar createTime)
  {
    this.createTime = createTime;
  }

  void setLastAuthTime(Calendar lastAuthTime)
  {
    this.lastAuthTime = lastAuthTime;
  }

  void setAccessTime(Calendar accessTime)
  {
    this.accessTime = accessTime;
  }

  /** Minutes. */
  int getInactivityTimeout()
  {
    return inactivityTimeout;
  }

  void setInactivityTimeout(int inactivityTimeout)
  {
    this.inactivityTimeout = inactivityTimeout;
  }

  void setAuthenticationTimeout(int authenticationTimeout)
  {
    this.authenticationTimeout = authenticationTimeout;
  }

  void setSessionACL(char[] sessionACL)
  {
    this.sessionACL = sessionACL;
  }
}
