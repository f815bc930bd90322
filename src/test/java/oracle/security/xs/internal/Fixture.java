package oracle.security.xs.internal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import xsdb.XSDatabase;

/** Test data on the database stand-in: a fresh in-memory database and the administrator's SQL. */
public final class Fixture {
  private static int count;

  private Fixture() {
  }

  /** A new in-memory database, whose connections log on as APPSERVER. */
  public static synchronized XSDatabase database() {
    return new XSDatabase("jdbc:h2:mem:xstest" + (++count), "APPSERVER");
  }

  /** Runs each statement as the administrator. */
  public static void sql(DataSource db, String... statements) throws SQLException {
    try (Connection c = db.getConnection(); Statement st = c.createStatement()) {
      for (String s : statements)
        st.execute(s);
    }
  }

  /** A user principal. */
  public static void user(DataSource db, long id, String name) throws SQLException {
    try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(
           "insert into SYS.xs$prin(prin#, name, type) values (?, ?, 0)")) {
      ps.setLong(1, id);
      ps.setString(2, name);
      ps.execute();
    }
  }

  /** A column of the session's row in SYS.rxs$sessions; null when there is no such row. */
  public static String session(DataSource db, String id, String column) throws SQLException {
    try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(
           "select " + column + " from SYS.rxs$sessions where sid = ?")) {
      ps.setBytes(1, EncodedString.getBinaryUuidFromHex(id.toCharArray()));
      ResultSet rs = ps.executeQuery();
      return rs.next() ? rs.getString(1) : null;
    }
  }

  /** A manager on the database as a pool, with a 30 minute idle time. */
  public static XSSessionManagerImpl manager(DataSource db) throws Exception {
    return (XSSessionManagerImpl)XSSessionManagerImpl.getSessionManager(db, 30, 1000000);
  }
}
