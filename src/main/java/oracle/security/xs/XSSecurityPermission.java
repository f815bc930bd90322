package oracle.security.xs;

import java.security.BasicPermission;

/**
 * Permission to call a management operation (initSecurityManager, clearCache, …) while a
 * security manager is installed.
 */
public final class XSSecurityPermission extends BasicPermission {

  private static final long serialVersionUID = 1L;

  public XSSecurityPermission(String name) {
    super(name);
  }
}
