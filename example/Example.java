/*
 * Seeds the security tables of an in-memory H2 database through an admin connection, then gets a
 * session manager and takes one session of user ALICE through its whole life on a second
 * connection: create, attach, two ACL checks and a privilege listing, a namespace with one
 * attribute, detach and destroy. Each step prints what the session or the access check reports, so
 * the output shows the state after each call. The seeding has to come first, because the session
 * is created for ALICE and the checks name ACL 401, and only those rows define either.
 */
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;

import oracle.security.xs.AclId;
import oracle.security.xs.Session;
import oracle.security.xs.SessionNamespace;
import oracle.security.xs.XSAccessController;
import oracle.security.xs.XSSessionManager;
import oracle.security.xs.internal.XSSessionManagerImpl;
import xsdb.XSDatabase;

/**
 * Plays the database administrator on the database stand-in, then runs a session through the
 * library: create, attach, ACL checks, a namespace attribute, detach, destroy.
 */
public class Example {
  public static void main(String[] args) throws Exception {
    XSDatabase db = new XSDatabase("jdbc:h2:mem:example", "APPSERVER");

    // A user ALICE with the role EMPLOYEE; a security class DOCS with VIEW and MANAGE (an
    // aggregate that implies VIEW); ACL 401 grants VIEW to EMPLOYEE and denies MANAGE.
    try (Connection admin = db.getConnection(); Statement st = admin.createStatement()) {
      st.execute("insert into SYS.xs$prin(prin#, name, type) values (101, 'ALICE', 0)");
      st.execute("insert into SYS.xs$prin(prin#, name, type) values (102, 'EMPLOYEE', 1)");
      st.execute("insert into SYS.xs$role_grant values (101, 102)");
      st.execute("insert into SYS.xs$seccls(sc#, name) values (201, 'DOCS')");
      st.execute("insert into SYS.xs$priv values (301, 201, 'VIEW')");
      st.execute("insert into SYS.xs$priv values (302, 201, 'MANAGE')");
      st.execute("insert into SYS.xs$aggr_priv values (302, 301)");
      st.execute("insert into SYS.xs$acl(acl#, sc#, parent_acl#, acl_flag) values (401, 201, 0, 0)");
      st.execute("insert into SYS.xs$ace(acl#, order#, ace_type, prin#, prin_type) values (401, 1, 1, 102, 1)");
      st.execute("insert into SYS.xs$ace_priv values (401, 1, 301)");
      st.execute("insert into SYS.xs$ace(acl#, order#, ace_type, prin#, prin_type) values (401, 2, 0, 102, 1)");
      st.execute("insert into SYS.xs$ace_priv values (401, 2, 302)");
    }

    // 30 and 1000000 fill the idle minutes and cache size, in the argument order that
    // XSSessionManager documents for getSessionManager.
    XSSessionManager manager = XSSessionManagerImpl.getSessionManager(db, 30, 1000000);
    try (Connection con = db.getConnection()) {
      Session session = manager.createSession(con, "ALICE", "example-cookie");
      System.out.println("created session " + session.getId() + " with cookie " + session.getCookie());

      // Every role, namespace and timestamp argument is null, so this attach asks for no extra
      // roles, external roles or namespace values.
      manager.attachSession(con, session, null, null, null, null, null);
      System.out.println("attached: " + session.isAttached() + ", user "
                         + session.getCurrentUser().getName() + ", roles " + session.getEnabledRoles());

      AclId acl = new AclId(Arrays.asList(401L));
      // VIEW reaches ALICE through EMPLOYEE: the role grant links 101 to 102, and ACE 1 of ACL 401
      // gives privilege 301 to principal 102.
      System.out.println("VIEW granted on ACL 401: " + XSAccessController.checkAcl(session, acl, "VIEW"));
      // MANAGE is privilege 302, which appears only in ACE 2, the one with ace_type 0.
      System.out.println("MANAGE granted on ACL 401: " + XSAccessController.checkAcl(session, acl, "MANAGE"));
      System.out.println("privileges on ACL 401: " + XSAccessController.getPrivileges(session, acl));

      SessionNamespace ns = manager.createNamespace(session, "APP_CTX");
      manager.createAttribute(ns, "COLOR", "blue", null);
      System.out.println("namespace " + ns.getName() + ": COLOR = " + ns.getAttribute("COLOR").getValue());

      manager.detachSession(session);
      System.out.println("detached: attached is " + session.isAttached());
      manager.destroySession(con, session);
      System.out.println("destroyed: id is " + session.getId());
    }
    db.close();
  }
}
