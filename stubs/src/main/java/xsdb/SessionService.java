/*
 * A plain stand-in for the database server with its session service, on an embedded H2 database.
 * This file is the session service: application sessions, their roles and namespaces, the checks
 * on each request and the events sent back to the connection, all kept in the SYS tables of
 * schema.sql.
 */
package xsdb;

import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import oracle.jdbc.internal.OracleConnection.XSOperationCode;
import oracle.jdbc.internal.OracleConnection.XSSessionSetOperationCode;
import oracle.jdbc.internal.XSAttribute;
import oracle.jdbc.internal.XSEvent;
import oracle.jdbc.internal.XSNamespace;
import oracle.jdbc.internal.XSPrincipal;
import oracle.jdbc.internal.XSSecureId;
import oracle.jdbc.internal.XSSessionNamespace;
import oracle.sql.TIMESTAMPTZ;

import org.h2.tools.RunScript;

/** The state shared by all connections of one database, and the session operations. */
final class SessionService {

  // doXSSessionAttachOp opcodes, doXSSessionDetachOp opcodes and attach flags.
  static final int OP_ATTACH = 1;
  static final int OP_ASSIGN_USER = 2;
  static final int OP_SAVE = 4;
  static final int OP_DETACH = 1;
  static final int OP_ABORT = 2;
  static final long ROLES_UNCHANGED = 0x40000000L;
  static final long ROLES_CHANGED = 0x08000000L;

  // Event flags: session flags, then namespace and attribute flags.
  static final long EV_SESSION = 1, EV_ROLES = 2, EV_NAMESPACES = 4, EV_NS_OP = 0x40;
  static final long EV_TRUSTED = 0x20000000L;
  static final long NS_NAMESPACE = 0x100, NS_DELETED = 0x400, NS_REPLACED = 0x800;
  static final long ATTR_DELETED = 0x400;

  // Error codes.
  static final int ERR_UNKNOWN_USER = 46051;
  static final int ERR_NO_SESSION = 46052;
  static final int ERR_NO_SESSION_FOR_COOKIE = 46053;
  static final int ERR_NO_NAMESPACE = 46095;
  static final int ERR_NO_ATTRIBUTE = 46096;
  static final int ERR_EXISTS = 46097;
  static final int ERR_ROLE_VERSION = 46219;
  static final int ERR_SECURE_ID = 46239;

  /** Inactivity timeout (minutes) of a new application session. */
  static final int DEFAULT_TIMEOUT = 240;

  private static final String SESSION_COLUMNS = "sid, cookie, username, user_uuid, user#, trusted, "
      + "timeout, created_by, updated_by, create_time, auth_time, access_time, detach_time, role_version";

  final String instanceId;
  final String instanceStartTime;
  /** How many open XSDatabase objects use this database (guarded by XSDatabase's registry). */
  int refs;

  /** The service's own connection; it also keeps an in-memory database open. */
  private final Connection db;
  /** SHA-1(SHA-1(shared secret)) of each key exchange, by mid-tier id. */
  private final Map<String, byte[]> keys = new ConcurrentHashMap<String, byte[]>();
  private final SecureRandom random = new SecureRandom();

  SessionService(Connection db) throws SQLException {
    this.db = db;
    if (query("select count(*) from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA = ? and TABLE_NAME = ?",
              rs -> rs.getInt(1), "SYS", "RXS$SESSIONS").get(0) == 0) {
      try (Reader r = new InputStreamReader(
             SessionService.class.getResourceAsStream("schema.sql"), StandardCharsets.UTF_8)) {
        RunScript.execute(db, r);
      } catch (java.io.IOException e) {
        throw new SQLException("cannot read schema.sql", e);
      }
    }
    db.setAutoCommit(false);
    instanceId = String.valueOf(1 + random.nextInt(Integer.MAX_VALUE - 1));
    instanceStartTime = now().toString();
  }

  void close() throws SQLException {
    db.close();
  }

  Properties serverSessionInfo() {
    Properties p = new Properties();
    p.setProperty("AUTH_SC_INSTANCE_ID", instanceId);
    p.setProperty("AUTH_SC_INSTANCE_START_TIME", instanceStartTime);
    return p;
  }

  /** Keeps the outcome of a key exchange for the mid-tier id it was made for. */
  void putKey(String midtierId, byte[] hash) {
    keys.put(midtierId, hash);
  }

  // ------------------------------------------------------------------------------------------
  // Session creation: by the dispatcher block, by a direct log-on and by doXSSessionCreateOp.
  // ------------------------------------------------------------------------------------------

  /** A user: prin# (null for an external or a database user), name and uuid. */
  static final class Principal {
    final Long id;
    final String name;
    final String uuid;

    Principal(Long id, String name, String uuid) {
      this.id = id;
      this.name = name;
      this.uuid = uuid;
    }
  }

  /** The dispatcher block: a session for a database user; returns its id in hex. */
  String createDispatcherSession(XSDatabase.Conn c, String user, int timeout) throws SQLException {
    if (user == null)
      throw err(ERR_UNKNOWN_USER, "no user given");
    return toHex(tx(() -> newSession(c, new Principal(null, user, null), null, false, timeout)));
  }

  /** A log-on as a user principal creates a session for that user and attaches it. */
  void directLogon(XSDatabase.Conn c) throws SQLException {
    tx(() -> {
      Principal p = principal("select prin#, name, uuid from SYS.xs$prin where type = 0 and name = ?",
                              c.user);
      if (p != null) {
        byte[] sid = newSession(c, p, null, false, DEFAULT_TIMEOUT);
        c.setAttached(sid);
        c.snapshot = snapshot(sid);
      }
      return null;
    });
  }

  byte[] create(XSDatabase.Conn c, XSSecureId id, byte[] cookie, XSPrincipal user,
                XSNamespace[] namespaces, boolean trusted) throws SQLException {
    checkSecureId(id);
    return tx(() -> {
      byte[] sid = newSession(c, resolveUser(user), text(cookie), trusted, DEFAULT_TIMEOUT);
      putNamespaces(sid, namespaces, true);
      return sid;
    });
  }

  private byte[] newSession(XSDatabase.Conn c, Principal p, String cookie, boolean trusted,
                            int timeout) throws SQLException {
    byte[] sid = new byte[16];
    do {
      random.nextBytes(sid);
    } while (load("sid", sid) != null);
    Timestamp now = now();
    update("insert into SYS.rxs$sessions(" + SESSION_COLUMNS + ") values (?,?,?,?,?,?,?,?,?,?,?,?,?,0)",
           sid, cookie, p.name, p.uuid, p.id, trusted ? 1 : 0, timeout, c.user, c.user,
           now, now, now, null);
    updateRoles(load("sid", sid), false);
    return sid;
  }

  /**
   * The session's user: an external user (flag KPXS_PRIN_EXT) as named, with no lookup; otherwise
   * a user principal by name or by prin# as decimal text.
   */
  private Principal resolveUser(XSPrincipal user) throws SQLException {
    if (user == null || user.getName() == null)
      throw err(ERR_UNKNOWN_USER, "no user given");
    String name = user.getName();
    if (user.getFlag() == XSPrincipal.Flag.KPXS_PRIN_EXT)
      return new Principal(null, name, name);
    Principal p = principal("select prin#, name, uuid from SYS.xs$prin where type = 0 and name = ?", name);
    if (p == null && name.matches("[0-9]{1,18}"))
      p = principal("select prin#, name, uuid from SYS.xs$prin where type = 0 and prin# = ?",
                    new BigDecimal(name));
    if (p == null)
      throw err(ERR_UNKNOWN_USER, "unknown user " + name);
    return p;
  }

  private Principal principal(String sql, Object key) throws SQLException {
    List<Principal> found = query(sql, SessionService::principal, key);
    return found.isEmpty() ? null : found.get(0);
  }

  private static Principal principal(ResultSet rs) throws SQLException {
    return new Principal(rs.getLong(1), rs.getString(2), rs.getString(3));
  }

  // ------------------------------------------------------------------------------------------
  // Attach, save, assign user.
  // ------------------------------------------------------------------------------------------

  /**
   * doXSSessionAttachOp. OP_ATTACH attaches the session to the connection, OP_ASSIGN_USER does
   * the same after giving the session a new user, OP_SAVE keeps the attached session's state as
   * the point an abort goes back to. Returns the event to deliver, or null.
   */
  XSEvent attach(XSDatabase.Conn c, int opcode, byte[] sid, XSSecureId id, byte[] cookie,
                 XSPrincipal user, String[] disabledRoles, String[] enabledRoles,
                 XSNamespace[] newNamespaces, XSNamespace[] cachedNamespaces,
                 TIMESTAMPTZ midTierTime, TIMESTAMPTZ authTime, int roleVersion, long flags)
      throws SQLException {
    checkSecureId(id);
    return tx(() -> {
      Sess s = find(sid, cookie);
      switch (opcode) {
        case OP_SAVE:
          update("update SYS.rxs$sessions set access_time = ? where sid = ?", now(), s.sid);
          if (c.attached != null && Arrays.equals(c.attached, s.sid))
            c.snapshot = snapshot(s.sid);
          return null;
        case OP_ASSIGN_USER:
          Principal p = resolveUser(user);
          update("update SYS.rxs$sessions set username = ?, user_uuid = ?, user# = ?, auth_time = ?"
                 + " where sid = ?", p.name, p.uuid, p.id, now(), s.sid);
          break;
        case OP_ATTACH:
          break;
        default:
          throw err(0, "unknown attach operation " + opcode);
      }
      if ((flags & ROLES_UNCHANGED) != 0 && roleVersion != s.roleVersion)
        throw err(ERR_ROLE_VERSION, "role version " + roleVersion + " is not the session's "
                                    + s.roleVersion);
      if ((flags & ROLES_CHANGED) != 0) {
        update("delete from SYS.xs$session_dyn_role where sid = ?", s.sid);
        for (String r : distinct(enabledRoles))
          update("insert into SYS.xs$session_dyn_role(sid, name, enabled) values (?, ?, 1)", s.sid, r);
        for (String r : distinct(disabledRoles))
          update("insert into SYS.xs$session_dyn_role(sid, name, enabled) values (?, ?, 0)", s.sid, r);
      }
      Set<String> requested = putNamespaces(s.sid, newNamespaces, false);
      Timestamp auth = authTime == null ? null : authTime.timestampValue(c.proxy);
      update("update SYS.rxs$sessions set access_time = ?, auth_time = coalesce(?, auth_time),"
             + " updated_by = ? where sid = ?", now(), auth, c.user, s.sid);
      s = load("sid", s.sid);
      updateRoles(s, true);
      c.setAttached(s.sid);
      c.snapshot = snapshot(s.sid);
      return attachEvent(c, s, requested, cachedNamespaces, midTierTime);
    });
  }

  /** The event of an attach: session, roles and namespaces (flags 1|2|4). */
  private XSEvent attachEvent(XSDatabase.Conn c, Sess s, Set<String> requested,
                              XSNamespace[] cachedNamespaces, TIMESTAMPTZ midTierTime)
      throws SQLException {
    XSEvent e = new XSEvent(c.proxy);
    e.setSessionFlags(EV_SESSION | EV_ROLES | EV_NAMESPACES | (s.trusted ? EV_TRUSTED : 0));

    XSPrincipal u = XSPrincipal.constructXSPrincipal();
    u.setName(s.username);
    u.setUUID(bytes(s.uuid));
    u.setDatabaseId(s.userId == null ? 0 : s.userId);
    XSSessionNamespace sn = new XSSessionNamespace();
    sn.setSessionId(bytes(toHex(s.sid)));
    sn.setCookie(bytes(s.cookie));
    sn.setPrincipal(u);
    sn.setCreatedBy(s.createdBy);
    sn.setUpdatedBy(s.updatedBy);
    sn.setCreateTimestamp(tz(c, s.created));
    sn.setAuthTimestamp(tz(c, s.auth != null ? s.auth : s.created));
    sn.setAccessTimestamp(tz(c, s.access != null ? s.access : s.created));
    sn.setTimeout(s.timeout);
    e.setSessionNamespaces(new XSSessionNamespace[] { sn });

    e.setRoleVersion(s.roleVersion);
    List<XSPrincipal> roles = query(
        "select p.prin#, p.name, p.uuid from SYS.xs$session_role r"
        + " join SYS.xs$prin p on p.prin# = r.role# where r.sid = ? order by p.prin#",
        rs -> {
          XSPrincipal r = XSPrincipal.constructXSPrincipal();
          r.setDatabaseId(rs.getLong(1));
          r.setName(rs.getString(2));
          r.setUUID(bytes(rs.getString(3)));
          return r;
        }, s.sid);
    e.setSessionRoles(roles.toArray(new XSPrincipal[0]));

    // Namespaces the mid-tier lacks, holds older than the server, or asked for.
    Map<String, Timestamp> cached = new LinkedHashMap<String, Timestamp>();
    if (cachedNamespaces != null)
      for (XSNamespace n : cachedNamespaces)
        if (n != null && n.getNamespaceName() != null)
          cached.put(n.getNamespaceName(), n.getTimestamp() == null ? new Timestamp(0)
                                                  : n.getTimestamp().timestampValue(c.proxy));
    Map<String, Timestamp> server = namespaces(s.sid);
    List<XSNamespace> send = new ArrayList<XSNamespace>();
    for (Map.Entry<String, Timestamp> n : server.entrySet()) {
      Timestamp have = cached.get(n.getKey());
      if (requested.contains(n.getKey()) || have == null || n.getValue().after(have))
        send.add(namespace(c, n.getKey(), n.getValue(), NS_NAMESPACE, attributes(s.sid, n.getKey())));
    }
    e.setNamespaces(send.toArray(new XSNamespace[0]));

    // First the last detach time, then each cached namespace the server no longer has.
    List<XSNamespace> invalid = new ArrayList<XSNamespace>();
    invalid.add(namespace(c, null, s.detach != null ? s.detach : now(), 0, new XSAttribute[0]));
    for (String name : cached.keySet())
      if (!server.containsKey(name))
        invalid.add(namespace(c, name, null, 0, new XSAttribute[0]));
    e.setInvalidNamespaces(invalid.toArray(new XSNamespace[0]));

    Timestamp since = midTierTime == null ? null : midTierTime.timestampValue(c.proxy);
    e.setCacheFlags(since != null && query("select count(*) from SYS.xs$cache_actions where time_val > ?",
                                           rs -> rs.getInt(1), since).get(0) > 0 ? 1 : 0);
    return e;
  }

  // ------------------------------------------------------------------------------------------
  // Detach, abort, destroy, session changes.
  // ------------------------------------------------------------------------------------------

  /**
   * doXSSessionDetachOp. OP_DETACH records the detach time and keeps the changes; OP_ABORT
   * ignores the id, and puts the namespaces of the session attached to this connection back as
   * they were at its attach or last save. Both leave the connection with no session attached.
   */
  void detach(XSDatabase.Conn c, int opcode, byte[] sid, XSSecureId id) throws SQLException {
    checkSecureId(id);
    tx(() -> {
      if (opcode == OP_ABORT) {
        byte[] current = c.attached;
        if (current == null)
          throw err(ERR_NO_SESSION, "no session attached to this connection");
        if (c.snapshot != null && Arrays.equals(c.snapshot.sid, current) && load("sid", current) != null)
          restore(c.snapshot);
        c.setAttached(null);
        return null;
      }
      if (opcode != OP_DETACH)
        throw err(0, "unknown detach operation " + opcode);
      Sess s = find(sid, null);
      Timestamp now = now();
      update("update SYS.rxs$sessions set detach_time = ?, access_time = ? where sid = ?", now, now, s.sid);
      if (c.attached != null && Arrays.equals(c.attached, s.sid))
        c.setAttached(null);
      return null;
    });
  }

  /** doXSSessionDestroyOp: deletes the session with its roles and namespaces. */
  void destroy(XSDatabase.Conn c, byte[] sid, XSSecureId id, byte[] cookie) throws SQLException {
    checkSecureId(id);
    tx(() -> {
      Sess s = find(sid, cookie);
      update("delete from SYS.rxs$sessions where sid = ?", s.sid);
      if (c.attached != null && Arrays.equals(c.attached, s.sid))
        c.setAttached(null);
      return null;
    });
  }

  /** doXSSessionChangeOp: a new cookie or inactivity timeout (minutes). */
  void change(XSDatabase.Conn c, XSSessionSetOperationCode opcode, byte[] sid, XSSecureId id,
              byte[] cookie, Integer timeout) throws SQLException {
    checkSecureId(id);
    tx(() -> {
      Sess s = find(sid, null);
      if (opcode == XSSessionSetOperationCode.SET_COOKIE)
        update("update SYS.rxs$sessions set cookie = ?, updated_by = ? where sid = ?",
               text(cookie), c.user, s.sid);
      else if (opcode == XSSessionSetOperationCode.SET_INACTIVITY_TIMEOUT)
        update("update SYS.rxs$sessions set timeout = ?, updated_by = ? where sid = ?",
               timeout, c.user, s.sid);
      else
        throw err(0, "unknown session change " + opcode);
      return null;
    });
  }

  // ------------------------------------------------------------------------------------------
  // Namespace and attribute operations.
  // ------------------------------------------------------------------------------------------

  /**
   * doXSNamespaceOp on the first namespace given (and its first attribute). Returns the event
   * (flag 0x40) with that namespace as it is now.
   */
  XSEvent namespaceOp(XSDatabase.Conn c, XSOperationCode opcode, byte[] sid,
                      XSNamespace[] namespaces, XSSecureId id) throws SQLException {
    checkSecureId(id);
    return tx(() -> {
      Sess s = find(sid, null);
      if (namespaces == null || namespaces.length == 0 || namespaces[0] == null
          || namespaces[0].getNamespaceName() == null)
        throw err(ERR_NO_NAMESPACE, "no namespace given");
      String ns = namespaces[0].getNamespaceName();
      XSAttribute[] given = namespaces[0].getAttributes();
      XSAttribute attr = given != null && given.length > 0 ? given[0] : null;
      Timestamp mtime = namespaces(s.sid).get(ns);
      if (mtime == null && opcode != XSOperationCode.NAMESPACE_CREATE)
        throw err(ERR_NO_NAMESPACE, "namespace " + ns + " does not exist");
      Timestamp now = now();
      long flag = 0;
      XSAttribute[] attrs = new XSAttribute[0];
      switch (opcode) {
        case NAMESPACE_CREATE:
          if (mtime != null)
            throw err(ERR_EXISTS, "namespace " + ns + " already exists");
          update("insert into SYS.xs$session_ns(sid, ns_name, mtime) values (?, ?, ?)", s.sid, ns, now);
          flag = NS_NAMESPACE;
          mtime = now;
          break;
        case NAMESPACE_DELETE:
          update("delete from SYS.xs$session_ns where sid = ? and ns_name = ?", s.sid, ns);
          flag = NS_DELETED | NS_NAMESPACE;
          mtime = now;
          break;
        case NAMESPACE_GET:
          flag = NS_REPLACED;
          attrs = attributes(s.sid, ns);
          break;
        default:
          attrs = new XSAttribute[] { attributeOp(opcode, s.sid, ns, attr) };
          update("update SYS.xs$session_ns set mtime = ? where sid = ? and ns_name = ?", now, s.sid, ns);
          mtime = now;
      }
      if (opcode != XSOperationCode.NAMESPACE_GET && c.snapshot != null
          && Arrays.equals(c.snapshot.sid, s.sid))
        c.snapshot.dirty = true;
      XSEvent e = new XSEvent(c.proxy);
      e.setSessionFlags(EV_NS_OP);
      e.setNamespaces(new XSNamespace[] { namespace(c, ns, mtime, flag, attrs) });
      return e;
    });
  }

  /** An attribute operation; returns the attribute as the event reports it. */
  private XSAttribute attributeOp(XSOperationCode opcode, byte[] sid, String ns, XSAttribute attr)
      throws SQLException {
    if (attr == null || attr.getAttributeName() == null)
      throw err(ERR_NO_ATTRIBUTE, "no attribute given");
    String name = attr.getAttributeName();
    List<String[]> row = query("select attr_value, default_value from SYS.xs$session_attr"
                               + " where sid = ? and ns_name = ? and attr_name = ?",
                               rs -> new String[] { rs.getString(1), rs.getString(2) }, sid, ns, name);
    String[] current = row.isEmpty() ? null : row.get(0);
    if (current == null && opcode != XSOperationCode.ATTRIBUTE_CREATE)
      throw err(ERR_NO_ATTRIBUTE, "attribute " + name + " does not exist in " + ns);
    switch (opcode) {
      case ATTRIBUTE_CREATE:
        if (current != null)
          throw err(ERR_EXISTS, "attribute " + name + " already exists in " + ns);
        update("insert into SYS.xs$session_attr(sid, ns_name, attr_name, attr_value, default_value)"
               + " values (?, ?, ?, ?, ?)", sid, ns, name, attr.getAttributeValue(), attr.getAttributeValue());
        return attribute(name, attr.getAttributeValue(), 0);
      case ATTRIBUTE_SET:
        setValue(sid, ns, name, attr.getAttributeValue());
        return attribute(name, attr.getAttributeValue(), 0);
      case ATTRIBUTE_RESET:
        setValue(sid, ns, name, current[1]);
        return attribute(name, current[1], 0);
      case ATTRIBUTE_DELETE:
        update("delete from SYS.xs$session_attr where sid = ? and ns_name = ? and attr_name = ?",
               sid, ns, name);
        return attribute(name, current[0], ATTR_DELETED);
      default:
        throw err(0, "unknown namespace operation " + opcode);
    }
  }

  private void setValue(byte[] sid, String ns, String name, String value) throws SQLException {
    update("update SYS.xs$session_attr set attr_value = ? where sid = ? and ns_name = ? and attr_name = ?",
           value, sid, ns, name);
  }

  /**
   * Stores namespaces sent by the mid-tier: one with attributes sets them (creating the namespace
   * and attributes when missing; a new attribute's value is also its default); one without
   * attributes is created only when createEmpty holds. Returns the names given.
   */
  private Set<String> putNamespaces(byte[] sid, XSNamespace[] list, boolean createEmpty)
      throws SQLException {
    Set<String> names = new HashSet<String>();
    if (list == null)
      return names;
    Timestamp now = now();
    for (XSNamespace n : list) {
      if (n == null || n.getNamespaceName() == null)
        continue;
      String ns = n.getNamespaceName();
      names.add(ns);
      XSAttribute[] attrs = n.getAttributes();
      boolean hasAttrs = attrs != null && attrs.length > 0;
      if (!hasAttrs && !createEmpty)
        continue;
      if (update("update SYS.xs$session_ns set mtime = ? where sid = ? and ns_name = ?", now, sid, ns) == 0)
        update("insert into SYS.xs$session_ns(sid, ns_name, mtime) values (?, ?, ?)", sid, ns, now);
      if (hasAttrs)
        for (XSAttribute a : attrs)
          if (a != null && a.getAttributeName() != null
              && update("update SYS.xs$session_attr set attr_value = ? where sid = ? and ns_name = ?"
                        + " and attr_name = ?", a.getAttributeValue(), sid, ns, a.getAttributeName()) == 0)
            update("insert into SYS.xs$session_attr(sid, ns_name, attr_name, attr_value, default_value)"
                   + " values (?, ?, ?, ?, ?)", sid, ns, a.getAttributeName(), a.getAttributeValue(),
                   a.getAttributeValue());
    }
    return names;
  }

  /** The session's namespaces with their timestamps. */
  private Map<String, Timestamp> namespaces(byte[] sid) throws SQLException {
    Map<String, Timestamp> m = new LinkedHashMap<String, Timestamp>();
    for (Object[] r : query("select ns_name, mtime from SYS.xs$session_ns where sid = ? order by ns_name",
                            rs -> new Object[] { rs.getString(1), rs.getTimestamp(2) }, sid))
      m.put((String) r[0], (Timestamp) r[1]);
    return m;
  }

  private XSAttribute[] attributes(byte[] sid, String ns) throws SQLException {
    return query("select attr_name, attr_value from SYS.xs$session_attr where sid = ? and ns_name = ?"
                 + " order by attr_name", rs -> attribute(rs.getString(1), rs.getString(2), 0), sid, ns)
        .toArray(new XSAttribute[0]);
  }

  private static XSAttribute attribute(String name, String value, long flag) {
    XSAttribute a = XSAttribute.constructXSAttribute();
    a.setAttributeName(name);
    a.setAttributeValue(value);
    a.setFlag(flag);
    return a;
  }

  /** A namespace as events carry it: no handler, ACL id list {0}. */
  private static XSNamespace namespace(XSDatabase.Conn c, String name, Timestamp time, long flag,
                                       XSAttribute[] attrs) throws SQLException {
    XSNamespace n = XSNamespace.constructXSNamespace();
    n.setNamespaceName(name);
    n.setTimestamp(time == null ? null : tz(c, time));
    n.setFlag(flag);
    n.setNamespaceHandler(null);
    n.setACLIdList(new long[] { 0 });
    n.setAttributes(attrs);
    return n;
  }

  // ------------------------------------------------------------------------------------------
  // Abort: the namespaces as of attach or save.
  // ------------------------------------------------------------------------------------------

  /** The namespaces of a session at one point; dirty once a namespace operation changed them. */
  static final class Snapshot {
    final byte[] sid;
    final List<Object[]> namespaces;
    final List<Object[]> attributes;
    boolean dirty;

    Snapshot(byte[] sid, List<Object[]> namespaces, List<Object[]> attributes) {
      this.sid = sid;
      this.namespaces = namespaces;
      this.attributes = attributes;
    }
  }

  private Snapshot snapshot(byte[] sid) throws SQLException {
    return new Snapshot(sid,
        query("select ns_name, mtime from SYS.xs$session_ns where sid = ?",
              rs -> new Object[] { rs.getString(1), rs.getTimestamp(2) }, sid),
        query("select ns_name, attr_name, attr_value, default_value from SYS.xs$session_attr where sid = ?",
              rs -> new Object[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4) }, sid));
  }

  /**
   * Puts the namespaces back. After a change they get a new timestamp, so that the next attach
   * sends them to a mid-tier that cached the discarded state.
   */
  private void restore(Snapshot snap) throws SQLException {
    update("delete from SYS.xs$session_ns where sid = ?", snap.sid);
    Timestamp now = now();
    for (Object[] n : snap.namespaces)
      update("insert into SYS.xs$session_ns(sid, ns_name, mtime) values (?, ?, ?)",
             snap.sid, n[0], snap.dirty ? now : n[1]);
    for (Object[] a : snap.attributes)
      update("insert into SYS.xs$session_attr(sid, ns_name, attr_name, attr_value, default_value)"
             + " values (?, ?, ?, ?, ?)", snap.sid, a[0], a[1], a[2], a[3]);
  }

  // ------------------------------------------------------------------------------------------
  // Roles.
  // ------------------------------------------------------------------------------------------

  /**
   * Recomputes the session's roles: the roles granted to its user (directly or through other
   * roles) and the dynamic roles it enabled, minus the roles it disabled. A different set than
   * before raises the role version when bump holds.
   */
  private void updateRoles(Sess s, boolean bump) throws SQLException {
    Map<Long, String> roles = new TreeMap<Long, String>();
    if (s.userId != null) {
      Deque<Long> todo = new ArrayDeque<Long>();
      todo.add(s.userId);
      while (!todo.isEmpty())
        for (Object[] r : query("select p.prin#, p.name from SYS.xs$role_grant g"
                                + " join SYS.xs$prin p on p.prin# = g.role# where g.grantee# = ? and p.type = 1",
                                rs -> new Object[] { rs.getLong(1), rs.getString(2) }, todo.poll()))
          if (roles.put((Long) r[0], (String) r[1]) == null)
            todo.add((Long) r[0]);
    }
    for (Object[] r : query("select p.prin#, p.name from SYS.xs$session_dyn_role d"
                            + " join SYS.xs$prin p on p.name = d.name"
                            + " where d.sid = ? and d.enabled = 1 and p.type = 2",
                            rs -> new Object[] { rs.getLong(1), rs.getString(2) }, s.sid))
      roles.put((Long) r[0], (String) r[1]);
    roles.values().removeAll(query("select name from SYS.xs$session_dyn_role where sid = ? and enabled = 0",
                                   rs -> rs.getString(1), s.sid));

    Set<Long> before = new HashSet<Long>(query("select role# from SYS.xs$session_role where sid = ?",
                                               rs -> rs.getLong(1), s.sid));
    if (before.equals(roles.keySet()))
      return;
    update("delete from SYS.xs$session_role where sid = ?", s.sid);
    for (Long r : roles.keySet())
      update("insert into SYS.xs$session_role(sid, role#) values (?, ?)", s.sid, r);
    if (bump) {
      update("update SYS.rxs$sessions set role_version = role_version + 1 where sid = ?", s.sid);
      s.roleVersion++;
    }
  }

  // ------------------------------------------------------------------------------------------
  // Sessions.
  // ------------------------------------------------------------------------------------------

  /** A row of SYS.rxs$sessions. */
  static final class Sess {
    byte[] sid;
    String cookie, username, uuid, createdBy, updatedBy;
    Long userId;
    boolean trusted;
    int timeout, roleVersion;
    Timestamp created, auth, access, detach;
  }

  private Sess load(String column, Object key) throws SQLException {
    List<Sess> found = query("select " + SESSION_COLUMNS + " from SYS.rxs$sessions where " + column + " = ?",
        rs -> {
          Sess s = new Sess();
          s.sid = rs.getBytes(1);
          s.cookie = rs.getString(2);
          s.username = rs.getString(3);
          s.uuid = rs.getString(4);
          long u = rs.getLong(5);
          s.userId = rs.wasNull() ? null : u;
          s.trusted = rs.getInt(6) != 0;
          s.timeout = rs.getInt(7);
          s.createdBy = rs.getString(8);
          s.updatedBy = rs.getString(9);
          s.created = rs.getTimestamp(10);
          s.auth = rs.getTimestamp(11);
          s.access = rs.getTimestamp(12);
          s.detach = rs.getTimestamp(13);
          s.roleVersion = rs.getInt(14);
          return s;
        }, key);
    return found.isEmpty() ? null : found.get(0);
  }

  /** The session by id (46052 if none), else by cookie (46053 if none). */
  private Sess find(byte[] sid, byte[] cookie) throws SQLException {
    if (sid != null) {
      Sess s = load("sid", sid);
      if (s == null)
        throw err(ERR_NO_SESSION, "no session " + toHex(sid));
      return s;
    }
    if (cookie != null) {
      Sess s = load("cookie", text(cookie));
      if (s == null)
        throw err(ERR_NO_SESSION_FOR_COOKIE, "no session for the cookie");
      return s;
    }
    throw err(ERR_NO_SESSION, "no session given");
  }

  /** A request must carry a MAC and the mid-tier id of a negotiated key. */
  private void checkSecureId(XSSecureId id) throws SQLException {
    // Only checks that a MAC and a mid-tier id are present and that a key exchange was recorded
    // for that id; the MAC is never computed or compared and the nonce is not read, whereas the
    // database server verifies the MAC with the negotiated key.
    if (id == null || id.getMac() == null || id.getMidtierId() == null
        || !keys.containsKey(new String(id.getMidtierId())))
      throw err(ERR_SECURE_ID, "request not signed with a negotiated key");
  }

  // ------------------------------------------------------------------------------------------
  // Helpers.
  // ------------------------------------------------------------------------------------------

  interface Work<T> { T run() throws SQLException; }

  interface Row<T> { T map(ResultSet rs) throws SQLException; }

  /** Runs one operation as one transaction of the service connection. */
  private synchronized <T> T tx(Work<T> work) throws SQLException {
    try {
      T result = work.run();
      db.commit();
      return result;
    } catch (SQLException | RuntimeException e) {
      db.rollback();
      throw e;
    }
  }

  private int update(String sql, Object... args) throws SQLException {
    try (PreparedStatement ps = db.prepareStatement(sql)) {
      for (int i = 0; i < args.length; i++)
        ps.setObject(i + 1, args[i]);
      return ps.executeUpdate();
    }
  }

  private <T> List<T> query(String sql, Row<T> row, Object... args) throws SQLException {
    try (PreparedStatement ps = db.prepareStatement(sql)) {
      for (int i = 0; i < args.length; i++)
        ps.setObject(i + 1, args[i]);
      List<T> out = new ArrayList<T>();
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next())
          out.add(row.map(rs));
      }
      return out;
    }
  }

  static SQLException err(int code, String message) {
    return new SQLException(message, "72000", code);
  }

  static Timestamp now() {
    return new Timestamp(System.currentTimeMillis());
  }

  private static TIMESTAMPTZ tz(XSDatabase.Conn c, Timestamp t) throws SQLException {
    return new TIMESTAMPTZ(c.proxy, t);
  }

  private static List<String> distinct(String[] names) {
    List<String> out = new ArrayList<String>();
    if (names != null)
      for (String n : names)
        if (n != null && !out.contains(n))
          out.add(n);
    return out;
  }

  /** Text sent as bytes by the mid-tier (String.getBytes()). */
  private static String text(byte[] b) {
    return b == null ? null : new String(b);
  }

  private static byte[] bytes(String s) {
    return s == null ? null : s.getBytes();
  }

  static String toHex(byte[] b) {
    StringBuilder sb = new StringBuilder(b.length * 2);
    for (byte x : b)
      sb.append(Character.toUpperCase(Character.forDigit((x >> 4) & 0xF, 16)))
        .append(Character.toUpperCase(Character.forDigit(x & 0xF, 16)));
    return sb.toString();
  }

  static byte[] fromHex(String hex) {
    byte[] b = new byte[hex.length() / 2];
    for (int i = 0; i < b.length; i++)
      b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    return b;
  }
}
