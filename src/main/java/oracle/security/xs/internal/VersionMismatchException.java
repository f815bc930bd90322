package oracle.security.xs.internal;

import java.sql.SQLException;

import oracle.security.xs.XSException;

/**
 * The database refused an attach that said the roles are unchanged, because the role version sent
 * is not the session's (error 46219). The manager then attaches again with the full role lists.
 */
public class VersionMismatchException extends XSException
{
  private static final long serialVersionUID = 1L;

  public VersionMismatchException(SQLException cause)
  {
    super(cause);
  }
}
