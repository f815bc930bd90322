package oracle.security.xs.internal;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.security.xs.Role;
import oracle.security.xs.Session;
import oracle.security.xs.XSException;
import oracle.security.xs.XSPrincipalException;
import oracle.security.xs.XSSessionManagerException;
import oracle.security.xs.cache.XSLock;
import oracle.security.xs.entity.Ace;
import oracle.security.xs.entity.Acl;
import oracle.security.xs.entity.Principal;
import oracle.security.xs.entity.Privilege;
import oracle.security.xs.entity.SecurityClass;

/**
 * Evaluates the given ACL. Caches the results in the SessionInfo cache.
 */
public class AclEvaluator
{
 
  private static final Lock readLock = XSLock.getReadLock();

  static Logger logger = Logger.getLogger("oracle.security.xs.AclEvaluator");

  // Result codes of an ACL check
  private static final int ACL_GRANTED = 1;
  private static final int ACL_DENIED = 2;
  private static final int ACL_UNDECIDED = 3;

  /*
   * Uses the cached evaluation result of the ACL if it is still valid,
   * otherwise evaluates the ACL again. Repeats until the ACL is valid or
   * missing, then caches the result in the session.
   */
  public static AclResults evaluateACL(SessionImpl session, long ACL_id) throws XSException,
      XSSessionManagerException, SQLException
  {
    // An ACL id of 0 is never evaluated. Callers receive null and must handle it.
    if (ACL_id == 0)
      return null;

    AclResults results = null;
    boolean isDone = false;
    int i = 0;
    // There is no retry bound. The loop ends only once the ACL read back is valid or missing, and
    // every other status sends it round again.
    while (!isDone) {
      results = session.getSessionInfo().fetchCachedResult(ACL_id);
      long now =  System.currentTimeMillis();
      // A cached result is reused only while its ACL is still valid and now is strictly before its
      // expiry time.
      if (results == null || !results.checkValidity(now)) {
        results = doAclEvaluation(session, ACL_id, now, true);
      }
      // The ACL status below is read only after checkUpdate returns.
      session.getSessionManager().getCacheManager().checkUpdate();

      if (results.getAcl().isValid() || results.getAcl().isMissing()) {
        // Only results whose ACL is valid or missing are stored in the session.
        session.getSessionInfo().cacheACLEvalRes(ACL_id, results);
        isDone = true;
      } else {
        if (logger.isLoggable(Level.FINEST)) {
          // The counter i only advances when FINEST logging is enabled.
          logger.log(Level.FINEST, " Thread-" + Thread.currentThread().getId() + " looping at evaluatAcl, i="
              + i++ + " acl status=" + results.getAcl().getStatus() + " acl id=" + results.getAcl().getId());
        }
      }
    }
    return results;
  }

  /**
   * Builds the grant and deny sets from the ACEs that apply to the session, then merges in the
   * parent ACL's sets. The expiry starts at now plus the idle time and is moved earlier to the
   * start date of any ACE not yet effective. A missing ACL raises INVALID_ACL instead of returning
   * null.
   */
  public static AclResults doAclEvaluation(SessionImpl session, long ACL_id, long nowInMs, boolean doRecursiveUpdate) throws XSException,
      XSSessionManagerException, SQLException
  {
    if (ACL_id == 0)
      return null;
    Timestamp now = new Timestamp(nowInMs);
    // The top-level call passes doRecursiveUpdate=true, so fetchACL gets false. Parent evaluations
    // pass false, so fetchACL gets true.
    Acl acl = session.getSessionManager().getCacheManager().fetchACL(ACL_id, !doRecursiveUpdate);
    if(acl == null){
      throw new XSException("INVALID_ACL",  new Object[]{ACL_id});
    }

    AclResults results = new AclResults(acl);

    XSSessionManagerImpl mgr = SessionManagerCache.get(session.getDispatcherSid());
    // The idle time is taken as minutes. For example, 30 gives 30*60*1000 = 1,800,000 ms after
    // now.
    results.setExpiretime(now.getTime() + mgr.getCacheMaxIdleTime() * 60 * 1000);

    for (Ace ace : acl.getAces()) { // for ACEs
      // this will cause principal info to be cached.
      if(!isPrincipalExistingInCache(session, ace)){
        continue;
      }
      boolean principalInSession = session.isPrincipalInSession(ace.getPrincipal());

      if (!ace.isEffective(now)) {
        // An ACE that is not effective and has no start date or started before now has already
        // ended, so it neither applies nor affects the expiry.
        if (ace.getStartDate() == null || ace.getStartDate().getTime() < nowInMs) {
          // Ace is effective before now, but turned uneffectie after the ACL
          // was cached;
          continue;
        } else {
          // Example: the expiry is 1,800,000 ms ahead and an ACE starts in 600,000 ms. The result
          // then expires after 600,000 ms, so it is recomputed once that ACE becomes effective.
          if (results.getExpireTime() > ace.getStartDate().getTime())
            results.setExpiretime(ace.getStartDate().getTime());
          // Until then the ACE does not apply.
          continue;
        }
      } else {
        if (ace.getEndDate() != null && results.getExpireTime() > ace.getEndDate().getTime())
          results.setExpiretime(ace.getEndDate().getTime());
      }

      // Either (!ace.isInvert && principalInSession)
      // or (ace.isInvert && !principalInSession)
      if ((!ace.isInvert() && principalInSession) || (ace.isInvert() && !principalInSession)) {
        for (Privilege p : ace.getPrivileges()) { // for every privilege in the ACE
          // One privilege maps to a list of IDs through the security class. Null means the class
          // is missing or has no mapping, and the privilege is skipped.
          List<Long> privs = getPrivileges(acl, p.getId());
          if (privs == null)
            continue;

          for (Long privId : privs) {
            if (ace.isGrant()) {
              // Each add refuses an ID already in the other set. So the first applying ACE in list
              // order that names a privilege decides it, and a later ACE of the opposite kind has
              // no effect.
              results.addToGrantList(privId);
            } else {
              results.addToDenyList(privId);
            }
          } // end for: for the priv in the priv set
        } // end for: for privs in the ACE
      } // end if: valid ACE
    } // end for: For every ACE

    // to handle the parent constraint
    long parent_id = acl.getParentId();
    // Grant and deny sets stay disjoint through both merge modes. This holds because each side's
    // own sets are disjoint before merging.
    if (parent_id != 0) {
      // evaluate the parent ACL recursively
      AclResults parentResults = doAclEvaluation(session, parent_id, nowInMs, false);

      if (acl.isParentConstraint()) {
        // granted privileges are the intersection of the grants on this acl and on its parent
        results.getGrantTS().retainAll(parentResults.getGrantTS());
        results.getDenyTS().addAll(parentResults.getDenyTS());
      } else if(acl.isParentExtended()) {
        // granted privileges are the union of the grants on this acl and on its parent;
        // a deny on this acl overrides a parent grant and vice versa
        parentResults.getGrantTS().removeAll(results.getDenyTS());
        parentResults.getDenyTS().removeAll(results.getGrantTS());
        results.getGrantTS().addAll(parentResults.getGrantTS());
        results.getDenyTS().addAll(parentResults.getDenyTS());
      }
    }

    return results;
  }

  /**
   * Get the privilege IDs that the given privilege stands for in the ACL's security class.
   */
  private static List<Long> getPrivileges(Acl acl, long priv)
  {
    List<Long> grantIds = null;
    SecurityClass sc =  acl.getSecurityClass();
    if (sc != null) {
        grantIds = sc.getPrivileges(priv);
    }

    return grantIds;
  }

  /**
   * Returns ACL_GRANTED, ACL_DENIED or ACL_UNDECIDED for one privilege and fills result with the
   * deciding ACE's details. An id of 0 gives ACL_UNDECIDED and leaves result untouched.
   */
  public static int checkAclResult(SessionImpl session, long ACL_id, long privId, AuthResult result)
      throws XSException, XSSessionManagerException, SQLException, XSPrincipalException
  {
    int AceEvalResult = ACL_UNDECIDED;
    if (ACL_id == 0)
      return AceEvalResult;
    
    boolean rc = false;
    
    while (!rc) {
      Acl acl  = session.getSessionManager().getCacheManager().fetchACL(ACL_id, false);
      if(acl == null){
        throw new XSException("INVALID_ACL",  new Object[]{ACL_id});
      }
      AceEvalResult = doAclResultCheck(session, acl, privId, result);
      session.getSessionManager().getCacheManager().checkUpdate();
      if (acl.isValid() || acl.isMissing())
        rc = true;
    }
    return AceEvalResult;
  }

  public static int doAclResultCheck(SessionImpl session, Acl acl, long privId, AuthResult result)
      throws XSException, XSSessionManagerException, SQLException, XSPrincipalException
  {
    int AceEvalResult = ACL_UNDECIDED;
    AuthResult localAuthResult = new AuthResult();

    for (Ace ace : acl.getAces()) { // for ACEs
      // The first applying ACE that names privId decides. Later ACEs cannot override it.
      if (AceEvalResult != ACL_UNDECIDED)
        break;
      // this will cause principal info to be cached.
      if(!isPrincipalExistingInCache(session, ace)){
        continue;
      }
      long pid = ace.getPrincipal();
      boolean principalInSession = session.isPrincipalInSession(pid);

      // ACEs outside their effective window are skipped. No expiry is tracked because nothing here
      // is cached.
      if (!ace.isEffective(new Timestamp(System.currentTimeMillis())))
        continue;

      for(Privilege priv: ace.getPrivileges()){
        List<Long> privs = getPrivileges(acl,  priv.getId());
        if (privs == null || !privs.contains(privId))
          continue;

        // If this ACE applies to the session
        // Either (!ace.isInvert && principalInSession)
        // or (ace.isInvert && !principalInSession)
        if ((!ace.isInvert() && principalInSession) || (ace.isInvert() && !principalInSession)) {
          if (ace.isGrant()) {
            AceEvalResult = ACL_GRANTED;
            localAuthResult.setAuthResult(ace.isInvert(), true, principalInSession, session
                .getSessionManager().getCacheManager().isRoleDynamic(pid), principalInSession,
                new Role(session.getSessionManager().getCacheManager().getDynamicRole(pid), pid));
          } else { // Acl ace is Deny, return denied
            AceEvalResult = ACL_DENIED;
            localAuthResult.setAuthResult(ace.isInvert(), false, principalInSession, session
                .getSessionManager().getCacheManager().isRoleDynamic(pid), principalInSession,
                new Role(session.getSessionManager().getCacheManager().getDynamicRole(pid), pid));
          }
        } else {
          // the ACE does not apply to the session; record it if the local result is still initial
          if (localAuthResult.isInitial()) {
            // Keeps the details of the first ACE that names privId but does not apply to the
            // session, so an undecided result still carries them.
            localAuthResult.setAuthResult(ace.isInvert(), ace.isGrant(), principalInSession, session
                .getSessionManager().getCacheManager().isRoleDynamic(pid), principalInSession,
                new Role(session.getSessionManager().getCacheManager().getDynamicRole(pid), pid));
          }
        }
        // Only the first privilege of this ACE that maps to privId is examined. The outer loop
        // stops only if a decision was reached.
        break;
      }
    } // end for: For every ACE

    long parent_id = acl.getParentId();
    if (parent_id == 0) {
      result.copy(localAuthResult);
    } else {
      AuthResult parentResult = new AuthResult();
      // The parent is checked for the same privilege, retrying until the parent ACL is valid or
      // missing.
      int parentResultCode = checkAclResult(session, parent_id, privId, parentResult);

      if (acl.isParentConstraint()) {
        // Precedence is a local deny, then a parent deny, then whichever side is undecided but
        // recorded an ACE. Otherwise access is granted only when both sides grant. Example: a
        // local grant with a parent that is undecided but recorded an ACE gives undecided.
        if (AceEvalResult == ACL_DENIED) {
          // deny overwrites
          result.copy(localAuthResult);
        } else if (parentResultCode == ACL_DENIED) {
          // deny on the parent overwrites
          result.copy(parentResult);
          AceEvalResult = parentResultCode;

        } else if (AceEvalResult == ACL_UNDECIDED
            && !localAuthResult.isInitial()) {
          result.copy(localAuthResult);

        } else if (parentResultCode == ACL_UNDECIDED
            && !parentResult.isInitial()) {
          result.copy(parentResult);
          AceEvalResult = parentResultCode;

        } else if (AceEvalResult == ACL_GRANTED && parentResultCode == ACL_GRANTED) {
          // only set the status, don't copy
          AceEvalResult = ACL_GRANTED;
          // result is not copied here, so fields other than the status keep their previous values.
          result.setStatus(AuthResult.STATUS_GRANTED);
        } else {
          // a side that names no ACE for privId leaves it undecided
          AceEvalResult = ACL_UNDECIDED;
        }
      } else if (acl.isParentExtended()) {
        // Unlike the constraint mode, a local grant here overrides a parent deny. A parent deny
        // counts only when this ACL decided nothing.
        if (AceEvalResult == ACL_DENIED) {
          // deny overwrites
          result.copy(localAuthResult);
        } else if (AceEvalResult == ACL_UNDECIDED
            && parentResultCode == ACL_DENIED) {
          // deny on the parent applies when this acl decided nothing
          result.copy(parentResult);
          AceEvalResult = parentResultCode;
          return AceEvalResult;
        } else if (AceEvalResult == ACL_UNDECIDED
            && parentResultCode == ACL_UNDECIDED) {

          // undecided on both parent and sub ACL, return the one not at initial state
          if (!localAuthResult.isInitial()) {
            result.copy(localAuthResult);
          } else {
            if (!parentResult.isInitial()) {
              result.copy(parentResult);
            }
          }
          AceEvalResult = parentResultCode;
        } else {
          // only set the status, don't copy
          AceEvalResult = ACL_GRANTED;
          result.setStatus(AuthResult.STATUS_GRANTED);
        }
      }
    }
    return AceEvalResult;
  }

  /**
   * Only the principal cache is consulted. A principal that is absent or not marked existing makes
   * the caller skip its ACE.
   */
  private static boolean isPrincipalExistingInCache(SessionImpl sess, Ace ace) throws XSException{
    long pid = ace.getPrincipal();
    Principal principal = sess.getSessionManager().getCacheManager().getPrincipalCache().get(pid);
    if(principal != null && principal.isExisting()){
        return true;
      }
    return false;
  }
  
  /**
   * Looks up the ID of the named privilege in the ACL and its parents.
   */
  public static long getPrivilegeId(Session session, long aclId, String name)
      throws XSException, SQLException
  {
    // If fetchACL returns null, the overload below yields 0.
    return getPrivilegeId(
        ((SessionImpl)session).getSessionManager().getCacheManager()
            .fetchACL(aclId, false), name);
  }

  /**
   * Walks up the parent chain until a security class gives a nonzero ID. A result of 0 means the
   * name was found nowhere, including when there is no ACL.
   */
  private static long getPrivilegeId(Acl acl, String name) throws XSException
  {
    long id = 0L;
    
    if (acl == null) {
      return id;        
    }
    
    SecurityClass sc = acl.getSecurityClass();
    if (sc != null) {
      id = sc.getPrivilegeID(name);
    }
    
    if (id != 0)
      return id;

    return getPrivilegeId(acl.getParent(), name);
  }

}
