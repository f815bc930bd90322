/*
 * Exercises master sessions on one database and manager shared by both tests. A master session is
 * created on one connection and synchronized with a role and a namespace. It is then attached to a
 * second connection as a session with the same id, changed through a third connection, detached,
 * synchronized again and destroyed. Results are read from the objects and from the session's
 * SYS.rxs$sessions row through Fixture.session. The second test synchronizes an anonymous master
 * with an external user.
 */
package oracle.security.xs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;

import oracle.security.xs.ExternalUser;
import oracle.security.xs.NamespaceValue;
import oracle.security.xs.Session;
import oracle.security.xs.integration.MasterSession;

import org.junit.BeforeClass;
import org.junit.Test;

import xsdb.XSDatabase;

public class MasterSessionTest {
  private static XSDatabase db;
  private static XSSessionManagerImpl mgr;

  @BeforeClass
  public static void setUp() throws Exception {
    db = Fixture.database();
    // AUDITOR, a type 2 principal, is the only role the tests enable.
    Fixture.sql(db, "insert into SYS.xs$prin(prin#, name, type) values (104, 'AUDITOR', 2)");
    mgr = Fixture.manager(db);
  }

  @Test
  public void runsSessionsThroughAMasterSession() throws Exception {
    try (Connection con = db.getConnection(); Connection c2 = db.getConnection();
         Connection c3 = db.getConnection()) {
      // The master is created for an external user, with cookie m1 and namespace MNS holding K=v1.
      MasterSession ms = mgr.createMasterSession(con, new ExternalUser("EXT-M"), "m1", Arrays.asList(
        new NamespaceValue("MNS", Collections.singletonMap("K", "v1"))), false);
      MasterSessionImpl msi = (MasterSessionImpl)ms;
      String id = msi.getId();
      assertEquals("EXT-M", Fixture.session(db, id, "username"));

      // Synchronizing enables AUDITOR, while the master's own session object stays unattached.
      mgr.synchronizeMasterSession(con, ms, null, Arrays.asList("AUDITOR"), null, null, null, null);
      assertFalse(msi.getMasterSession().isAttached());
      assertEquals("[AUDITOR]", msi.getMasterSession().getEnabledRoles().toString());
      assertEquals("{K=v1}", msi.getNamespaceValue().iterator().next().getAttributes().toString());

      // The session attached on c2 has the master's id, roles and namespace value.
      mgr.attachByMasterSession(c2, ms);
      Session slave = msi.getSession(c2);
      assertEquals(id, slave.getId());
      assertTrue(slave.isAttached());
      assertEquals("[AUDITOR]", slave.getEnabledRoles().toString());
      assertEquals("v1", slave.getNamespace("MNS").getAttribute("K").getValue());

      // Both values change through c3. The row shows them, and the session on c2 sees the new
      // cookie.
      mgr.setCookie(c3, ms, "m2");
      mgr.setInactivityTimeout(c3, ms, 55);
      assertEquals("m2 55", Fixture.session(db, id, "cookie || ' ' || timeout"));
      assertEquals("m2", slave.getCookie());

      // After the detach, the master returns no session for c2.
      mgr.detachFromMasterSession(c2, ms);
      assertFalse(slave.isAttached());
      assertNull(msi.getSession(c2));

      mgr.synchronizeMasterSession(con, ms);
      assertEquals("[AUDITOR]", msi.getMasterSession().getEnabledRoles().toString());
      // The master is found again by its new cookie m2. With no roles passed, this synchronize
      // leaves no role enabled, whereas the two-argument form above kept AUDITOR.
      MasterSession byCookie = mgr.synchronizeMasterSessionByCookieSID(c3, "m2", null, null, null,
                                                                       null, null, null, null);
      assertEquals(id, ((MasterSessionImpl)byCookie).getId());
      assertEquals("[]", ((MasterSessionImpl)byCookie).getMasterSession().getEnabledRoles().toString());

      // Destroying the master deletes its row.
      mgr.destroyMasterSession(con, ms);
      assertNull(Fixture.session(db, id, "username"));
    }
  }

  @Test
  public void synchronizingAnAnonymousMasterAssignsTheUser() throws Exception {
    try (Connection con = db.getConnection()) {
      MasterSession ms = mgr.createAnonymousMasterSession(con, null, null, false);
      // Passing an external user to an anonymous master assigns that user both in the row and as
      // the master's current user.
      mgr.synchronizeMasterSession(con, ms, new ExternalUser("EXT-A"), null, null, null, null, null);
      assertEquals("EXT-A", Fixture.session(db, ((MasterSessionImpl)ms).getId(), "username"));
      assertEquals("EXT-A", ((MasterSessionImpl)ms).getMasterSession().getCurrentUser().getUUID());
    }
  }
}
