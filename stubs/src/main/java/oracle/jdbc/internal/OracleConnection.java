/*
 * Stand-in for the database driver's type of this name: only the members this project calls,
 * written from those callers. The database stand-in (package xsdb) implements it.
 */
package oracle.jdbc.internal;

import java.sql.SQLException;
import java.util.Properties;

import oracle.sql.TIMESTAMPTZ;

public interface OracleConnection extends oracle.jdbc.OracleConnection {

  enum XSSessionOperationCode {
    SESSION_CREATE;
    public int getCode() { return ordinal() + 1; }
  }

  enum XSSessionModeFlag {
    SECURE, TRUSTED;
    public int getCode() { return ordinal() + 1; }
  }

  /** Namespace and attribute operations on an attached session. */
  enum XSOperationCode {
    NAMESPACE_CREATE, NAMESPACE_DELETE, NAMESPACE_GET,
    ATTRIBUTE_CREATE, ATTRIBUTE_SET, ATTRIBUTE_RESET, ATTRIBUTE_DELETE;
    public int getCode() { return ordinal() + 1; }
  }

  /** Changes to a session's own settings. */
  enum XSSessionSetOperationCode {
    SET_COOKIE, SET_INACTIVITY_TIMEOUT;
    public int getCode() { return ordinal() + 1; }
  }

  /** Holds AUTH_SC_INSTANCE_ID and AUTH_SC_INSTANCE_START_TIME. */
  Properties getServerSessionInfo() throws SQLException;

  String getUserName() throws SQLException;

  /** Derives the signing key from the hash agreed on in the key exchange. */
  byte[] getDerivedKeyInternal(byte[] hash, int mode) throws SQLException;

  /** Creates a session and returns its 16-byte id. */
  byte[] doXSSessionCreateOp(XSSessionOperationCode opcode, XSSecureId secureId, byte[] cookie,
                             XSPrincipal user, String tenant, XSNamespace[] namespaces,
                             XSSessionModeFlag mode, XSKeyval keyval) throws SQLException;

  void doXSSessionAttachOp(int opcode, byte[] sessionId, XSSecureId secureId, byte[] cookie,
                           XSPrincipal user, String[] disabledRoles, String[] enabledRoles,
                           String[] externalRoles, XSNamespace[] namespaces,
                           XSNamespace[] cachedNamespaces, XSNamespace[] deleteNamespaces,
                           TIMESTAMPTZ midTierTimestamp, TIMESTAMPTZ authTimestamp,
                           int roleVersion, long flags, XSKeyval keyval, int[] errors)
    throws SQLException;

  void doXSSessionDetachOp(int opcode, byte[] sessionId, XSSecureId secureId, boolean changed)
    throws SQLException;

  void doXSSessionDestroyOp(byte[] sessionId, XSSecureId secureId, byte[] cookie)
    throws SQLException;

  void doXSNamespaceOp(XSOperationCode opcode, byte[] sessionId, XSNamespace[] namespaces,
                       XSSecureId secureId) throws SQLException;

  void doXSSessionChangeOp(XSSessionSetOperationCode opcode, byte[] sessionId,
                           XSSecureId secureId, byte[] cookie, Integer timeout)
    throws SQLException;

  void addXSEventListener(XSEventListener listener) throws SQLException;

  void removeXSEventListener(XSEventListener listener) throws SQLException;

  void removeAllXSEventListener() throws SQLException;
}
