/*
 * Drives namespace and attribute changes through the session manager and checks what the session
 * shows after them. It also checks the state after a detach followed by an attach by id.
 * Operations on names that do not exist are expected to throw the namespace or attribute
 * exception. The database, the user ALICE, the manager and one connection are made once for the
 * whole class and shared by every test, and the connection is closed after the last test.
 */
package oracle.security.xs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.Connection;

import oracle.security.xs.InvalidXSAttributeException;
import oracle.security.xs.InvalidXSNamespaceException;
import oracle.security.xs.Session;
import oracle.security.xs.SessionNamespace;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import xsdb.XSDatabase;

public class SessionNamespaceTest {
  private static XSDatabase db;
  private static XSSessionManagerImpl mgr;
  private static Connection con;

  @BeforeClass
  public static void setUp() throws Exception {
    db = Fixture.database();
    Fixture.user(db, 101, "ALICE");
    mgr = Fixture.manager(db);
    con = db.getConnection();
  }

  @AfterClass
  public static void tearDown() throws Exception {
    con.close();
  }

  /**
   * Each call creates and attaches a new session for ALICE on the shared connection, so one test
   * never sees another test's namespaces.
   */
  private static Session attached() throws Exception {
    Session s = mgr.createSession(con, "ALICE", null);
    mgr.attachSession(con, s, null, null, null, null, null);
    return s;
  }

  @Test
  public void changesShowInTheNamespaceAndSurviveADetach() throws Exception {
    Session s = attached();
    SessionNamespace ns = mgr.createNamespace(s, "APP");
    assertEquals("1", mgr.createAttribute(ns, "X", "1", null).getValue());
    assertEquals("2", mgr.setAttribute(ns, "X", "2").getValue());
    assertEquals("2", ns.getAttribute("X").getValue());
    mgr.createAttribute(ns, "Y", "y", null);
    mgr.deleteAttribute(ns, "Y");
    assertNull(ns.getAttribute("Y"));
    mgr.createNamespace(s, "TMP");
    mgr.deleteNamespace(s, "TMP");
    assertNull(s.getNamespace("TMP"));
    // Detaching is expected to keep X at 2, the deletion of Y and the deletion of TMP, which the
    // checks after the re-attach rely on.
    mgr.detachSession(s);

    // s and ns are taken again from the session that attachSessionByID returns, so the checks
    // below read the state after the re-attach.
    s = mgr.attachSessionByID(con, s.getId(), null, null, null, null, null);
    ns = s.getNamespace("APP");
    assertEquals("2", ns.getAttribute("X").getValue());
    assertNull(ns.getAttribute("Y"));
    assertNull(s.getNamespace("TMP"));
    // A reset is expected to go back to the value given at creation, 1, not to the last value set,
    // 2.
    assertEquals("1", mgr.resetAttribute(ns, "X").getValue());
    assertEquals("1", ns.getAttribute("X").getValue());
  }

  @Test
  public void refusesANamespaceOrAttributeThatDoesNotExist() throws Exception {
    Session s = attached();
    try {
      // The session is new and no namespace NONE was ever created in it.
      mgr.deleteNamespace(s, "NONE");
      fail();
    } catch (InvalidXSNamespaceException expected) {
    }
    SessionNamespace ns = mgr.createNamespace(s, "APP");
    try {
      mgr.setAttribute(ns, "NONE", "v");
      fail();
    } catch (InvalidXSAttributeException expected) {
    }
    try {
      mgr.resetAttribute(ns, "NONE");
      fail();
    } catch (InvalidXSAttributeException expected) {
    }
    try {
      mgr.deleteAttribute(ns, "NONE");
      fail();
    } catch (InvalidXSAttributeException expected) {
    }
    // ns still refers to the deleted APP, so creating an attribute through it is expected to fail
    // with a namespace error rather than an attribute error.
    mgr.deleteNamespace(s, "APP");
    try {
      mgr.createAttribute(ns, "X", "1", null);
      fail();
    } catch (InvalidXSNamespaceException expected) {
    }
  }
}
