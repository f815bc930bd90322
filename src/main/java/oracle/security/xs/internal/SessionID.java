package oracle.security.xs.internal;

import oracle.security.xs.cache.CacheObject;

/**
 * A cookie-to-session entry of the generic cache, stored under "__Cookie_" and the cookie.
 */
public class SessionID implements CacheObject
{
  private final char[] sessionID;
  private String cookie;

  public SessionID(char[] sessionId)
  {
    this.sessionID = sessionId;
  }

  public void setCookie(String cookie)
  {
    this.cookie = cookie;
  }

  public char[] getSessionID()
  {
    return sessionID;
  }

  public Object getKey()
  {
    return "__Cookie_" + cookie;
  }

  public boolean isInitialized()
  {
    return true;
  }

  /** The entry is found again in the database when needed. */
  public boolean canBeAgedOut()
  {
    return true;
  }

  public void cleanDependency()
  {
  }

  public long getObjectSize()
  {
    return 48 + 2L * ((sessionID == null ? 0 : sessionID.length) + (cookie == null ? 0 : cookie.length()));
  }
}
