/*
 * A plain stand-in for the database server with its session service, on an embedded H2 database.
 * This file answers the stored calls the library makes through prepareCall: the key-size call and
 * the server's half of the Diffie-Hellman key exchange, and the block that creates the dispatcher
 * session.
 */
package xsdb;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import oracle.jdbc.OracleCallableStatement;
import oracle.sql.CharacterSet;

/** A callable statement for one of the stored calls: records its parameters, runs on execute. */
final class StoredCall implements InvocationHandler {

  enum Kind { FIX_KEY_SIZE, DH_EXCHANGE, DISPATCHER_SESSION }

  /** The 1024-bit Diffie-Hellman group the mid-tier's key manager uses. */
  static final BigInteger MODULUS = new BigInteger(
      "D6D02F85B511111BCFD2BDB90B697B83FC3C90A7E12F80503968FDCFB3B92E41"
    + "F008276127BE8F87EAF90CDE605FEEA3743C9470D03EF15F1CDCB933A79EEAB9"
    + "5ED0F2E4C4FF53869C71B74376726A4C1D944922BD6151CBDBDB042A82551865"
    + "C3F6DDC5FB3B1A2ADE7BC92F1E1F1AC2D16FBB4BA5B9F5310E8AA6BFF873EF13", 16);
  static final BigInteger BASE = new BigInteger(
      "9FA2293098FD74B8D1B4CBF404DBF01C3F18E37445572A0D807FC21C54C0628D"
    + "D3AD3349D1545B03E1C3C63DFBCF7AADA4DE2CD56767B24CA6BAB01F2244F2E5"
    + "7B43A3158B6AB16749A94103D55362FCF64D029B9A9996A55689783A808F1872"
    + "3C387B9E438F90010D3EA44AAE8724FEC40F0BB15E87E32757C7A25F456C1085", 16);
  /** The key size in bytes: the modulus length. */
  static final int KEY_BYTES = (MODULUS.bitLength() + 7) / 8;

  private static final SecureRandom RANDOM = new SecureRandom();

  private final XSDatabase.Conn conn;
  private final Kind kind;
  private final Map<Integer, Object> in = new HashMap<Integer, Object>();
  private final Map<Integer, Object> out = new HashMap<Integer, Object>();
  private boolean wasNull;
  private boolean closed;

  private StoredCall(XSDatabase.Conn conn, Kind kind) {
    this.conn = conn;
    this.kind = kind;
  }

  /** Which stored call the text names, or null. */
  static Kind kind(String sql) {
    if (sql == null)
      return null;
    String s = sql.toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
    if (s.contains("dbms_xs_sidp.fixdhkeysize("))
      return Kind.FIX_KEY_SIZE;
    if (s.contains("dbms_xs_sidp.dodhexchange("))
      return Kind.DH_EXCHANGE;
    if (s.contains("dbms_xs_sessions.create_session("))
      return Kind.DISPATCHER_SESSION;
    return null;
  }

  static OracleCallableStatement create(XSDatabase.Conn conn, String sql) {
    return (OracleCallableStatement) Proxy.newProxyInstance(StoredCall.class.getClassLoader(),
        new Class<?>[] { OracleCallableStatement.class }, new StoredCall(conn, kind(sql)));
  }

  /** The AES key (16 bytes) both sides derive from the exchange's hash: SHA-256, first 16 bytes. */
  static byte[] deriveKey(byte[] hash) throws SQLException {
    if (hash == null)
      throw SessionService.err(0, "no hash to derive a key from");
    return Arrays.copyOf(digest("SHA-256", hash), 16);
  }

  public Object invoke(Object p, Method m, Object[] a) throws Throwable {
    String name = m.getName();
    switch (name) {
      case "equals": return p == a[0];
      case "hashCode": return System.identityHashCode(p);
      case "toString": return "stored call " + kind;
      case "unwrap":
        if (((Class<?>) a[0]).isInstance(p))
          return p;
        throw new SQLException("not a wrapper for " + a[0]);
      case "isWrapperFor": return ((Class<?>) a[0]).isInstance(p);
      case "getConnection": return conn.proxy;
      case "close": closed = true; return null;
      case "isClosed": return closed;
      case "clearParameters": in.clear(); return null;
      case "registerOutParameter": return null;
      case "execute": run(); return false;
      case "executeUpdate": run(); return 0;
      case "wasNull": return wasNull;
      default:
    }
    if (closed)
      throw new SQLException("statement closed");
    if (name.startsWith("set") && a != null && a.length >= 2 && a[0] instanceof Integer) {
      in.put((Integer) a[0], name.equals("setNull") ? null : a[1]);
      return null;
    }
    if (name.startsWith("get") && a != null && a.length == 1 && a[0] instanceof Integer) {
      Object v = out.get(a[0]);
      wasNull = v == null;
      switch (name) {
        case "getObject": return v;
        case "getString": return v == null ? null : v.toString();
        case "getInt": return v == null ? 0 : ((Number) v).intValue();
        case "getLong": return v == null ? 0L : ((Number) v).longValue();
        case "getBytes": return (byte[]) v;
        default:
      }
    }
    throw new SQLFeatureNotSupportedException(name + " on a stored call");
  }

  private void run() throws SQLException {
    if (closed)
      throw new SQLException("statement closed");
    switch (kind) {
      case FIX_KEY_SIZE:
        out.put(2, KEY_BYTES);
        out.put(3, in.get(1) instanceof Number ? ((Number) in.get(1)).intValue() : KEY_BYTES);
        out.put(4, CharacterSet.UTF8_CHARSET);
        break;
      case DH_EXCHANGE:
        exchange((String) in.get(1), (byte[]) in.get(2));
        break;
      case DISPATCHER_SESSION:
        Object timeout = in.get(2);
        out.put(3, conn.service.createDispatcherSession(conn, (String) in.get(1),
            timeout instanceof Number ? ((Number) timeout).intValue() : SessionService.DEFAULT_TIMEOUT));
        break;
      default:
    }
  }

  /**
   * The server's half of Diffie-Hellman: a private x, the public BASE^x mod MODULUS (out 3, hex)
   * and SHA-1(SHA-1(secret)) (out 4), where the secret is peer^x mod MODULUS as an unsigned
   * big-endian number of KEY_BYTES bytes. The hash is kept for the mid-tier id (in 2).
   */
  private void exchange(String peerHex, byte[] midtierId) throws SQLException {
    BigInteger peer;
    try {
      peer = new BigInteger(peerHex, 16);
    } catch (RuntimeException e) {
      throw SessionService.err(0, "invalid public value");
    }
    if (peer.compareTo(BigInteger.ONE) <= 0 || peer.compareTo(MODULUS.subtract(BigInteger.ONE)) >= 0)
      throw SessionService.err(0, "public value out of range");
    BigInteger x;
    do {
      x = new BigInteger(MODULUS.bitLength() - 1, RANDOM);
    } while (x.signum() == 0);
    BigInteger mine = BASE.modPow(x, MODULUS);
    byte[] shared = peer.modPow(x, MODULUS).toByteArray();
    byte[] secret = new byte[KEY_BYTES];
    int n = Math.min(shared.length, KEY_BYTES);
    System.arraycopy(shared, shared.length - n, secret, KEY_BYTES - n, n);
    byte[] hash = digest("SHA-1", digest("SHA-1", secret));
    if (midtierId != null)
      conn.service.putKey(new String(midtierId), hash);
    out.put(3, String.format("%0" + KEY_BYTES * 2 + "X", mine));
    out.put(4, hash);
  }

  private static byte[] digest(String algorithm, byte[] data) throws SQLException {
    try {
      return MessageDigest.getInstance(algorithm).digest(data);
    } catch (NoSuchAlgorithmException e) {
      throw new SQLException(e);
    }
  }
}
