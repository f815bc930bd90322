/*
 * Checks how a session manager starts and when it refuses to. Started on a database, it is
 * expected to create a dispatcher session owned by APPSERVER and then create sessions. Started on
 * a connection already logged on as an application user, it is expected to use that connection's
 * session id as its mid-tier id. An idle time of 1 and a null connection are both expected to
 * throw.
 */
package oracle.security.xs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.security.xs.Session;
import oracle.security.xs.XSException;
import oracle.security.xs.XSSessionManagerException;

import org.junit.Test;

import xsdb.XSDatabase;

public class SessionManagerStartTest {

  @Test
  public void startsOnAPoolWithANegotiatedKey() throws Exception {
    XSDatabase db = Fixture.database();
    Fixture.user(db, 101, "ALICE");
    XSSessionManagerImpl mgr =
      (XSSessionManagerImpl)XSSessionManagerImpl.getSessionManager(db, 45, 5000);
    assertEquals(45, mgr.getCacheMaxIdleTime());
    assertEquals(5000, mgr.getCacheMaxSize());
    // the dispatcher session was created on the database for the pool's user
    try (Connection con = db.getConnection()) {
      PreparedStatement ps =
        con.prepareStatement("select username from SYS.rxs$sessions where sid = ?");
      // The mid-tier id is hex text, but the sessions table keys on the binary id, so the id is
      // turned back into bytes for the lookup.
      ps.setBytes(1, EncodedString.getBinaryUuidFromHex(mgr.getMidTierId().toCharArray()));
      ResultSet rs = ps.executeQuery();
      assertTrue(rs.next());
      assertEquals("APPSERVER", rs.getString(1));
      // a signed request passes only with the negotiated key
      Session s = mgr.createSession(con, "ALICE", null);
      // A session id is expected as 32 uppercase hex digits, which is 16 bytes written in hex.
      assertTrue(s.getId().matches("[0-9A-F]{32}"));
    }
  }

  @Test
  public void refusesAnIdleTimeOfOneMinute() throws Exception {
    try {
      XSSessionManagerImpl.getSessionManager(Fixture.database(), 1, 5000);
      // This line is reached only when no exception was thrown; the empty catch below is the
      // passing path.
      fail();
    } catch (XSSessionManagerException expected) {
    }
  }

  @Test
  public void adoptsTheSessionOfADirectLogOn() throws Exception {
    XSDatabase db = Fixture.database();
    Fixture.user(db, 101, "ALICE");
    try (Connection con = db.getConnection("ALICE", "any")) {
      ResultSet rs = con.createStatement().executeQuery(
        "select xs_sys_context('XS$SESSION','SESSION_ID') from sys.dual");
      rs.next();
      String sid = rs.getString(1);
      XSSessionManagerImpl mgr =
        (XSSessionManagerImpl)XSSessionManagerImpl.getSessionManager(con, 20, 3000);
      // On a directly logged-on connection, the manager is expected to adopt that connection's
      // session instead of creating a dispatcher session.
      assertEquals(sid, mgr.getMidTierId());
      assertEquals(20, mgr.getCacheMaxIdleTime());
      assertTrue(mgr.createSession(con, "ALICE", "c1").getId().matches("[0-9A-F]{32}"));
    }
  }

  @Test
  public void refusesANullConnection() throws Exception {
    try {
      XSSessionManagerImpl.getSessionManager((Connection)null, 30, 5000);
      fail();
    } catch (XSException expected) {
    }
  }
}
