package oracle.security.xs;

import java.sql.SQLException;
import java.util.Collection;

/**
 * An application session held by the database, as the mid-tier sees it. Its state is what the
 * database reported on the last attach or operation.
 */
public interface Session {

  /** The session id, 32 hex characters; null before the database gave one. */
  String getId();

  boolean isAttached();

  String getCookie();

  User getCurrentUser();

  /** The names of the session's roles: granted roles and enabled dynamic roles. */
  Collection<String> getEnabledRoles();

  /** The named namespace of the session, asked of the database when not held; null if none. */
  SessionNamespace getNamespace(String name) throws SQLException, XSException;
}
