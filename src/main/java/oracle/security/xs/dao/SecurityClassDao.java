package oracle.security.xs.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.security.xs.entity.Privilege;
import oracle.security.xs.entity.SecurityClass;

public class SecurityClassDao {

    static Logger logger = Logger.getLogger("oracle.security.xs.dao.SecurityClassDao");

    private static String classQuery = "select sc# from SYS.xs$seccls where sc# = ?";

    /**
     * One row per privilege of the class and member of that privilege (a privilege with rows as
     * aggr_priv# in xs$aggr_priv is aggregate); the left joins keep a row for a plain privilege.
     */
    private static String privilegeQuery =
        "  select priv.priv#, priv.name, aggr.implied_priv#, implied.name as implied_name " +
        "  from SYS.xs$priv priv " +
        "      left join SYS.xs$aggr_priv aggr on aggr.aggr_priv# = priv.priv# " +
        "      left join SYS.xs$priv implied on implied.priv# = aggr.implied_priv# " +
        "  where priv.sc# = ?  order by priv.priv#";

    private static String parentQuery = "select parent_sc# from SYS.xs$seccls_h where sc# = ?";

    /**
     * Fills sc with its privileges and parent ids and returns true only if the class row exists.
     * A member privilege of this class is the same object as the class's privilege of that id.
     */
    public static boolean querySecurityClass(Connection conn, long id, SecurityClass sc) throws SQLException
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(classQuery);
            ps.setBigDecimal(1, Util.toBigDecimal(id));
            rs = ps.executeQuery();
            if (!rs.next())
                return false;
            Util.releaseDBResource(rs, ps);
            rs = null;
            ps = null;

            Map<Long, Privilege> privileges = new LinkedHashMap<Long, Privilege>();
            List<long[]> members = new ArrayList<long[]>();
            Map<Long, String> memberNames = new LinkedHashMap<Long, String>();
            ps = conn.prepareStatement(privilegeQuery);
            ps.setBigDecimal(1, Util.toBigDecimal(id));
            rs = ps.executeQuery();
            while (rs.next()) {
                long privId = Util.toLong(rs.getBigDecimal(1));
                Privilege priv = privileges.get(privId);
                if (priv == null) {
                    priv = new Privilege(privId);
                    priv.setName(rs.getString(2));
                    privileges.put(privId, priv);
                }
                long memberId = Util.toLong(rs.getBigDecimal(3));
                if (memberId != 0) {
                    members.add(new long[] {privId, memberId});
                    memberNames.put(memberId, rs.getString(4));
                }
            }
            Util.releaseDBResource(rs, ps);
            rs = null;
            ps = null;

            // Members are resolved once all privileges of the class are known.
            for (long[] m : members) {
                Privilege member = privileges.get(m[1]);
                if (member == null) {
                    member = new Privilege(m[1]);
                    member.setName(memberNames.get(m[1]));
                }
                privileges.get(m[0]).addAggregatePrivilege(member);
            }
            sc.setPrivileges(new ArrayList<Privilege>(privileges.values()));

            ps = conn.prepareStatement(parentQuery);
            ps.setBigDecimal(1, Util.toBigDecimal(id));
            rs = ps.executeQuery();
            while (rs.next()) {
                sc.getParentIds().add(Util.toLong(rs.getBigDecimal(1)));
            }
            return true;
        } catch (SQLException se) {
            logger.log(Level.SEVERE, "SQLException in security class query, id" + id, se);
            throw se;
        } finally {
            Util.releaseDBResource(rs, ps);
        }
    }
}
