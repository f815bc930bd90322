package oracle.security.xs;

import java.sql.SQLException;

/** The user named for a session is missing or unknown to the database. */
public class InvalidXSUserException extends XSException {

  private static final long serialVersionUID = 1L;

  public InvalidXSUserException(String message) {
    super(message);
  }

  public InvalidXSUserException(SQLException cause) {
    super(cause);
  }
}
