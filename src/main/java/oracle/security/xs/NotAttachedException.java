/*
 * An XSException subclass, constructed from a message text alone.
 */
package oracle.security.xs;

public class NotAttachedException extends XSException {

  private static final long serialVersionUID = 1L;

  public NotAttachedException(String message) {
    super(message);
  }
}
