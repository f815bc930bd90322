/*
 * Stand-in for the database driver's type of this name: only the members this project calls,
 * written from those callers. It carries a request's MAC, nonce and mid-tier id.
 */
package oracle.jdbc.internal;

public class XSSecureId {
  private byte[] mac;
  private long nonce;
  private byte[] midtierId;

  public static XSSecureId constructXSecureId() {
    return new XSSecureId();
  }

  public void setMac(byte[] mac) { this.mac = mac; }
  public byte[] getMac() { return mac; }
  public void setNonce(long nonce) { this.nonce = nonce; }
  public long getNonce() { return nonce; }
  public void setMidtierId(byte[] midtierId) { this.midtierId = midtierId; }
  public byte[] getMidtierId() { return midtierId; }
}
