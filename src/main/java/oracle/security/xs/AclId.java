package oracle.security.xs;

import java.util.List;

import oracle.security.xs.internal.Utils;

/**  
 * Represents the ACL ID returned by a Data Security call to the database.  
 * <p>AclId object is used in XSAccessController.checkAcl calls.  
 * <p>See {@link XSAccessController XSAccessController}
 * 
*/
public class AclId {
  private byte[] raw;
  private long[] ids;

/*
 * <p> Constructs an AclId Object using the raw byte array.
 * @param input raw byte array
 */
  public AclId(byte[] input)
  {
    raw = input;
    ids = Utils.u2i(raw);
  }

/*
 * Constructs an AclId object given a list of raw ACEs.
 * @param aces raw list of aces
 */
  public AclId(List <Long> aces)
  {
    // Only ids is set here; raw stays null.
    ids = Utils.listToArray(aces);
  }

/*
 * Returns the ACL as a long array.
 * @return ACL
 */
  public long[] getIds()
  {
    return ids;
  }
}
