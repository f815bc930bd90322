/*
 * A plain stand-in for the database server with its session service, on an embedded H2 database
 * (MODE=Oracle). H2 runs the library's SQL; this package adds only what H2 lacks: the session
 * service, the key exchange and a few SQL functions.
 *
 * XSDatabase is the entry point: a DataSource whose connections are
 * oracle.jdbc.internal.OracleConnection proxies over H2 connections.
 */
package xsdb;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.internal.OracleConnection;
import oracle.jdbc.internal.XSEvent;
import oracle.jdbc.internal.XSEventListener;

/**
 * The database: {@code new XSDatabase("jdbc:h2:mem:demo", "APPSERVER")}. The first XSDatabase on
 * an H2 database creates the schema ({@code schema.sql} beside this class); the database stays
 * open while an XSDatabase on it is open ({@link #close()} ends that).
 */
public class XSDatabase implements DataSource, AutoCloseable {

  /** One SessionService per H2 URL: the state shared by all connections of that database. */
  private static final Map<String, SessionService> SERVERS = new HashMap<String, SessionService>();

  private final String url;
  private final String user;
  private final SessionService service;
  private boolean closed;
  private PrintWriter logWriter;
  private int loginTimeout;

  /**
   * @param h2Url the H2 database, e.g. {@code jdbc:h2:mem:demo}; {@code MODE=Oracle} is added
   * @param user  the database user that {@link #getConnection()} logs on as
   */
  public XSDatabase(String h2Url, String user) {
    if (h2Url == null || user == null)
      throw new IllegalArgumentException("URL and user are required");
    this.url = h2Url.toUpperCase().contains(";MODE=") ? h2Url : h2Url + ";MODE=Oracle";
    this.user = user;
    try {
      synchronized (SERVERS) {
        SessionService s = SERVERS.get(url);
        if (s == null) {
          s = new SessionService(openH2());
          SERVERS.put(url, s);
        }
        s.refs++;
        this.service = s;
      }
    } catch (SQLException e) {
      throw new IllegalStateException("cannot open " + h2Url + ": " + e.getMessage(), e);
    }
  }

  /** Connects with H2's own credentials; the user name of the connection is only recorded. */
  Connection openH2() throws SQLException {
    if (url.toUpperCase().contains(";USER="))
      return DriverManager.getConnection(url);
    return DriverManager.getConnection(url, "sa", "");
  }

  /** Logs on as the user given to the constructor, with no session attached. */
  public Connection getConnection() throws SQLException {
    return connect(user, false);
  }

  /**
   * Logs on as {@code user} (the password is not checked). For a user principal of SYS.xs$prin
   * this is a direct log-on: an application session is created for that user and attached.
   */
  public Connection getConnection(String user, String password) throws SQLException {
    return connect(user == null ? this.user : user, true);
  }

  private Connection connect(String user, boolean direct) throws SQLException {
    if (closed)
      throw new SQLException("database closed", "08003");
    Conn c = new Conn(service, openH2(), user);
    if (direct) {
      try {
        service.directLogon(c);
      } catch (SQLException e) {
        c.h2.close();
        throw e;
      }
    }
    return c.proxy;
  }

  /** Ends this object's hold on the database; the last one open closes an in-memory database. */
  public void close() throws SQLException {
    synchronized (SERVERS) {
      if (closed)
        return;
      closed = true;
      if (--service.refs == 0) {
        SERVERS.remove(url);
        service.close();
      }
    }
  }

  public PrintWriter getLogWriter() { return logWriter; }
  public void setLogWriter(PrintWriter out) { logWriter = out; }
  public void setLoginTimeout(int seconds) { loginTimeout = seconds; }
  public int getLoginTimeout() { return loginTimeout; }
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
  public <T> T unwrap(Class<T> iface) throws SQLException {
    if (iface.isInstance(this))
      return iface.cast(this);
    throw new SQLException("not a wrapper for " + iface);
  }
  public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }

  // ------------------------------------------------------------------------------------------
  // SQL functions H2 lacks (aliases in schema.sql).
  // ------------------------------------------------------------------------------------------

  /** sys_extract_utc(t): the UTC wall time of t. */
  public static LocalDateTime sysExtractUtc(OffsetDateTime t) {
    return t == null ? null : t.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
  }

  /**
   * xs_sys_context(namespace, attribute) for the session attached to the calling connection
   * (kept in the H2 session variable @XS_SESSION_ID): XS$SESSION's SESSION_ID, USERNAME and
   * COOKIE; null otherwise.
   */
  public static String xsSysContext(Connection conn, String namespace, String attribute)
      throws SQLException {
    if (!"XS$SESSION".equalsIgnoreCase(namespace) || attribute == null)
      return null;
    String sid;
    try (Statement st = conn.createStatement();
         ResultSet rs = st.executeQuery("select @XS_SESSION_ID")) {
      sid = rs.next() ? rs.getString(1) : null;
    }
    if (sid == null || "SESSION_ID".equalsIgnoreCase(attribute))
      return sid;
    String column = "USERNAME".equalsIgnoreCase(attribute) ? "username"
                  : "COOKIE".equalsIgnoreCase(attribute) ? "cookie" : null;
    if (column == null)
      return null;
    try (PreparedStatement ps =
           conn.prepareStatement("select " + column + " from SYS.rxs$sessions where sid = ?")) {
      ps.setBytes(1, SessionService.fromHex(sid));
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? rs.getString(1) : null;
      }
    }
  }

  // ------------------------------------------------------------------------------------------
  // Connections.
  // ------------------------------------------------------------------------------------------

  /** Calls target's method, passing its exceptions through unwrapped. */
  static Object call(Object target, Method m, Object[] args) throws Throwable {
    try {
      return m.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  /**
   * A connection: the H2 connection, the logged-on user, the attached session and the XS event
   * listeners. Its proxy is what callers get.
   */
  static final class Conn implements InvocationHandler {
    final SessionService service;
    final Connection h2;
    final String user;
    final OracleConnection proxy;
    final List<XSEventListener> listeners = new CopyOnWriteArrayList<XSEventListener>();
    /** The attached session's id, or null. */
    volatile byte[] attached;
    /** The attached session's namespaces as of its attach or last save, for an abort. */
    SessionService.Snapshot snapshot;

    Conn(SessionService service, Connection h2, String user) {
      this.service = service;
      this.h2 = h2;
      this.user = user;
      this.proxy = (OracleConnection) Proxy.newProxyInstance(XSDatabase.class.getClassLoader(),
          new Class<?>[] { OracleConnection.class }, this);
    }

    /** Attaches the session (null: detaches), so xs_sys_context sees it on this connection. */
    void setAttached(byte[] sid) throws SQLException {
      attached = sid;
      if (sid == null)
        snapshot = null;
      try (PreparedStatement ps = h2.prepareStatement("SET @XS_SESSION_ID = ?")) {
        ps.setString(1, sid == null ? null : SessionService.toHex(sid));
        ps.execute();
      }
    }

    /** Delivers an event to this connection's listeners before the operation returns. */
    void fire(XSEvent event) {
      if (event != null)
        for (XSEventListener l : listeners)
          l.onXSEvent(event);
    }

    public Object invoke(Object p, Method m, Object[] a) throws Throwable {
      switch (m.getName()) {
        case "equals": return p == a[0];
        case "hashCode": return System.identityHashCode(p);
        case "toString": return "xsdb connection of " + user + " on " + h2;
        case "unwrap":
          return ((Class<?>) a[0]).isInstance(p) ? p : h2.unwrap((Class<?>) a[0]);
        case "isWrapperFor":
          return ((Class<?>) a[0]).isInstance(p) || h2.isWrapperFor((Class<?>) a[0]);
        case "prepareStatement":
          return wrap(call(h2, m, a), OraclePreparedStatement.class);
        case "createStatement":
          return wrap(call(h2, m, a), Statement.class);
        case "prepareCall":
          if (a.length == 1 && StoredCall.kind((String) a[0]) != null)
            return StoredCall.create(this, (String) a[0]);
          return wrap(call(h2, m, a), OracleCallableStatement.class);
        case "getServerSessionInfo": return service.serverSessionInfo();
        case "getUserName": return user;
        case "getDerivedKeyInternal": return StoredCall.deriveKey((byte[]) a[0]);
        case "setDefaultRowPrefetch": return null;
        case "addXSEventListener":
          listeners.add((XSEventListener) a[0]);
          return null;
        case "removeXSEventListener":
          if (!listeners.remove(a[0]))
            throw SessionService.err(0, "listener not registered");
          return null;
        case "removeAllXSEventListener":
          listeners.clear();
          return null;
        case "doXSSessionCreateOp":
          return service.create(this, (oracle.jdbc.internal.XSSecureId) a[1], (byte[]) a[2],
              (oracle.jdbc.internal.XSPrincipal) a[3], (oracle.jdbc.internal.XSNamespace[]) a[5],
              a[6] == OracleConnection.XSSessionModeFlag.TRUSTED);
        case "doXSSessionAttachOp":
          fire(service.attach(this, (Integer) a[0], (byte[]) a[1],
              (oracle.jdbc.internal.XSSecureId) a[2], (byte[]) a[3],
              (oracle.jdbc.internal.XSPrincipal) a[4], (String[]) a[5], (String[]) a[6],
              (oracle.jdbc.internal.XSNamespace[]) a[8], (oracle.jdbc.internal.XSNamespace[]) a[9],
              (oracle.sql.TIMESTAMPTZ) a[11], (oracle.sql.TIMESTAMPTZ) a[12], (Integer) a[13],
              (Long) a[14]));
          return null;
        case "doXSSessionDetachOp":
          service.detach(this, (Integer) a[0], (byte[]) a[1],
              (oracle.jdbc.internal.XSSecureId) a[2]);
          return null;
        case "doXSSessionDestroyOp":
          service.destroy(this, (byte[]) a[0], (oracle.jdbc.internal.XSSecureId) a[1],
              (byte[]) a[2]);
          return null;
        case "doXSNamespaceOp":
          fire(service.namespaceOp(this, (OracleConnection.XSOperationCode) a[0], (byte[]) a[1],
              (oracle.jdbc.internal.XSNamespace[]) a[2], (oracle.jdbc.internal.XSSecureId) a[3]));
          return null;
        case "doXSSessionChangeOp":
          service.change(this, (OracleConnection.XSSessionSetOperationCode) a[0], (byte[]) a[1],
              (oracle.jdbc.internal.XSSecureId) a[2], (byte[]) a[3], (Integer) a[4]);
          return null;
        default:
          return call(h2, m, a);
      }
    }

    /**
     * A pass-through proxy of a statement or result set that answers getConnection with this
     * connection and hands out its result sets as OracleResultSet.
     */
    Object wrap(final Object target, final Class<?> iface) {
      return Proxy.newProxyInstance(XSDatabase.class.getClassLoader(), new Class<?>[] { iface },
          new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] a) throws Throwable {
              String name = m.getName();
              if (name.equals("equals"))
                return p == a[0];
              if (name.equals("hashCode"))
                return System.identityHashCode(p);
              if (name.equals("getConnection") && a == null)
                return proxy;
              if (name.equals("unwrap") && ((Class<?>) a[0]).isInstance(p))
                return p;
              if (name.equals("isWrapperFor") && ((Class<?>) a[0]).isInstance(p))
                return true;
              if (name.equals("registerOutParameter") && m.getDeclaringClass() == OracleCallableStatement.class) {
                ((CallableStatement) target).registerOutParameter((Integer) a[0], (Integer) a[1]);
                return null;
              }
              Object r = call(target, m, a);
              if (r instanceof ResultSet && !(r instanceof OracleResultSet))
                return wrap(r, OracleResultSet.class);
              return r;
            }
          });
    }
  }
}
