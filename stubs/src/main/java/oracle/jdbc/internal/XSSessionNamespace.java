/*
 * Stand-in for the database driver's type of this name: only the members this project calls,
 * written from those callers. The session's own settings as the database reports them.
 */
package oracle.jdbc.internal;

import oracle.sql.TIMESTAMPTZ;

public class XSSessionNamespace {
  private byte[] sessionId;
  private byte[] cookie;
  private XSPrincipal principal;
  private byte[] proxyId;
  private String createdBy;
  private String updatedBy;
  private TIMESTAMPTZ createTimestamp;
  private TIMESTAMPTZ authTimestamp;
  private TIMESTAMPTZ accessTimestamp;
  private int timeout;

  public void setSessionId(byte[] sessionId) { this.sessionId = sessionId; }
  public byte[] getSessionId() { return sessionId; }
  public void setCookie(byte[] cookie) { this.cookie = cookie; }
  public byte[] getCookie() { return cookie; }
  public void setPrincipal(XSPrincipal principal) { this.principal = principal; }
  public XSPrincipal getPrincipal() { return principal; }
  public void setProxyId(byte[] proxyId) { this.proxyId = proxyId; }
  public byte[] getProxyId() { return proxyId; }
  public void setCreatedBy(String createdBy) { this.createdBy = createdBy; }
  public String getCreatedBy() { return createdBy; }
  public void setUpdatedBy(String updatedBy) { this.updatedBy = updatedBy; }
  public String getUpdatedBy() { return updatedBy; }
  public void setCreateTimestamp(TIMESTAMPTZ t) { this.createTimestamp = t; }
  public TIMESTAMPTZ getCreateTimestamp() { return createTimestamp; }
  public void setAuthTimestamp(TIMESTAMPTZ t) { this.authTimestamp = t; }
  public TIMESTAMPTZ getAuthTimestamp() { return authTimestamp; }
  public void setAccessTimestamp(TIMESTAMPTZ t) { this.accessTimestamp = t; }
  public TIMESTAMPTZ getAccessTimestamp() { return accessTimestamp; }
  public void setTimeout(int timeout) { this.timeout = timeout; }
  public int getTimeout() { return timeout; }
}
