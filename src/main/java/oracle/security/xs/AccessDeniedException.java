package oracle.security.xs;

import java.sql.SQLException;

/** The database refused the operation to the caller. */
public class AccessDeniedException extends XSException {

  private static final long serialVersionUID = 1L;

  public AccessDeniedException(String message) {
    super(message);
  }

  public AccessDeniedException(SQLException cause) {
    super(cause);
  }
}
