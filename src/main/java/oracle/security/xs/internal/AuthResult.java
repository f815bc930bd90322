package oracle.security.xs.internal;

import oracle.security.xs.Role;

/**
 * What decided (or would have decided) one privilege in an ACL check: the ACE's grant and invert
 * flags, whether its principal is in the session, whether that principal is a dynamic role, and
 * the principal as a role. It is initial until the first setAuthResult.
 */
public class AuthResult
{
  public static final int STATUS_GRANTED = 0;
  public static final int STATUS_DENIED = 1;
  /** No ACE decided; the details, if any, are of an ACE that names the privilege but does not apply. */
  public static final int STATUS_UNDECIDED = 2;

  private boolean initial = true;
  private boolean invert;
  private boolean grant;
  private boolean principalInSession;
  private boolean roleDynamic;
  private boolean principalEnabled;
  private Role role;
  private int status = STATUS_UNDECIDED;

  public AuthResult()
  {
  }

  /**
   * Records an ACE. Its status is granted or denied when the ACE applies to the session (its
   * principal is in the session, or is not for an inverted ACE), else undecided.
   */
  public void setAuthResult(boolean invert, boolean grant, boolean principalInSession,
                            boolean isRoleDynamic, boolean principalEnabled, Role role)
  {
    this.initial = false;
    this.invert = invert;
    this.grant = grant;
    this.principalInSession = principalInSession;
    this.roleDynamic = isRoleDynamic;
    this.principalEnabled = principalEnabled;
    this.role = role;
    if (invert == principalInSession)
      this.status = STATUS_UNDECIDED;
    else
      this.status = grant ? STATUS_GRANTED : STATUS_DENIED;
  }

  public boolean isInitial()
  {
    return initial;
  }

  public void copy(AuthResult from)
  {
    this.initial = from.initial;
    this.invert = from.invert;
    this.grant = from.grant;
    this.principalInSession = from.principalInSession;
    this.roleDynamic = from.roleDynamic;
    this.principalEnabled = from.principalEnabled;
    this.role = from.role;
    this.status = from.status;
  }

  public void setStatus(int status)
  {
    this.status = status;
  }

  public int getStatus()
  {
    return status;
  }

  public boolean isInvert()
  {
    return invert;
  }

  public boolean isGrant()
  {
    return grant;
  }

  public boolean isPrincipalInSession()
  {
    return principalInSession;
  }

  public boolean isRoleDynamic()
  {
    return roleDynamic;
  }

  public boolean isPrincipalEnabled()
  {
    return principalEnabled;
  }

  /** The ACE's principal; its name is set only for a dynamic role. */
  public Role getRole()
  {
    return role;
  }
}
