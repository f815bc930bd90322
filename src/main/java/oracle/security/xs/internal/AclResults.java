package oracle.security.xs.internal;

import java.util.LinkedHashSet;
import java.util.Set;

import oracle.security.xs.entity.Acl;

/* Use this class to store the results of the ACL evaluation
 * Characteristics
 * 1. caches grantlist and deniedlist
 * 2. interface
 *    a. given a ACE, maintain the granted and denied list
 */
public final class AclResults {
  /**
   * Grant and deny sets are kept disjoint by the add methods: an ID already in one set is refused
   * by the other, so the first list to receive it keeps it.
   */
  public static final short NON_CONSTRAINING_ACL = 0;

  public static final short CONSTRAINING_ACL = 1;

  private Set<Long> m_grantTS = new LinkedHashSet<Long>();

  private Set<Long> m_denyTS = new LinkedHashSet<Long>();

  /*
   * Time until which the evaluation result is valid, based on the start and
   * end dates of the Aces.
   */
  private long m_expiretime = 0;

  /*
   * Stores the ACL associated with these results.
   */
  private Acl m_acl = null;

  AclResults(Acl acl){
    m_acl = acl;
  }
  
  /**
   * Checks the validity of the ACL based on the expiry time in the ACL results.
   * Also, Checks the validity of the ACL itself. TRUE if valid false
   * otherwise.
   */
  boolean checkValidity(long nowInMs) {
    // An expiry of 0 means the result is always treated as stale.
    if (m_acl.isValid() && nowInMs < m_expiretime)
      return true;
    return false;
  }

  long getExpireTime() {
    return m_expiretime;
  }

  /**
   * Returns the granted privileges from the ACL.
   */
  public Set<Long> getGrantTS() {
    // Returns the live set. The evaluator modifies it directly, which bypasses the checks in
    // addToGrantList.
    return m_grantTS;
  }

  /**
   * Returns the Denied privileges from the ACL.
   */
  Set<Long> getDenyTS() {
    return m_denyTS;
  }

  /**
   * Checks if the privilege ID is in the grant list.
   */
  public boolean isInGrantList(long value) {
    return m_grantTS.contains(value);
  }

  /**
   * Checks if the privilege ID is in the deny list.
   */
  public boolean isInDenyList(long value) {
    return m_denyTS.contains(value);
  }

  public boolean addToGrantList(long value) {
    if (!isInDenyList(value)) {
      m_grantTS.add(value);
      return true;
    }
    return false;
  }

  public boolean addToDenyList(long value) {
    if (!isInGrantList(value)) {
      m_denyTS.add(value);
      return true;
    }
    return false;
  }

  public void setExpiretime(long expiretime) {
    m_expiretime = expiretime;
  }

  public Acl getAcl()
  {
    return m_acl;
  }

}
