/*
 * Applies server session events to one SessionImpl. onXSEvent tests bits of the event's session
 * flags and runs up to four independent blocks in a fixed order. Bit 1 refreshes session info,
 * user and cookie from the first session namespace once the event matches this session. Bit 2
 * rebuilds the enabled roles. Bit 4 applies namespaces, drops invalidated ones, reconciles cached
 * ACL results and marks the session attached. Bit 0x40 merges per-namespace changes. Most failures
 * are logged at SEVERE rather than thrown, so a partly applied event leaves the session in
 * whatever state had been reached.
 */
package oracle.security.xs.internal;

import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.internal.XSAttribute;
import oracle.jdbc.internal.XSEvent;
import oracle.jdbc.internal.XSEventListener;
import oracle.jdbc.internal.XSNamespace;
import oracle.jdbc.internal.XSPrincipal;
import oracle.jdbc.internal.XSSessionNamespace;
import oracle.security.xs.Role;
import oracle.security.xs.User;
import oracle.security.xs.XSException;
import oracle.security.xs.XSPrincipalException;

public class SessionEventListener
  implements XSEventListener
{
  private static Logger logger = Logger.getLogger("oracle.security.xs.internal.SessionEventListener");

  /**
   * Set once by the constructor; every block of onXSEvent reads and updates this session.
   */
  private SessionImpl session = null;
  private static String fixedAcl = "00000000000000000000000000000000";

  /**
   * The three masks are single bits (1 << 10, 1 << 11 and 1 << 8). The 0x40 block tests them
   * against namespace and attribute flags.
   */
  final static long KZXSL_APPNSATTR_DEL = 1024L;

  final static long KZXSL_APPNSATTR_NSFL = 2048L;

  final static long KZXSL_APPNSATTR_NS = 256L;

  public SessionEventListener(SessionImpl session)
  {
    this.session = session;
  }

  public void onXSEvent(XSEvent event)
  {
    // Elapsed time is measured only when FINEST is enabled; otherwise startTime stays 0 and the
    // closing log is skipped.
    long startTime = 0L;
    if (logger.isLoggable(Level.FINEST)) {
      startTime = System.nanoTime();
    }

    if ((event.getSessionFlags() & 1L) > 0L) {
      // Bit 0x20000000 picks the boolean passed to setTrusted, so each bit-1 event overwrites the
      // previous setting.
      if ((event.getSessionFlags() & 0x20000000L) > 0L)
        this.session.getSessionInfo().setTrusted(true);
      else {
        this.session.getSessionInfo().setTrusted(false);
      }

      // Only element 0 is read, so the array must have at least one element.
      XSSessionNamespace[] ns = event.getSessionNamespaces();

      String probeSessID = SessionUtil.toString(ns[0].getSessionId());
      String probeSessKey = SessionUtil.toString(ns[0].getCookie());

      boolean cookieReturnedFromServer = false;
      // With a non-empty cookie, the event is ignored only when both the cookie and the id differ
      // from the stored ones. Example: stored cookie "c1" and key "k1", event cookie "c2" and id
      // "k1": the event is applied and cookieReturnedFromServer is true. Without a cookie, the id
      // alone must match.
      if ((probeSessID != null) && (probeSessKey != null) && (probeSessKey.length() > 0)) {
        if ((!probeSessKey.equals(this.session.getSessionInfo().getSessionCookie())) && 
          (!probeSessID.equals(this.session.getSessionInfo().getKey()))) {
          return;
        }
        cookieReturnedFromServer = true;
      } else {
        if ((probeSessID == null) || (!probeSessID.equals(this.session.getSessionInfo().getKey())))
        {
          return;
        }

      }

      this.session.getSessionInfo().setParentSession(this.session);

      this.session.getSessionInfo().setAttachTimestamp(System.currentTimeMillis());

      if (this.session.isSecManInitialized()) {
        try {
          // The cache flags are narrowed to int; the call is skipped until the security manager is
          // initialized.
          this.session.getSessionManager().getCacheManager().setUpdateCacheAction((int)event.getCacheFlags());
        }
        catch (XSException e) {
          logger.log(Level.SEVERE, "error CacheManager().setUpdateCacheAction", e);
        }
      }

      XSPrincipal principal = ns[0].getPrincipal();
      String uuid = SessionUtil.toString(principal.getUUID());
      // The existing user is checked with verify before being replaced. If the principal is
      // rejected, the previous user is kept and the problem is only logged.
      User sessionUser = this.session.getCurrentUser();
      if (sessionUser != null) {
        sessionUser.verify(principal.getName(), uuid, principal.getDatabaseId());
      }
      try {
        this.session.setCurrentUser(new User(principal.getName(), uuid, principal.getDatabaseId()));
      } catch (XSPrincipalException e) {
        logger.log(Level.SEVERE, "Server sent invalid user information:" + principal);
      }
      if ((probeSessKey != null) && (probeSessKey.length() > 0)) {
        // The cookie is registered in the manager cache only when none is stored or a cookie
        // passed the match above. It is stored on the session below even if registration fails.
        if ((this.session.getSessionInfo().getSessionCookie() == null) || (cookieReturnedFromServer)) {
          try
          {
            // Registers the cookie under this session's ID in the cache selected by the dispatcher
            // sid.
            SessionManagerCache.get(this.session.getDispatcherSid())
              .addToCookieCache(probeSessKey, this.session.getSessionInfo().getSessionID());

            this.session.getSessionInfo().setSessionCookie(probeSessKey);
          }
          catch (XSException e)
          {
            logger.log(Level.SEVERE, "Session Manager cannot be null", e);
          }

        }
        this.session.getSessionInfo().setSessionCookie(probeSessKey);
      }
      else {
        // An absent or empty cookie clears the stored cookie.
        this.session.getSessionInfo().setSessionCookie(null);
      }

      if (ns[0].getProxyId() != null)
        this.session.getSessionInfo().setProxyID(SessionUtil.toString(ns[0].getProxyId()).toCharArray());
      this.session.getSessionInfo().setCreatorID(ns[0].getCreatedBy());
      this.session.getSessionInfo().setUpdatorID(ns[0].getUpdatedBy());

      this.session.getSessionInfo().setCreateTime(
        Utils.convertTZtoGreorian(ns[0].getCreateTimestamp(), this.session.getConnection()));
      this.session.getSessionInfo().setLastAuthTime(
        Utils.convertTZtoGreorian(ns[0].getAuthTimestamp(), this.session.getConnection()));
      this.session.getSessionInfo().setAccessTime(
        Utils.convertTZtoGreorian(ns[0].getAccessTimestamp(), this.session.getConnection()));

      // The single server timeout feeds both the inactivity and the authentication timeout.
      this.session.getSessionInfo().setInactivityTimeout(ns[0].getTimeout());
      this.session.getSessionInfo().setAuthenticationTimeout(ns[0].getTimeout());
      this.session.getSessionInfo().setSessionACL(fixedAcl.toCharArray());
    }

    // Roles are rebuilt from scratch. Both maps and the ACL result cache are cleared first, so no
    // result computed for the old role set remains. A role the server sends malformed is logged
    // and skipped; the others are still added.
    if ((event.getSessionFlags() & 2L) > 0L) {
      this.session.getSessionInfo().enabledRolesHT.clear();

      this.session.getSessionInfo().enabledRoleNamesHT.clear();

      this.session.setSessionRolesChange();

      this.session.clearAclResultCache();
      this.session.getSessionInfo().setRoleVersion(event.getRoleVersion());
      for (XSPrincipal sessionRole : event.getSessionRoles()) {
        Role role = null;
        try {
          role = new Role(sessionRole.getName(), 
            SessionUtil.toString(sessionRole.getUUID()), sessionRole.getDatabaseId());
        }
        catch (XSPrincipalException e) {
          logger.log(Level.SEVERE, "server sent invalid role: " + sessionRole);
          continue;
        }

        // Each role is indexed both by database id and by name.
        this.session.getSessionInfo().enabledRolesHT.put(role.getDBID(), role);

        this.session.getSessionInfo().enabledRoleNamesHT.put(role.getName(), role);
      }
    }

    if ((event.getSessionFlags() & 0x4) > 0L) {
      XSNamespace[] nsTemp = event.getNamespaces();
      for (XSNamespace element : nsTemp) {
        // Each namespace is applied through SessionUtil.setNSAttributes with 0 as the last
        // argument.
        SessionUtil.setNSAttributes(element, this.session, 0);
      }

      SessionInfo info = null;
      try {
        // If the lookup fails, info stays null, and the cached copy is neither trimmed nor
        // reconciled.
        info = this.session.getSessionManager().getCacheManager().getSessionFromCache(
          new String(this.session.getSessionInfo().getSessionID()));
      } catch (XSException e) {
        logger.log(Level.SEVERE, "error on CacheManager().getSessionFromCache", e);
      }
      // Element 0 of the invalid list carries only the detach timestamp; each later element names
      // a namespace to remove from this session and from the cached copy.
      for (int i = 0; i < event.getInvalidNamespaces().length; i++) {
        XSNamespace result = event.getInvalidNamespaces()[i];

        if (i == 0) {
          try {
            // The detach timestamp is updated only for a non-empty timestamp and a live
            // connection. Otherwise changed namespaces below get the detach timestamp the info
            // already held.
            if ((result.getTimestamp() != null) && (result.getTimestamp().toBytes() != null) && (result.getTimestamp().toBytes().length > 0) && (this.session.getConnection() != null))
            {
              this.session.getSessionInfo().setDetachTimestamp(
                result.getTimestamp().timestampValue(this.session.getConnection()));
            }
          } catch (Exception e) {
            logger.log(Level.SEVERE, 
              "server sent invalid ns timestamp:" + result.getTimestamp(), e);
          }

          if (this.session.didNamespaceChange()) {
            for (SessionNamespaceImpl ns : this.session.getSessionInfo().getNamespaces())
              if (ns.isChanged())
                ns.setTimestamp(this.session.getSessionInfo().getDetachTimestamp());
          }
        }
        else {
          String nsName = result.getNamespaceName();
          this.session.getSessionInfo().removeNamespace(nsName);
          if (info != null)
            synchronized (info) {
              info.removeNamespace(nsName);
            }
        }
      }

      // The cached results hold for the user and the role version they were evaluated for; those
      // of another are dropped instead of copied.
      User user = this.session.getCurrentUser(), cachedUser = info == null ? null : info.getSessionUser();
      if (info != null && (cachedUser == null || user == null || cachedUser.getDBID() != user.getDBID()
          || info.getRoleVersion() != this.session.getSessionInfo().getRoleVersion()))
        info.clearAclResults();
      this.session.getSessionInfo().copyCachedACLResults(info);

      // Only this block marks the session attached.
      this.session.setAttached(true);
    }

    // One try surrounds the whole loop, so an exception in one namespace abandons the namespaces
    // after it.
    if ((event.getSessionFlags() & 0x40) > 0L) {
      try
      {
        XSNamespace[] nsTemp = event.getNamespaces();
        for (XSNamespace element : nsTemp) {
          String nsName = element.getNamespaceName();
          long mask = element.getFlag();
          String handler = element.getNamespaceHandler();

          // Only the first ACL id is used, so the list must be non-empty.
          long acl = element.getACLIdList()[0];

          SessionNamespaceImpl sessionNS = this.session.getSessionInfo().getNamespace(nsName);
          // An unknown namespace whose DEL bit is set stays null; its timestamp and attributes are
          // then skipped.
          if (sessionNS == null) {
            // An unknown namespace is created only when its DEL bit is clear.
            if ((mask & KZXSL_APPNSATTR_DEL) == 0L) {
              sessionNS = new SessionNamespaceImpl(nsName, handler, acl);
              sessionNS.setChangeFlag(65536L);
              this.session.getSessionInfo().addNamespace(sessionNS);
            }
          } else {
            // An existing namespace always takes the new ACL, whatever the mask says.
            sessionNS.setACL(acl);

            if ((mask & KZXSL_APPNSATTR_DEL) == 0L)
            {
              // With DEL clear and NSFL set, the namespace is replaced by a fresh instance. With DEL
              // and NS both set, it is flagged deleted and unlinked from its session.
              if ((mask & KZXSL_APPNSATTR_NSFL) != 0L) {
                this.session.getSessionInfo().removeNamespace(nsName);
                sessionNS = new SessionNamespaceImpl(nsName, handler, acl);
                sessionNS.setChangeFlag(65536L);
                this.session.getSessionInfo().addNamespace(sessionNS);
              }
            } else if ((mask & KZXSL_APPNSATTR_NS) != 0L) {
              sessionNS.setChangeFlag(SessionNamespaceImpl.NS_DELETED);
              sessionNS.setParentSession(null);
            }

          }

          try
          {
            // Uses the event timestamp when it is non-empty and a connection exists; otherwise it
            // uses new Timestamp(0L), the epoch. A conversion failure is logged and attribute
            // processing continues.
            if ((element.getTimestamp() != null) && (element.getTimestamp().toBytes() != null) && (element.getTimestamp().toBytes().length > 0) && (this.session.getConnection() != null) && (sessionNS != null)) {
              sessionNS.setTimestamp(
                element.getTimestamp().timestampValue(this.session.getConnection()));
            } else if (sessionNS != null)
              sessionNS.setTimestamp(new Timestamp(0L));
          }
          catch (Exception e)
          {
            logger.log(Level.SEVERE, 
              "server sent invalid ns timestamp:" + element.getTimestamp(), e);
          }

          // Each attribute with its DEL bit set is deleted; otherwise its value is set along with
          // its own flag mask.
          for (XSAttribute element2 : element.getAttributes()) {
            long attrMask = element2.getFlag();
            if (sessionNS != null)
              if ((attrMask & KZXSL_APPNSATTR_DEL) != 0L)
                sessionNS.deleteAttributeDirectly(element2.getAttributeName());
              else {
                sessionNS.setAttributeValue(element2.getAttributeName(), 
                  element2.getAttributeValue(), true, 
                  attrMask);
              }
          }
        }
      }
      catch (Exception e)
      {
        logger.log(Level.SEVERE, "error applying the namespaces of an event", e);
      }

    }

    // Reports the nanoseconds elapsed since startTime.
    if (logger.isLoggable(Level.FINEST))
      logger.log(
        Level.FINEST, 
        " Thread-" + Thread.currentThread().getId() + " attach, session=" + this.session.getId() + " postprocessing time=" + (
        System.nanoTime() - startTime));
  }
}
