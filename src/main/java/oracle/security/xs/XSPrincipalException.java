/*
 * Thrown by the User and Role constructors when given no identifying value.
 */
package oracle.security.xs;

public class XSPrincipalException extends XSException {

  private static final long serialVersionUID = 1L;

  public XSPrincipalException(String message) {
    super(message);
  }
}
