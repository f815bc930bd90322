/*
 * Stand-in for the database driver's type of this name: only the members this project calls,
 * written from those callers. What the database tells the listeners of a connection after a
 * session operation.
 */
package oracle.jdbc.internal;

import java.util.EventObject;

public class XSEvent extends EventObject {
  private long sessionFlags;
  private XSSessionNamespace[] sessionNamespaces = new XSSessionNamespace[0];
  private long cacheFlags;
  private int roleVersion;
  private XSPrincipal[] sessionRoles = new XSPrincipal[0];
  private XSNamespace[] namespaces = new XSNamespace[0];
  private XSNamespace[] invalidNamespaces = new XSNamespace[0];

  public XSEvent(Object source) {
    super(source);
  }

  public void setSessionFlags(long flags) { this.sessionFlags = flags; }
  public long getSessionFlags() { return sessionFlags; }
  public void setSessionNamespaces(XSSessionNamespace[] ns) { this.sessionNamespaces = ns; }
  public XSSessionNamespace[] getSessionNamespaces() { return sessionNamespaces; }
  public void setCacheFlags(long flags) { this.cacheFlags = flags; }
  public long getCacheFlags() { return cacheFlags; }
  public void setRoleVersion(int version) { this.roleVersion = version; }
  public int getRoleVersion() { return roleVersion; }
  public void setSessionRoles(XSPrincipal[] roles) { this.sessionRoles = roles; }
  public XSPrincipal[] getSessionRoles() { return sessionRoles; }
  public void setNamespaces(XSNamespace[] namespaces) { this.namespaces = namespaces; }
  public XSNamespace[] getNamespaces() { return namespaces; }
  public void setInvalidNamespaces(XSNamespace[] ns) { this.invalidNamespaces = ns; }
  public XSNamespace[] getInvalidNamespaces() { return invalidNamespaces; }
}
