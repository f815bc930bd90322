package oracle.security.xs.internal;

/**
 * Names shared by the session code.
 */
public final class Constants
{
  /** The user of an anonymous session; the schema seeds a user principal of this name. */
  public static final String ANONYMOUS_USER = "ANONYMOUS";

  private Constants()
  {
  }
}
