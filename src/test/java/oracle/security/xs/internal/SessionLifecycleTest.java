/*
 * Tests the life of ordinary sessions through the manager: creation for named, external and
 * anonymous users, each form of attach, role versions, detach, save and abort, destroy, user
 * assignment, and changes to the cookie and timeout. One database and manager are shared by all
 * tests. They are built once with ALICE, her granted roles EMPLOYEE and MANAGER, and the dynamic
 * role AUDITOR. Each test opens its own connection and creates its own sessions. Results are read
 * from the Session objects, from the manager's session cache and from the SYS.rxs$sessions row.
 */
package oracle.security.xs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import oracle.security.xs.ExternalUser;
import oracle.security.xs.InvalidSessionException;
import oracle.security.xs.InvalidXSUserException;
import oracle.security.xs.NamespaceValue;
import oracle.security.xs.NotAttachedException;
import oracle.security.xs.Session;
import oracle.security.xs.SessionNamespace;
import oracle.security.xs.XSException;

import org.junit.BeforeClass;
import org.junit.Test;

import xsdb.XSDatabase;

public class SessionLifecycleTest {
  private static XSDatabase db;
  private static XSSessionManagerImpl mgr;

  /** ALICE has the roles EMPLOYEE and MANAGER; AUDITOR is a dynamic role. */
  @BeforeClass
  public static void setUp() throws Exception {
    db = Fixture.database();
    Fixture.user(db, 101, "ALICE");
    Fixture.sql(db, "insert into SYS.xs$prin(prin#, name, type) values (102, 'EMPLOYEE', 1)",
                "insert into SYS.xs$prin(prin#, name, type) values (103, 'MANAGER', 1)",
                "insert into SYS.xs$prin(prin#, name, type) values (104, 'AUDITOR', 2)",
                "insert into SYS.xs$role_grant values (101, 102)",
                "insert into SYS.xs$role_grant values (101, 103)");
    mgr = Fixture.manager(db);
  }

  /**
   * Returns a set, so role comparisons ignore order and duplicates.
   */
  private static Collection<String> roles(String... names) {
    return new HashSet<String>(Arrays.asList(names));
  }

  private static Collection<NamespaceValue> value(String ns, String attr, String val) {
    return Arrays.asList(new NamespaceValue(ns, Collections.singletonMap(attr, val)));
  }

  private static Session attachById(Connection con, String id, Collection<String> enabled)
    throws Exception {
    // Passes only the roles to enable and leaves every other attach argument null.
    return mgr.attachSessionByID(con, id, enabled, null, null, null, null);
  }

  @Test
  public void createsSessionsForEachKindOfUser() throws Exception {
    try (Connection con = db.getConnection()) {
      Session s = mgr.createSession(con, "ALICE", "c-create", value("NS", "A", "1"));
      // The id is 32 upper-case hex characters.
      assertTrue(s.getId().matches("[0-9A-F]{32}"));
      // The row records ALICE's principal id 101 and the cookie, and the manager also caches the
      // new session.
      assertEquals("101", Fixture.session(db, s.getId(), "user#"));
      assertEquals("c-create", Fixture.session(db, s.getId(), "cookie"));
      assertNotNull(mgr.getSessionFromCache(s.getId()));

      String ext = mgr.createSession(con, new ExternalUser("EXT-1"), null, null).getId();
      assertEquals("EXT-1", Fixture.session(db, ext, "user_uuid"));
      String anon = mgr.createAnonymousSession(con, null, null).getId();
      assertEquals("ANONYMOUS", Fixture.session(db, anon, "username"));
      // The trusted forms set the row's trusted column to 1.
      String trusted = mgr.createSessionTrusted(con, new ExternalUser("EXT-2"), null, null).getId();
      assertEquals("EXT-2 1", Fixture.session(db, trusted, "username || ' ' || trusted"));
      String anonTrusted = mgr.createAnonymousSessionTrusted(con, null, null).getId();
      assertEquals("ANONYMOUS 1", Fixture.session(db, anonTrusted, "username || ' ' || trusted"));
    }
  }

  @Test
  public void refusesAnUnknownUserAndANullConnection() throws Exception {
    try (Connection con = db.getConnection()) {
      mgr.createSession(con, "BOB", null);
      fail();
    } catch (InvalidXSUserException expected) {
      // The unknown user surfaces as an InvalidXSUserException whose cause is the SQLException
      // carrying the database error code.
      assertEquals(46051, ((SQLException)expected.getCause()).getErrorCode());
    }
    try {
      // A null connection is refused with an XSException.
      mgr.createSession(null, "ALICE", null);
      fail();
    } catch (XSException expected) {
    }
  }

  @Test
  public void attachGivesTheUserRolesCookieAndNamespaces() throws Exception {
    try (Connection con = db.getConnection()) {
      Session s = mgr.createSession(con, "ALICE", "c-attach", value("NS", "A", "1"));
      // Granted roles are enabled unless disabled, and the dynamic role only on request. The
      // result is EMPLOYEE and MANAGER, minus MANAGER, plus AUDITOR.
      mgr.attachSession(con, s, Arrays.asList("AUDITOR"), Arrays.asList("MANAGER"), null, null, null);
      assertTrue(s.isAttached());
      assertEquals("ALICE", s.getCurrentUser().getName());
      assertEquals(101, s.getCurrentUser().getDBID());
      assertEquals(roles("EMPLOYEE", "AUDITOR"), roles(s.getEnabledRoles().toArray(new String[0])));
      assertEquals("c-attach", s.getCookie());
      assertEquals("1", s.getNamespace("NS").getAttribute("A").getValue());
      mgr.detachSession(s);

      // the other forms: by cookie; a cookie and roles; namespace names; roles and values
      Session byCookie = mgr.attachSessionByCookie(con, "c-attach", null, null, null, null, null);
      assertEquals(s.getId(), byCookie.getId());
      mgr.detachSession(byCookie);
      // Roles given to one attach do not carry over to the next. MANAGER, disabled before, is
      // enabled again here.
      mgr.attachSession(con, s, "c-attach", Arrays.asList("AUDITOR"));
      assertEquals(roles("EMPLOYEE", "MANAGER", "AUDITOR"), roles(s.getEnabledRoles().toArray(new String[0])));
      mgr.detachSession(s);
      // Naming only the namespace loads its stored value, 1.
      mgr.attachSession(con, s, null, null, Arrays.asList("NS"));
      assertEquals("1", s.getNamespace("NS").getAttribute("A").getValue());
      mgr.detachSession(s);
      // Disabling EMPLOYEE leaves only MANAGER enabled. The namespace value passed at attach
      // replaces 1 with 2.
      mgr.attachSession(con, s, null, Arrays.asList("EMPLOYEE"), value("NS", "A", "2"), (Timestamp)null);
      assertEquals(roles("MANAGER"), roles(s.getEnabledRoles().toArray(new String[0])));
      assertEquals("2", s.getNamespace("NS").getAttribute("A").getValue());
    }
  }

  /** The cache says roles are unchanged, but another attach moved the session's role version. */
  @Test
  public void retriesWithFullRolesWhenTheRoleVersionMoved() throws Exception {
    try (Connection con = db.getConnection()) {
      String id = mgr.createSession(con, "ALICE", null).getId();
      // The first attach by id with AUDITOR brings the row's role version to 1.
      mgr.detachSession(attachById(con, id, Arrays.asList("AUDITOR")));
      assertEquals("1", Fixture.session(db, id, "role_version"));
      Session other = attachById(con, id, Arrays.asList("AUDITOR"));
      // this form sends the roles without recording them in the cache
      mgr.attachSession(con, other, null, null, (Collection<NamespaceValue>)null, null);
      // The detach of this second attach leaves the row at version 2.
      mgr.detachSession(other);
      assertEquals("2", Fixture.session(db, id, "role_version"));

      // This attach sends the same roles as the first one but at a stale version. It still
      // succeeds, ending at version 3 with all three roles, both in the row and in the session
      // info.
      Session s = attachById(con, id, Arrays.asList("AUDITOR"));
      assertEquals("3", Fixture.session(db, id, "role_version"));
      assertEquals(roles("EMPLOYEE", "MANAGER", "AUDITOR"), roles(s.getEnabledRoles().toArray(new String[0])));
      assertEquals(3, ((SessionImpl)s).getSessionInfo().getRoleVersion());
    }
  }

  @Test
  public void refusesToAttachAnUnknownId() throws Exception {
    try (Connection con = db.getConnection()) {
      // A well-formed id with no row is refused with InvalidSessionException.
      attachById(con, "00112233445566778899AABBCCDDEEFF", null);
      fail();
    } catch (InvalidSessionException expected) {
    }
  }

  @Test
  public void detachMergesIntoTheCacheSaveKeepsAndAbortDiscards() throws Exception {
    try (Connection con = db.getConnection()) {
      String id = mgr.createSession(con, "ALICE", null).getId();
      Session s = attachById(con, id, Arrays.asList("AUDITOR"));
      mgr.createAttribute(mgr.createNamespace(s, "APP"), "X", "1", null);
      // Detaching merges the new APP namespace into the manager's cached session.
      mgr.detachSession(s);
      assertFalse(s.isAttached());
      assertEquals("1", mgr.getSessionFromCache(id).getNamespace("APP").getAttribute("X").getValue());

      s = attachById(con, id, null);
      SessionNamespace ns = s.getNamespace("APP");
      mgr.setAttribute(ns, "X", "2");
      // Saving keeps X=2 and leaves the session attached.
      mgr.saveSession(s);
      assertTrue(s.isAttached());
      mgr.setAttribute(ns, "X", "3");
      // Aborting drops X=3 and detaches the session, so the next attach reads 2.
      mgr.abortSession(s);
      assertFalse(s.isAttached());
      assertEquals("2", attachById(con, id, null).getNamespace("APP").getAttribute("X").getValue());
    }
  }

  @Test
  public void refusesToDetachASessionNotAttached() throws Exception {
    try (Connection con = db.getConnection()) {
      // This session was created but never attached.
      mgr.detachSession(mgr.createSession(con, "ALICE", null));
      fail();
    } catch (NotAttachedException expected) {
    }
  }

  @Test
  public void destroyForgetsTheSessionByIdAndByCookie() throws Exception {
    try (Connection con = db.getConnection()) {
      // The loop runs once without a cookie and once with one. In both cases destroy removes the
      // row and the cache entry, and a later attach by id fails.
      for (String cookie : new String[] { null, "c-destroy" }) {
        Session s = mgr.createSession(con, "ALICE", cookie);
        String id = s.getId();
        mgr.destroySession(con, s);
        assertNull(Fixture.session(db, id, "username"));
        assertNull(mgr.getSessionFromCache(id));
        try {
          attachById(con, id, null);
          fail();
        } catch (InvalidSessionException expected) {
        }
      }
    }
  }

  @Test
  public void assignsAUserToAnAnonymousSession() throws Exception {
    try (Connection con = db.getConnection()) {
      Session s = mgr.createAnonymousSession(con, null, null);
      mgr.attachSession(con, s, null, null, null, null, null);
      // Assigning ALICE gives her granted roles with MANAGER disabled and AUDITOR enabled.
      mgr.assignUser(s, "ALICE", Arrays.asList("AUDITOR"), Arrays.asList("MANAGER"), null, null);
      assertEquals(101, s.getCurrentUser().getDBID());
      assertEquals(roles("EMPLOYEE", "AUDITOR"), roles(s.getEnabledRoles().toArray(new String[0])));

      Session e = mgr.createAnonymousSession(con, null, null);
      mgr.attachSession(con, e, null, null, null, null, null);
      // An external user gets its id as both the user UUID and the row's username, and no roles.
      mgr.assignUser(e, new ExternalUser("EXT-3"), null, null, null, null, null);
      assertEquals("EXT-3", e.getCurrentUser().getUUID());
      assertEquals("EXT-3", Fixture.session(db, e.getId(), "username"));
      assertTrue(e.getEnabledRoles().isEmpty());
    }
  }

  @Test
  public void setsTheCookieAndTheInactivityTimeout() throws Exception {
    try (Connection con = db.getConnection()) {
      String id = mgr.createSession(con, "ALICE", "c-old").getId();
      Session s = attachById(con, id, null);
      // Both changes reach the row while the session is attached.
      mgr.setCookie(s, "c-new");
      mgr.setInactivityTimeout(s, 77);
      assertEquals("c-new 77", Fixture.session(db, id, "cookie || ' ' || timeout"));
      mgr.detachSession(s);

      // The new cookie finds the session with the new timeout in its session info. The old cookie
      // no longer finds it.
      s = mgr.attachSessionByCookie(con, "c-new", null, null, null, null, null);
      assertEquals(id, s.getId());
      assertEquals(77, ((SessionImpl)s).getSessionInfo().getInactivityTimeout());
      mgr.detachSession(s);
      try {
        mgr.attachSessionByCookie(con, "c-old", null, null, null, null, null);
        fail();
      } catch (InvalidSessionException expected) {
      }
    }
  }
}
