package oracle.security.xs;

import java.sql.SQLException;

/** The session is unknown, has no id, or cannot be used on the given connection. */
public class InvalidSessionException extends XSException {

  private static final long serialVersionUID = 1L;

  public InvalidSessionException(String message) {
    super(message);
  }

  public InvalidSessionException(String message, Exception cause) {
    super(message, cause);
  }

  public InvalidSessionException(SQLException cause) {
    super(cause);
  }
}
