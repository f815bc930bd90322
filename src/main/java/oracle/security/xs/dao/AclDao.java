/*
 * Loads one ACL with its ACEs and their privileges from the data dictionary in a single joined
 * query and fills a caller-supplied Acl. Rows come ordered by ACE order number. The ACL header
 * columns repeat on every row, while each row adds one privilege to the ACE whose order it
 * carries, so consecutive rows with the same order are folded into one Ace.
 */
package oracle.security.xs.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.security.xs.entity.Ace;
import oracle.security.xs.entity.Acl;
import oracle.security.xs.entity.Privilege;

public class AclDao {
    
    static Logger logger = Logger.getLogger("oracle.security.xs.dao.AclDao");
    
    private static String query = 
        "  select  acl.sc# , acl.parent_acl# , acl.acl_flag, " +
        "      ace.ace_type , ace.order#, ace.prin# as ace_prin, ace.prin_type, " +
        "      ace.prin_invert , ace.start_date , ace.end_date , " +
        "      ace_priv.priv# , prin.prin# " +
        "  from SYS.xs$acl acl " +
        "      left join SYS.xs$ace ace on ace.acl# = acl.acl# " +
        "         and ace.prin_type != 2 " +
        "      left join SYS.xs$prin prin on ace.prin# = prin.prin# " +
        "      left join SYS.xs$ace_priv  ace_priv on " +
        "          ace_priv.acl# = ace.acl# and ace_priv.ace_order#=ace.order# " +
        "  where acl.acl# = ?  order by order#";

      
    /**
     * Returns true when the query yields any row, which with the left joins means the ACL id
     * exists even if it has no ACEs; false leaves acl untouched. A SQLException is logged and
     * rethrown, and the statement and result set are released either way.
     */
    public static boolean queryAcl(Connection conn, long aclID, Acl acl) throws SQLException 
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        boolean ret = false;
        try {
            ps = conn.prepareStatement(query);
            ps.setBigDecimal(1, Util.toBigDecimal(aclID));
            rs = ps.executeQuery();
            boolean firstTime = true;
            List<Ace> aces = acl.getAces();
            Ace ace = null;
            List<Privilege> al = null;
            long lastOrder = 0;
            while (rs.next()) {
                ret = true;
                // The header columns are identical on every row, so they are read once from the
                // first.
                if (firstTime) {
                    firstTime = false;
                    acl.setSecurityClassId(Util.toLong(rs.getBigDecimal("sc#")));
                    acl.setParentId(Util.toLong(rs.getBigDecimal("parent_acl#")));
                    acl.setInheritType(rs.getInt("acl_flag"));
                }
                if (aces == null) {
                    aces = new ArrayList<Ace>();
                }
                long order = rs.getLong("order#");
                // A new order number starts a new ACE: for rows ordered 1, 1, 2 this builds two
                // Ace objects, the first receiving two privileges and the second one.
                if (order != lastOrder) {
                    //create Ace object
                    ace = new Ace(order);
                    al = new ArrayList<Privilege>();
                    ace.setPrivileges(al);
                    
                    ace.setGrant(rs.getInt("ace_type")==1);
                    ace.setPrincipal(Util.toLong(rs.getBigDecimal("ace_prin")));
                    ace.setPrincipalType(rs.getShort("prin_type"));
                    ace.setInvert(rs.getShort("prin_invert") == 1);
                    ace.setStartDate(rs.getTimestamp("start_date"));
                    ace.setEndDate(rs.getTimestamp("end_date"));
                    
                    long principalId = Util.toLong(rs.getBigDecimal("prin#"));
                    // For principal type 1, a joined principal id that differs from the ACE's own
                    // principal marks the principal as not existing; other types are always
                    // treated as existing.
                    if (ace.getPrincipalType() == 1
                        && principalId != ace.getPrincipal()) {
                        ace.setPrincipalExisting(false);
                    }else {
                        ace.setPrincipalExisting(true);
                    }
                    
                    aces.add(ace);
                    lastOrder = order;
                }
                
                // an ACL without ACEs yields a single row with no ACE columns
                if (al != null) {
                    al.add(new Privilege(Util.toLong(rs.getBigDecimal("priv#"))));
                }
            }
        }catch (SQLException se) {
            logger.log(Level.SEVERE, "SQLException in ACl query, id" + aclID, se);
            throw se; 
        }finally {
            Util.releaseDBResource(rs, ps);
        }
        return ret;
    }
}
