/*
 * A checked XSException subtype whose single constructor takes just a message.
 */
package oracle.security.xs;

public class InvalidXSNamespaceException extends XSException {

  private static final long serialVersionUID = 1L;

  public InvalidXSNamespaceException(String message) {
    super(message);
  }
}
