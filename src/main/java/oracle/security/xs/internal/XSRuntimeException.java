package oracle.security.xs.internal;

/**
 * An unchecked failure, for methods that declare no exceptions (for example a cache action code
 * the cache manager does not know).
 */
public class XSRuntimeException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public XSRuntimeException(String message)
  {
    super(message);
  }
}
