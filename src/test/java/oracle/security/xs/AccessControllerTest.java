/*
 * Checks what checkAcl and getPrivileges answer for one attached session against a fixed policy
 * that is loaded once for the whole class. policy() writes the principals, classes, privileges,
 * ACLs and ACEs through Fixture SQL, then creates a manager and attaches ALICE on one connection.
 * Every test reads that same session. Only the date test adds a row, ACL 408, and no other test
 * reads it. Each ACL from 401 to 412 isolates one rule: the first applying ACE, inverted
 * principals, aggregates and parent-class privileges, start and end dates, parent ACLs, and id
 * lists with operators.
 */
package oracle.security.xs;

import static oracle.security.xs.internal.Fixture.ace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import oracle.security.xs.internal.AclEvaluator;
import oracle.security.xs.internal.AuthResult;
import oracle.security.xs.internal.Fixture;
import oracle.security.xs.internal.SessionImpl;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import xsdb.XSDatabase;

/**
 * checkAcl and getPrivileges for ALICE (user 101, role EMP 102; role MGR 104 not hers) over the
 * class DOCS (VIEW, EDIT, MANAGE = VIEW + EDIT) whose parent class BASE defines READ.
 */
public class AccessControllerTest {
  /**
   * These ids match the xs$priv and xs$prin rows written in policy(). ALL is the privilege id that
   * ACL 404 grants as its all-privilege.
   */
  private static final long VIEW = 301, EDIT = 302, MANAGE = 303, READ = 300, ALL = 2147483647L;
  private static final long ALICE = 101, EMP = 102, MGR = 104;
  /**
   * Markers that walk places between ACL ids: AND joins two operands, and OPEN and CLOSE group a
   * list. The (int) cast in walk keeps their low 32 bits, so each marker still takes exactly 4
   * bytes.
   */
  private static final long AND = 0x80000010L, OPEN = 0x80000011L, CLOSE = 0x80000012L;

  private static XSDatabase db;
  private static Connection con;
  private static XSSessionManager mgr;
  private static Session alice;

  @BeforeClass
  public static void policy() throws Exception {
    db = Fixture.database();
    Fixture.user(db, ALICE, "ALICE");
    Fixture.sql(db,
      "insert into SYS.xs$prin(prin#, name, type) values (102, 'EMP', 1)",
      "insert into SYS.xs$prin(prin#, name, type) values (104, 'MGR', 1)",
      "insert into SYS.xs$role_grant values (101, 102)",
      "insert into SYS.xs$seccls(sc#, name) values (200, 'BASE')",
      "insert into SYS.xs$seccls(sc#, name) values (201, 'DOCS')",
      "insert into SYS.xs$seccls(sc#, name) values (202, 'OTHER')",
      "insert into SYS.xs$seccls_h values (201, 200)",
      "insert into SYS.xs$priv values (300, 200, 'READ')",
      "insert into SYS.xs$priv values (301, 201, 'VIEW')",
      "insert into SYS.xs$priv values (302, 201, 'EDIT')",
      "insert into SYS.xs$priv values (303, 201, 'MANAGE')",
      "insert into SYS.xs$priv values (310, 202, 'PRINT')",
      "insert into SYS.xs$aggr_priv values (303, 301)",
      "insert into SYS.xs$aggr_priv values (303, 302)",
      "insert into SYS.xs$acl(acl#, sc#, parent_acl#, acl_flag) select x, 201, 0, 0 from system_range(401, 407)",
      "insert into SYS.xs$acl(acl#, sc#, parent_acl#, acl_flag) values (410, 201, 0, 0)",
      "insert into SYS.xs$acl(acl#, sc#, parent_acl#, acl_flag) values (411, 201, 410, 1)",
      "insert into SYS.xs$acl(acl#, sc#, parent_acl#, acl_flag) values (412, 201, 410, 2)");
    // 401: the first applying ACE decides
    ace(db, 401, 1, true, EMP, VIEW);
    // This deny never decides VIEW for ALICE, because ACE 1 has already granted VIEW through her
    // role EMP.
    ace(db, 401, 2, false, ALICE, VIEW);
    // This is the first ACE naming EDIT that applies to ALICE, so EDIT is denied even though ACE 4
    // grants it.
    ace(db, 401, 3, false, ALICE, EDIT);
    ace(db, 401, 4, true, EMP, EDIT);
    // 402: inverted principals
    ace(db, 402, 1, true, MGR, true, null, null, VIEW);
    // The ACE is inverted on EMP, which ALICE has, so it does not apply and EDIT stays ungranted.
    ace(db, 402, 2, true, EMP, true, null, null, EDIT);
    // 403: an aggregate, and a privilege of the parent class
    ace(db, 403, 1, true, EMP, MANAGE);
    // READ is defined on BASE, the parent class of DOCS, yet an ACL of class DOCS can still grant
    // it.
    ace(db, 403, 2, true, ALICE, READ);
    // 404: the all-privilege after a deny
    ace(db, 404, 1, false, EMP, EDIT);
    // This grants every privilege, but ACE 1 has already denied EDIT, so only the other privileges
    // are granted.
    ace(db, 404, 2, true, EMP, ALL);
    // 405: start and end dates
    long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
    Timestamp past = new Timestamp(now - day), longAgo = new Timestamp(now - 2 * day);
    Timestamp future = new Timestamp(now + day);
    // This ACE ended yesterday and has no start, so it is skipped and VIEW falls through to ACE 4.
    ace(db, 405, 1, false, EMP, false, null, past, VIEW);
    // This ACE starts tomorrow, so it is skipped and EDIT falls through to ACE 4.
    ace(db, 405, 2, false, EMP, false, future, null, EDIT);
    // Its window closed yesterday and no later ACE names READ, so READ is not granted.
    ace(db, 405, 3, true, EMP, false, longAgo, past, READ);
    // Running from yesterday to tomorrow, this is the only ACE in effect now for VIEW and EDIT.
    ace(db, 405, 4, true, EMP, false, past, future, VIEW, EDIT);
    // 406 denies VIEW; 407 decides nothing on VIEW
    ace(db, 406, 1, false, EMP, VIEW);
    ace(db, 407, 1, true, EMP, EDIT);
    // 410 the parent of 411 (extends it) and of 412 (constrained by it)
    ace(db, 410, 1, true, EMP, VIEW);
    ace(db, 410, 2, false, EMP, EDIT);
    ace(db, 410, 3, true, EMP, READ);
    // ACL 411 extends 410 (acl_flag 1). Its deny of READ overrides the parent's grant, and its
    // grant of EDIT overrides the parent's deny.
    ace(db, 411, 1, false, EMP, READ);
    ace(db, 411, 2, true, EMP, EDIT);
    // ACL 412 is constrained by 410 (acl_flag 2). It grants VIEW and EDIT but not READ, so only
    // what 410 also grants survives, which is VIEW.
    ace(db, 412, 1, true, EMP, VIEW, EDIT);

    // One manager and one attached ALICE session serve every test. The connection stays open until
    // close().
    mgr = Fixture.manager(db);
    con = db.getConnection();
    alice = Fixture.attached(mgr, con, "ALICE");
  }

  @AfterClass
  public static void close() throws Exception {
    con.close();
    db.close();
  }

  /**
   * The ids are boxed by hand because Arrays.asList on a long[] yields a one-element list holding
   * the array, not a List<Long>.
   */
  private static AclId acl(long... ids) {
    Long[] boxed = new Long[ids.length];
    for (int i = 0; i < ids.length; i++)
      boxed[i] = ids[i];
    return new AclId(Arrays.asList(boxed));
  }

  /**
   * Checks all the given privileges in one call. It is true only if each of them is granted, as
   * the VIEW plus EDIT case on 401 shows.
   */
  private static boolean check(long acl, String... privileges) throws Exception {
    return XSAccessController.checkAcl(alice, acl(acl), Arrays.asList(privileges));
  }

  /**
   * Copies and sorts the names so that assertEquals compares contents whatever order the returned
   * collection has.
   */
  private static List<String> sorted(Collection<String> names) {
    List<String> list = new ArrayList<String>(names);
    Collections.sort(list);
    return list;
  }

  /** The id list as raw bytes, 4 bytes a big-endian id. */
  private static boolean walk(long... ids) throws Exception {
    // Each id takes 4 bytes, written by putInt in big-endian order, which is the ByteBuffer
    // default.
    ByteBuffer raw = ByteBuffer.allocate(4 * ids.length);
    for (long id : ids)
      raw.putInt((int)id);
    return XSAccessController.checkAcl(alice, raw.array(), "VIEW");
  }

  @Test
  public void checkAclAnswersForTheSessionsUserAndRoles() throws Exception {
    // The single-name and list overloads give the same answers as check().
    assertTrue(XSAccessController.checkAcl(alice, acl(401), "VIEW"));
    assertFalse(XSAccessController.checkAcl(alice, acl(401), "EDIT"));
    assertTrue(XSAccessController.checkAcl(alice, acl(403), Arrays.asList("VIEW", "READ")));
    // Here the AclId is built from raw bytes instead of a list of ids.
    assertFalse(XSAccessController.checkAcl(alice, new AclId(new byte[] {0, 0, 1, (byte)0x91}), "EDIT"));
  }

  @Test
  public void getPrivilegesNamesEachGrantedPrivilegeOnce() throws Exception {
    // Only VIEW is granted on 401, because ACE 3 denies EDIT before ACE 4 is reached.
    assertEquals(Arrays.asList("VIEW"), sorted(XSAccessController.getPrivileges(alice, acl(401))));
    // Across two ACLs each name appears once. VIEW, granted by both, is not repeated. The
    // aggregate MANAGE is listed besides the VIEW and EDIT it covers. EDIT is present even though
    // 401 on its own denies it.
    assertEquals(Arrays.asList("EDIT", "MANAGE", "READ", "VIEW"),
                 sorted(XSAccessController.getPrivileges(alice, acl(403, 401))));
  }

  @Test
  public void firstApplyingAceDecidesAndInvertedPrincipalsApplyToOthers() throws Exception {
    assertTrue(check(401, "VIEW"));
    assertFalse(check(401, "EDIT"));
    // A list passes only when every privilege in it is granted, and EDIT fails here.
    assertFalse(check(401, "VIEW", "EDIT"));
    assertTrue(check(402, "VIEW"));
    assertFalse(check(402, "EDIT"));
  }

  @Test
  public void aggregateParentClassAndAllPrivileges() throws Exception {
    // MANAGE itself, the two privileges it aggregates, and READ from the parent class all pass.
    assertTrue(check(403, "MANAGE", "VIEW", "EDIT", "READ"));
    // The all-privilege grant covers VIEW and READ but not EDIT, which the earlier deny decides.
    assertTrue(check(404, "VIEW", "READ"));
    assertFalse(check(404, "EDIT"));
    // PRINT belongs to a class the ACL does not use; NOSUCH to none
    assertFalse(check(403, "PRINT"));
    // An unknown name makes the whole list false rather than raising an exception.
    assertFalse(check(403, "VIEW", "NOSUCH"));
  }

  @Test
  public void aceDatesBoundWhenAnAceApplies() throws Exception {
    // the expired deny without a start date is skipped, as is the deny not started yet
    assertTrue(check(405, "VIEW", "EDIT"));
    // READ's only ACE expired yesterday, so nothing grants it.
    assertFalse(check(405, "READ"));
    // a result holds only until the end date of an ACE that applied
    Fixture.sql(db, "insert into SYS.xs$acl(acl#, sc#, parent_acl#, acl_flag) values (408, 201, 0, 0)");
    // ACL 408 grants VIEW only until one second after this line runs.
    ace(db, 408, 1, true, EMP, false, null, new Timestamp(System.currentTimeMillis() + 1000), VIEW);
    assertTrue(check(408, "VIEW"));
    // The sleep of 1100 ms outlasts the 1000 ms end date, so the second check must not reuse the
    // earlier granted answer.
    Thread.sleep(1100);
    assertFalse(check(408, "VIEW"));
  }

  @Test
  public void parentAclExtendsOrConstrains() throws Exception {
    // extends: union, the local ACL's decision wins
    assertTrue(check(411, "VIEW", "EDIT"));
    // 411's own deny of READ wins over the grant from its parent 410.
    assertFalse(check(411, "READ"));
    // constrained: intersection, any deny wins
    assertTrue(check(412, "VIEW"));
    // EDIT fails because 412 grants it but 410 denies it. READ fails because 410 grants it but 412
    // does not.
    assertFalse(check(412, "EDIT"));
    assertFalse(check(412, "READ"));
    // the check of one privilege agrees: granted only where both 412 and 410 grant
    SessionImpl s = (SessionImpl)alice;
    // For a single privilege id, checkAclResult returns 1 for VIEW, which both ACLs grant. It
    // returns 3 for READ, granted only by the parent, and also 3 for MANAGE, which neither ACL
    // grants.
    assertEquals(1, AclEvaluator.checkAclResult(s, 412, VIEW, new AuthResult()));
    assertEquals(3, AclEvaluator.checkAclResult(s, 412, READ, new AuthResult()));
    assertEquals(3, AclEvaluator.checkAclResult(s, 412, MANAGE, new AuthResult()));
  }

  @Test
  public void idListWalksAndOperandsAndParentheses() throws Exception {
    // With 407 first, which decides nothing on VIEW, the grant in 401 answers. With 406 first, its
    // deny makes the answer false.
    assertTrue(walk(407, 401));
    assertFalse(walk(406, 401));
    // AND needs both sides to grant. 402 grants VIEW through its inverted MGR ACE and 406 denies
    // it. 407 leaves VIEW undecided, and that side also fails.
    assertTrue(walk(401, AND, 402));
    assertFalse(walk(401, AND, 406));
    assertFalse(walk(401, AND, 407));
    // A parenthesised group acts as one operand. (407, 402) grants because 402 grants VIEW where
    // 407 is silent.
    assertTrue(walk(401, AND, OPEN, 407, 402, CLOSE));
    assertFalse(walk(OPEN, 401, CLOSE, AND, 406));
    assertFalse(walk(OPEN, 401, CLOSE, AND, OPEN, 406, CLOSE));
    // Both sides grant here: (407, 401) through 401, and (402) through 402.
    assertTrue(walk(OPEN, 407, 401, CLOSE, AND, OPEN, 402, CLOSE));
  }

  @Test
  public void badInputsAndDetachedSessionsAreRefused() throws Exception {
    try {
      // ACL id 0 is refused with an XSException instead of getting a false answer.
      XSAccessController.checkAcl(alice, acl(0), "VIEW");
      fail();
    } catch (XSException expected) {
    }
    try {
      // An empty privilege list is refused in the same way.
      XSAccessController.checkAcl(alice, acl(401), Collections.<String>emptyList());
      fail();
    } catch (XSException expected) {
    }
    // This session is created but never attached, so a check on it raises NotAttachedException.
    Session other = mgr.createSession(con, "ALICE", null);
    try {
      XSAccessController.checkAcl(other, acl(401), "VIEW");
      fail();
    } catch (NotAttachedException expected) {
    }
  }
}
