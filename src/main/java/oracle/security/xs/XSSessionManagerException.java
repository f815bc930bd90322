/*
 * A checked XSException subtype whose message is used as given, without a lookup in the XSMsg
 * bundle.
 */
package oracle.security.xs;

public class XSSessionManagerException extends XSException {

  private static final long serialVersionUID = 1L;

  public XSSessionManagerException(String message) {
    super(message);
  }
}
