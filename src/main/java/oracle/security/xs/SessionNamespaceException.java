/*
 * A checked exception extending XSException, created only with a message.
 */
package oracle.security.xs;

public class SessionNamespaceException extends XSException {

  private static final long serialVersionUID = 1L;

  public SessionNamespaceException(String message) {
    super(message);
  }
}
