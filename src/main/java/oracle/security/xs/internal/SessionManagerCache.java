package oracle.security.xs.internal;

import java.util.concurrent.ConcurrentHashMap;

import oracle.security.xs.XSException;

/**
 * The session managers of this process, keyed by the id of their dispatcher session. A manager is
 * registered under every dispatcher id it has had, so sessions that still carry an older id find
 * it too.
 */
final class SessionManagerCache
{
  private static final ConcurrentHashMap<String, XSSessionManagerImpl> managers =
    new ConcurrentHashMap<String, XSSessionManagerImpl>();

  private SessionManagerCache()
  {
  }

  static void put(String dispatcherId, XSSessionManagerImpl manager)
  {
    if (dispatcherId != null && manager != null)
      managers.put(dispatcherId, manager);
  }

  /**
   * Throws when no manager is registered under the id (or the id is null).
   */
  static XSSessionManagerImpl get(String dispatcherId) throws XSException
  {
    XSSessionManagerImpl manager = dispatcherId == null ? null : managers.get(dispatcherId);
    if (manager == null)
      throw new XSException("Session Manager cannot be null: no session manager for dispatcher session "
                            + dispatcherId);
    return manager;
  }
}
