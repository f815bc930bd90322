/*
 * A checked XSException subtype built only from a message string.
 */
package oracle.security.xs;

public class InvalidXSAttributeException extends XSException {

  private static final long serialVersionUID = 1L;

  public InvalidXSAttributeException(String message) {
    super(message);
  }
}
