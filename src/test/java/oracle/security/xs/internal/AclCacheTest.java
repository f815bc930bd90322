/*
 * Tests how a manager's ACL caches behave under their size and time settings and when the
 * administrator changes the policy. Before each test a fresh in-memory database, manager and
 * attached ALICE session are built, so changes made in one test never reach the next. A change is
 * published by writing its rows and then moving the matching SYS.xs$cache_actions timestamp. Each
 * test then attaches again, either by reattaching ALICE or by attaching a new session on another
 * connection, before checking that ALICE gets the new answer. Further tests cover results that
 * must not be reused across role sets or users, parents that must link the current child objects,
 * and database failures that must be thrown and not remembered.
 */
package oracle.security.xs.internal;

import static oracle.security.xs.internal.Fixture.ace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import oracle.security.xs.AclId;
import oracle.security.xs.Session;
import oracle.security.xs.XSAccessController;
import oracle.security.xs.XSSessionManagerException;
import oracle.security.xs.cache.XSCache;
import oracle.security.xs.entity.Acl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import xsdb.XSDatabase;

/**
 * The ACL cache of a manager: its settings, and keeping it in step with the database. ALICE has
 * the role EMP; ACL 402 extends 401.
 */
public class AclCacheTest {
  /**
   * Ids of the xs$priv and xs$prin rows written in policy().
   */
  private static final long VIEW = 301, EDIT = 302, EMP = 102;

  private XSDatabase db;
  private XSSessionManagerImpl mgr;
  private Connection con;
  private Session alice;

  @Before
  public void policy() throws Exception {
    db = Fixture.database();
    Fixture.user(db, 101, "ALICE");
    Fixture.sql(db,
      "insert into SYS.xs$prin(prin#, name, type) values (102, 'EMP', 1)",
      "insert into SYS.xs$role_grant values (101, 102)",
      "insert into SYS.xs$seccls(sc#, name) values (201, 'DOCS')",
      "insert into SYS.xs$priv values (301, 201, 'VIEW')",
      "insert into SYS.xs$priv values (302, 201, 'EDIT')",
      "insert into SYS.xs$acl(acl#, sc#, parent_acl#, acl_flag) values (401, 201, 0, 0)",
      "insert into SYS.xs$acl(acl#, sc#, parent_acl#, acl_flag) values (402, 201, 401, 1)",
      "insert into SYS.xs$acl(acl#, sc#, parent_acl#, acl_flag) select x, 201, 0, 0 from system_range(404, 406)");
    // 401 grants VIEW. 402 extends 401 and adds EDIT, so 402 grants both privileges.
    ace(db, 401, 1, true, EMP, VIEW);
    ace(db, 402, 1, true, EMP, EDIT);
    // 404 grants only EDIT, so its VIEW check stays false until EDIT is made to imply VIEW.
    ace(db, 404, 1, true, EMP, EDIT);
    // 405: an inverted deny to the principal 105, which does not exist yet
    ace(db, 405, 1, false, 105, true, null, null, VIEW);
    // While principal 105 is absent, ALICE's VIEW on 405 comes from this grant. Once 105 exists,
    // the inverted deny in ACE 1 applies to her first, because she is not 105.
    ace(db, 405, 2, true, EMP, VIEW);
    ace(db, 406, 1, true, EMP, VIEW);
    // @Before runs for every test, and Fixture.database() names a new in-memory database on each
    // call.
    mgr = Fixture.manager(db);
    con = db.getConnection();
    alice = Fixture.attached(mgr, con, "ALICE");
  }

  @After
  public void close() throws Exception {
    con.close();
    db.close();
  }

  private boolean check(Session s, long acl, String... privileges) throws Exception {
    return XSAccessController.checkAcl(s, new AclId(Arrays.asList(acl)), Arrays.asList(privileges));
  }

  /** Runs the administrator's change, then moves the SYS.xs$cache_actions row of its kind to now. */
  private void publish(int kind, String... sql) throws Exception {
    Fixture.sql(db, sql);
    // The tests pair each kind with one sort of change: kind 1 with an ACL mtime, 2 with a class
    // mtime, 3 with a new principal, and 5 with a row in XS$CACHE_DELETE.
    Fixture.sql(db, "update SYS.xs$cache_actions set time_val = sys_extract_utc(systimestamp) where row_key = " + kind);
  }

  private void reattach() throws Exception {
    // Detaches, then attaches again on the same connection with no role or namespace arguments.
    // The tests check published changes only after this attach.
    mgr.detachSession(alice);
    mgr.attachSession(con, alice, null, null, null, null, null);
  }

  @Test
  public void cacheSettingsBoundTheCachesAndChecksStayRight() throws Exception {
    // Idle time 5 is accepted and 1 is refused. A private cache of 1 entry is accepted and 0 is
    // refused, each refusal as an XSSessionManagerException.
    mgr.setCacheMaxIdleTime(5);
    assertEquals(5, mgr.getCacheMaxIdleTime());
    mgr.setWaterMark(0.2f, 0.5f);
    assertEquals(0.2f, mgr.getLowWaterMark(), 0f);
    assertEquals(0.5f, mgr.getHighWaterMark(), 0f);
    mgr.setPrivateCacheMaxEntries(1);
    assertEquals(1, mgr.getPrivateCacheMaxEntries());
    try {
      mgr.setCacheMaxIdleTime(1);
      fail();
    } catch (XSSessionManagerException expected) {
    }
    try {
      mgr.setPrivateCacheMaxEntries(0);
      fail();
    } catch (XSSessionManagerException expected) {
    }

    assertTrue(check(alice, 401, "VIEW"));
    assertTrue(check(alice, 404, "EDIT"));
    // With a single private entry, the result for 404 has taken the place of the one for 401 in
    // ALICE's session.
    SessionInfo info = ((SessionImpl)alice).getSessionInfo();
    assertNull(info.fetchCachedResult(401));
    assertNotNull(info.fetchCachedResult(404));

    XSCache cache = mgr.getCacheManager().getGenericCache();
    assertNotNull(cache.get(404L));
    // The test expects 404 to be gone from the generic cache once the maximum size is set. The
    // checks that follow must load the ACLs again and still answer correctly.
    mgr.setCacheMaxSize(400);
    assertEquals(400, mgr.getCacheMaxSize());
    assertNull(cache.get(404L));
    assertTrue(check(alice, 404, "EDIT"));
    // 404 grants only EDIT, so VIEW is false.
    assertFalse(check(alice, 404, "VIEW"));
    // 402 gets VIEW only through its parent 401, so the parent must be loaded as well.
    assertTrue(check(alice, 402, "VIEW", "EDIT"));

    // clearCache leaves the generic cache empty, and a check afterwards loads 401 anew.
    mgr.clearCache();
    assertFalse(cache.values().iterator().hasNext());
    assertTrue(check(alice, 401, "VIEW"));
  }

  @Test
  public void checksFollowChangesInTheDatabase() throws Exception {
    // Baseline answers before any change is published.
    assertTrue(check(alice, 401, "VIEW"));
    assertTrue(check(alice, 405, "VIEW"));
    assertTrue(check(alice, 406, "VIEW"));
    assertFalse(check(alice, 404, "VIEW"));

    // Turns the grant in 401 into a deny (ace_type 0) and publishes it as an ACL change.
    publish(1, "update SYS.xs$ace set ace_type = 0 where acl# = 401",
            "update SYS.xs$acl set mtime = sys_extract_utc(systimestamp) where acl# = 401");
    reattach();
    // After the reattach, the cached grant for 401 must no longer be used.
    assertFalse(check(alice, 401, "VIEW"));

    // Only the new principal row is published and ACL 405 itself is untouched. Its answer must
    // still change, because the inverted deny to 105 now applies to ALICE.
    publish(3, "insert into SYS.xs$prin(prin#, name, type, mtime) values (105, 'AUDITOR', 1, sys_extract_utc(systimestamp))");
    reattach();
    assertFalse(check(alice, 405, "VIEW"));

    XSCache cache = mgr.getCacheManager().getGenericCache();
    assertNotNull(cache.get(406L));
    // Removes 406 and records it in XS$CACHE_DELETE. After the reattach, VIEW is denied and the
    // generic cache no longer holds 406.
    publish(5, "delete from SYS.xs$ace where acl# = 406", "delete from SYS.xs$acl where acl# = 406",
            "insert into SYS.XS$CACHE_DELETE values (406, 1, sys_extract_utc(systimestamp))");
    reattach();
    assertFalse(check(alice, 406, "VIEW"));
    assertNull(cache.get(406L));

    // EDIT, which 404 grants, now implies VIEW
    publish(2, "insert into SYS.xs$aggr_priv values (302, 301)",
            "update SYS.xs$seccls set mtime = sys_extract_utc(systimestamp) where sc# = 201");
    // The class mtime moves together with the new aggregate and kind 2 is published, so after the
    // reattach EDIT, which 404 grants, covers VIEW.
    reattach();
    assertTrue(check(alice, 404, "VIEW"));
  }

  @Test
  public void childAclsOfAChangedParentAnswerAnewInAttachedSessions() throws Exception {
    // 402 grants VIEW only through its parent 401.
    assertTrue(check(alice, 402, "VIEW", "EDIT"));
    try (Connection other = db.getConnection()) {
      // Round 0 turns the ACE in 401 into a deny and round 1 turns it back into a grant, so the
      // child 402 is checked in both directions.
      for (int type = 0; type < 2; type++) {
        publish(1, "update SYS.xs$ace set ace_type = " + type + " where acl# = 401",
                "update SYS.xs$acl set mtime = sys_extract_utc(systimestamp) where acl# = 401");
        // another session's attach brings the cache flags; alice stays attached
        Fixture.attached(mgr, other, "ALICE");
        // ALICE is never reattached, yet VIEW on 402 follows 401: false after the deny and true
        // after the grant. EDIT comes from 402's own ACE and holds throughout.
        assertEquals(type == 1, check(alice, 402, "VIEW"));
        assertTrue(check(alice, 402, "EDIT"));
      }
    }
  }

  @Test
  public void aReattachTakesBackOnlyTheResultsThatStillHold() throws Exception {
    // 407 grants VIEW to the dynamic role DYN and to the user BOB
    Fixture.user(db, 108, "BOB");
    // DYN is a type 2 principal that nobody is granted. 407 names it and the user 108, BOB.
    Fixture.sql(db, "insert into SYS.xs$prin(prin#, name, type) values (107, 'DYN', 2)",
                "insert into SYS.xs$acl(acl#, sc#, parent_acl#, acl_flag) values (407, 201, 0, 0)");
    ace(db, 407, 1, true, 107, VIEW);
    ace(db, 407, 2, true, 108, VIEW);
    assertTrue(check(alice, 401, "VIEW"));
    assertTrue(check(alice, 402, "EDIT"));
    // 420 does not exist yet, and this not-found answer must not survive its creation later in the
    // test.
    assertFalse(check(alice, 420, "VIEW"));
    reattach();
    // Nothing was published, so the reattach keeps ALICE's cached result for 401.
    assertNotNull(((SessionImpl)alice).getSessionInfo().fetchCachedResult(401));

    // the change of 402 drops its parent 401 from the cache; a later change of 401 still counts,
    // and so does an ACL created since it was found missing
    publish(1, "update SYS.xs$acl set mtime = sys_extract_utc(systimestamp) where acl# = 402");
    // After the change of 402 is published and ALICE reattaches, 401 still grants VIEW.
    reattach();
    assertTrue(check(alice, 401, "VIEW"));
    publish(1, "update SYS.xs$ace set ace_type = 0 where acl# = 401",
            "insert into SYS.xs$acl(acl#, sc#, parent_acl#, acl_flag) values (420, 201, 0, 0)",
            "update SYS.xs$acl set mtime = sys_extract_utc(systimestamp) where acl# in (401, 420)");
    // The ACE for 420 is written after the publish but before the reattach, so it is read together
    // with the new ACL.
    ace(db, 420, 1, true, EMP, VIEW);
    reattach();
    // Both the change of 401 and the creation of 420 are seen.
    assertFalse(check(alice, 401, "VIEW"));
    assertTrue(check(alice, 420, "VIEW"));

    // results for other roles or another user are not taken back
    mgr.detachSession(alice);
    // Enabling DYN at attach grants VIEW on 407 through ACE 1.
    mgr.attachSession(con, alice, Arrays.asList("DYN"), null, null, null, null);
    assertTrue(check(alice, 407, "VIEW"));
    mgr.detachSession(alice);
    // With DYN disabled, the earlier granted result must not be reused, so VIEW on 407 is denied.
    mgr.attachSession(con, alice, null, Arrays.asList("DYN"), null, null, null);
    assertFalse(check(alice, 407, "VIEW"));
    try (Connection other = db.getConnection()) {
      // The anonymous session is not BOB, so 407 denies it. After a new attach and assignUser BOB,
      // the same session is granted VIEW through ACE 2.
      Session anonymous = mgr.createAnonymousSession(other, null, null);
      mgr.attachSession(other, anonymous, null, null, null, null, null);
      assertFalse(check(anonymous, 407, "VIEW"));
      mgr.detachSession(anonymous);
      mgr.attachSession(other, anonymous, null, null, null, null, null);
      mgr.assignUser(anonymous, "BOB", null, null, null, null);
      assertTrue(check(anonymous, 407, "VIEW"));
    }
  }

  @Test
  public void aParentLinksTheCurrentObjectOfEachChild() throws Exception {
    // 407 and 408 extend 401 too; 408 inverts a deny of EDIT to 105, which does not exist yet
    Fixture.sql(db, "insert into SYS.xs$acl(acl#, sc#, parent_acl#, acl_flag) values (407, 201, 401, 1)",
                "insert into SYS.xs$acl(acl#, sc#, parent_acl#, acl_flag) values (408, 201, 401, 1)");
    // The inverted deny of EDIT in 408 names 105 before that principal exists.
    ace(db, 408, 1, false, 105, true, null, null, EDIT);
    // 401 now has three children, 402, 407 and 408, and each is granted VIEW through 401.
    assertTrue(check(alice, 402, "VIEW") && check(alice, 407, "VIEW") && check(alice, 408, "VIEW"));
    // 402 changes, and 105 appears, so that 408 loads anew
    publish(1, "update SYS.xs$acl set mtime = sys_extract_utc(systimestamp) where acl# = 402");
    publish(3, "insert into SYS.xs$prin(prin#, name, type, mtime) values (105, 'AUDITOR', 1, sys_extract_utc(systimestamp))");
    try (Connection other = db.getConnection()) {
      // The attach on another connection takes in both published changes, so 402 and 408 are
      // loaded again.
      Fixture.attached(mgr, other, "ALICE");
      assertTrue(check(alice, 402, "VIEW") && check(alice, 408, "VIEW"));
      XSCache cache = mgr.getCacheManager().getGenericCache();
      // Each child that the cached parent 401 lists must be the very object cached under that
      // child's id, not a copy left over from before the reload.
      for (Acl child : ((Acl)cache.get(401L)).getChildren())
        assertSame(cache.get(child.getId()), child);
      // 399 has no xs$priv row, so the reloaded 408 returns null for it.
      assertNull(((Acl)cache.get(408L)).getPrivilege(399));

      publish(1, "update SYS.xs$ace set ace_type = 0 where acl# = 401",
              "update SYS.xs$acl set mtime = sys_extract_utc(systimestamp) where acl# = 401");
      Fixture.attached(mgr, other, "ALICE");
      // The deny in the parent 401 reaches the reloaded child 408.
      assertFalse(check(alice, 408, "VIEW"));
    }
  }

  /**
   * Renaming a SYS table makes queries that name it fail until it is renamed back.
   */
  private void rename(String table, String to) throws Exception {
    Fixture.sql(db, "alter table SYS." + table + " rename to " + to);
  }

  @Test
  public void databaseErrorsReachTheCallerAndAreNotKept() throws Exception {
    rename("xs$ace", "xs$ace_off");
    try {
      // A failed read of the ACEs reaches the caller as an SQLException.
      check(alice, 404, "EDIT");
      fail();
    } catch (SQLException expected) {
    }
    rename("xs$ace_off", "xs$ace");
    // Once the table is back the same check succeeds, so the failure was not cached.
    assertTrue(check(alice, 404, "EDIT"));

    // 407 uses the class PRINTS, whose privileges cannot be read for a while
    Fixture.sql(db, "insert into SYS.xs$seccls(sc#, name) values (202, 'PRINTS')",
                "insert into SYS.xs$priv values (310, 202, 'PRINT')",
                "insert into SYS.xs$acl(acl#, sc#, parent_acl#, acl_flag) values (407, 202, 0, 0)");
    ace(db, 407, 1, true, EMP, 310);
    // When the privileges of the class cannot be read, the check returns false instead of
    // throwing.
    rename("xs$priv", "xs$priv_off");
    assertFalse(check(alice, 407, "PRINT"));
    rename("xs$priv_off", "xs$priv");
    try (Connection other = db.getConnection()) {
      // A new session on another connection is granted PRINT once xs$priv is back.
      assertTrue(check(Fixture.attached(mgr, other, "ALICE"), 407, "PRINT"));

      // the query of a cache update fails: the change is read when it works again
      assertTrue(check(alice, 401, "VIEW"));
      publish(1, "update SYS.xs$ace set ace_type = 0 where acl# = 401",
              "update SYS.xs$acl set mtime = sys_extract_utc(systimestamp) where acl# = 401");
      // xs$acl is renamed before the attach on other that brings the published change. That attach
      // still succeeds.
      rename("xs$acl", "xs$acl_off");
      Fixture.attached(mgr, other, "ALICE");
      try {
        // ALICE's check then fails with the database error instead of answering from the old
        // grant.
        check(alice, 401, "VIEW");
        fail();
      } catch (SQLException expected) {
      }
      rename("xs$acl_off", "xs$acl");
      // The change published while the query was failing is read once the query works again, so
      // 401 now denies VIEW.
      assertFalse(check(alice, 401, "VIEW"));
    }
  }
}
