package oracle.security.xs;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.security.xs.internal.AclEvaluator;
import oracle.security.xs.internal.AclResults;
import oracle.security.xs.internal.SessionImpl;
import oracle.security.xs.internal.SessionUtil;
import oracle.security.xs.internal.Utils;

/**  
 *     <p> Provides a variety of methods to check ACLs for privileges
 *  associated with the session user. 
 *     <p> To use this class, the session must be attached.
 * 
*/
public class XSAccessController {

  private static Logger logger = Logger.getLogger("oracle.security.xs.XSAccessController");
  
  // markers inside an ACL id list: AND operator, opening and closing parenthesis
  private static final long aclAnd = 0x80000010L; 
  private static final long aclParenOpn = 0x80000011L;
  private static final long aclParenCls = 0x80000012L; 

  // decision codes used below: 1 granted, 2 denied, 3 no decision
  
  /**
   * Checks for privilege(s) on the ACL represented by the acl parameter of 
   * type AclId.
   * <p> It overloads checkAcl ( Session, long[], List&lt;String&gt; ).
   * @param session session
   * @param acl ACL ID
   * @param privileges list of privileges to be checked in the security class
   * @return true if the privileges are granted
   * @see oracle.security.xs.Session
   * @throws XSException for an invalid ACL or privilege list
   * @throws SQLException for SQL error
   * @throws NotAttachedException if session is not attached
   */
  public static boolean checkAcl(Session session, AclId acl, List <String> privileges) 
                                          throws SQLException, XSException, NotAttachedException
  {
    return checkAcl(session, acl.getIds(), privileges);
  }

  /**
   * Checks for a privilege on the ACL represented by the acl parameter of 
   * type AclId.
   * <p> A convenience method to avoid passing a list of privileges as
   * a list object.
   * @param session session
   * @param acl ACL ID
   * @param privilege name of the privilege to be checked in the security class
   * @return true if the privilege is granted, false otherwise
   * @see oracle.security.xs.Session
   * @throws XSException for an invalid ACL or privilege
   * @throws SQLException for SQL error
   * @throws NotAttachedException if session is not attached
   */
  public static boolean checkAcl(Session session, AclId acl, String privilege) 
                              throws SQLException, XSException, NotAttachedException
  {
    // The private check returns only 1 or 2, so this is true exactly when it grants.
    return (checkAcl(session, acl.getIds(), privilege) == 1); 
  }

  /**
   * Checks for privilege(s) on an ACL represented by the acl parameter of 
   * type byte array.
   * <p> Converts the byte array to a long array before checking privilege.
   * <p> It overloads checkAcl ( Session, long[], List&lt;String&gt; ).
   * @param session session
   * @param acl ACL
   * @param privileges list of privileges to be checked in ACL
   * @return true if the privileges are granted, false otherwise
   * @see oracle.security.xs.Session
   * @throws XSException for an invalid ACL or privilege list
   * @throws SQLException for SQL error
   * @throws NotAttachedException if session is not attached
   */
  public static boolean checkAcl(Session session, byte[] acl, List <String> privileges) 
                            throws SQLException, XSException, NotAttachedException
  {
    return checkAcl(session, Utils.u2i(acl), privileges);
  }

  /**
   * Checks for a privilege on an ACL represented by the acl parameter of 
   * type byte array.
   * <p> Convenience method that uses a privilege name instead of using one 
   * that is a part of a list. Converts the byte array to a long array before 
   * checking privilege.
   * @param session session
   * @param acl ACL
   * @param privilege name of privilege to be checked in ACL
   * @return true if the privilege is granted, false otherwise
   * @see oracle.security.xs.Session
   * @throws XSException for an invalid ACL or privilege
   * @throws SQLException for SQL error
   * @throws NotAttachedException if session is not attached
   */
  public static boolean checkAcl(Session session, byte[] acl, String privilege) 
                            throws SQLException, XSException, NotAttachedException 
  {
    return ((checkAcl(session, Utils.u2i(acl), privilege) == 1)); 

  }
  
  /**
   * Returns a list of all the unique privileges associated with the ACL 
   * represented by AclId.
   * @param session Session
   * @param acl ACL
   * @return list of unique privileges
   * @see oracle.security.xs.Session
   * @throws XSException for input exception
   * @throws SQLException for SQL error
   * @throws NotAttachedException if the session is not attached
   */
  public static Collection<String> getPrivileges(Session session, AclId acl) 
                    throws SQLException,  XSException, NotAttachedException 
  {
    return ((SessionImpl)session).getPrivileges(acl);
  }

  /**
   * Returns a list of all the unique privileges associated with the ACL 
   * represented by the byte array.
   * @param session Session
   * @param acl ACL
   * @return list of unique privileges
   * @see oracle.security.xs.Session
   * @throws XSException for input exception
   * @throws SQLException for SQL error
   * @throws NotAttachedException if the session is not attached
   */
  public static Collection<String> getPrivileges(Session session, byte[] acl) 
                          throws SQLException,  XSException, NotAttachedException 
  {
    return ((SessionImpl)session).getPrivileges(new AclId(acl)); 
  }
  
  private static int checkAcl(Session session, long[] aclids, String priv) 
    throws SQLException, XSException, NotAttachedException
{

    // The fixed-size list from Arrays.asList is never modified; removals happen on the copy made
    // by the list-based check.
    List <String>privilegeList = Arrays.asList(priv);
    boolean ret = checkAcl(session, aclids, privilegeList);

    if (ret) return 1;
    else return 2;
} 
 
   /**
    * Walks the ids left to right. Runs of ids separated by the AND marker are operands, and every
    * operand must grant. Within an operand, the first id that grants or denies decides it. Returns
    * false unless a grant stands at the end.
    */
   private static boolean checkAcl(Session session, long[] aclids, List <String> requestedPrivileges) 
                     throws SQLException,  XSException, NotAttachedException
{
     // Starts undecided, so an empty id list, or one where no id decides, ends as denied.
     int decision = 3;   
    long auth_start_time = 0; 
    String privilege = null;
    // The copy is reversed because the single check walks from the end, so privileges are still
    // examined in the caller's order. Being a separate list, removals never touch
    // requestedPrivileges.
    List<String> privileges = new ArrayList<String>();
 
    // reversed copy; granted privileges are removed from it by the single ACL checks
    for (int i = requestedPrivileges.size()-1; i >= 0;i--) 
    {
      privilege = requestedPrivileges.get(i);
      privileges.add(privilege);
    }

      try {
           // Attachment is checked before any id is evaluated, even for an empty list.
           SessionUtil.validateAttached(session);
           for (int i = 0, l = aclids.length; i < l; i++)
           {
             if (decision == 1 || decision == 2)
               break;
             // Reaching an AND with no grant for the operand so far ends the walk, and the result
             // is denied.
             if (aclids[i] == aclAnd)
               break;

             if (aclids[i] == aclParenOpn )
             {
               int j, nest = 0; 
               // The group runs to its matching closing marker.
               for (j = i + 1; j < l; j++)
                 if (aclids[j] == aclParenOpn) nest++;
                 else if (aclids[j] == aclParenCls && nest-- == 0) break;
              // j only reaches l when no closing marker matches the opening one.
              if (j == l) throw new XSException("INVALID_ACL", new Object[] { aclids });                 
                 
               // Example: ids [open, a, b, close] with i = 0 and j = 3 give a sublist of length 2
               // holding a and b.
               long[] sublist = new long[j - i - 1];
               for (int k = i + 1; k < j; k++)
                 sublist[k - (i + 1)] = aclids[k];
               // The group gets the caller's full privilege list, not the reduced copy. A false
               // result leaves the decision at 3, so the walk continues.
               boolean ret =   checkAcl(session, sublist, requestedPrivileges);   
               if (ret) decision = 1;
               // The loop's i++ then resumes after the closing marker.
               i = j;
             }
             else
               decision = checkAcl(session, aclids[i], privileges);  
             if (decision == 1) {
                // a top-level AND after a grant requires a new decision
                int nestLevel = 0;
                  // The scan starts after the id or the group's closing marker. With no top-level
                  // AND ahead, i runs to l and the grant ends the outer loop. When an AND is found,
                  // the outer i++ steps past it to the next operand.
                  for (i++; i <  l; i++)
                  {
                     if (aclids[i] == aclParenOpn)
                      nestLevel++;
                    else if (aclids[i] == aclParenCls)
                      nestLevel--;
                    else if (aclids[i] == aclAnd)
                    {
                      if (nestLevel == 0)
                      {
                        decision = 3;
                        // the next operand is checked for every privilege again
                        privileges.clear();
                        for (int k = requestedPrivileges.size() - 1; k >= 0; k--)
                          privileges.add(requestedPrivileges.get(k));
                        break;
                      }
                    }
                  }
                }
           }

          return decision == 1;
    } 
    finally 
    {
      if (logger.isLoggable(Level.FINEST))
        logger.log(Level.FINEST,
                   " Thread-" + Thread.currentThread().getId() +
                     " checkAcl done, acls=" + aclids + " privilege=" + privilege +
                     		" session id=" + session.getId() +
                           " time="+ (System.nanoTime()-auth_start_time));
  }	
  } 


/**
 * Returns 1 when every privilege is granted, 2 on the first denied one, and 3 otherwise. Granted
 * privileges are removed from privilegeList, and they stay removed for later ids in the same call.
 */
private static int checkAcl(Session session,long aclId, List <String> privilegeList)
                     throws SQLException,  XSException,NotAttachedException 
{ 
    long auth_start_time = 0;

    // The start time is taken only when FINEST logging is on.
    if (logger.isLoggable(Level.FINEST))
    {
        
        logger.log(Level.FINEST,
                   " Thread-" + Thread.currentThread().getId() +
                     " checkAcl enter, aclId=" + aclId + " privileges=" + privilegeList +
                           session.getId());
                     
        auth_start_time = System.nanoTime();
    }

    // A zero id or an empty privilege list is rejected before the attachment check.
    if (aclId == 0 || privilegeList == null || privilegeList.size() == 0)
        throw new XSException("INVALID_ACL_OR_PRIVILEGE",  new Object[] { aclId, privilegeList });
    try {
            SessionUtil.validateAttached(session);

           
        	 AclResults acl_result = AclEvaluator.evaluateACL(((SessionImpl)session), aclId);
         	
           // If the evaluator has no result, this ACL makes no decision.
           if (acl_result == null) {
               return 3;
           }
           long priv = 0 ;		
        for (int i = privilegeList.size()-1; i >= 0;i--) {
               // A privilege whose id resolves to 0 is skipped without being removed, so it keeps
               // the result at 3.
               priv = AclEvaluator.getPrivilegeId(session, aclId, privilegeList.get(i));
				
               if (priv != 0)
               {
           // The grant list is checked first, so a privilege in both lists counts as granted. A
           // privilege in neither list returns 3 at once.
           if (acl_result.isInGrantList(priv))
		   {
                 // Because the walk goes from the end, removing here leaves the indices still to
                 // visit valid.
                 privilegeList.remove(privilegeList.get(i));
               continue;
		   }
           else if (acl_result.isInDenyList(priv))
		   {
             return 2;
         }
	    else return 3;    
		   
		   }
		   }
			return privilegeList.size() == 0?1:3;

        }
     finally {
		if (logger.isLoggable(Level.FINEST))
                logger.log(Level.FINEST,
                       " Thread-" + Thread.currentThread().getId() +
                         " checkAcl done, aclId=" + aclId + " privId=" + privilegeList +
                         		" session id=" + session.getId() +
                           " time="+ (System.nanoTime()-auth_start_time));

   }
}

}
