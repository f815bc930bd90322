/*
 * Loads dynamic roles, the principals whose type is 2 in SYS.xs$prin, into a caller's id-to-name
 * map. It either loads all of them or merges only the rows changed since a timestamp into the map
 * already held. Both queries release their result set and statement in finally, and log then
 * rethrow any SQLException, so rows put before the failure stay in the map.
 */
package oracle.security.xs.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads dynamic roles (principals of type 2) as id to name.
 */
public class DynamicRoleDao {

    static Logger logger = Logger.getLogger("oracle.security.xs.dao.DynamicRoleDao");

    private static final int DYNAMIC_ROLE = 2;

    private static String allQuery = "select prin#, name from SYS.xs$prin where type = ?";

    private static String changedQuery = "select prin#, name, type from SYS.xs$prin where mtime > ?";

    /**
     * Puts every dynamic role into roles.
     */
    public static void queryDynamicRole(Connection conn, Map<Long, String> roles) throws SQLException
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(allQuery);
            ps.setInt(1, DYNAMIC_ROLE);
            rs = ps.executeQuery();
            while (rs.next()) {
                String name = rs.getString(2);
                // Rows without a name are skipped, so this path never puts a null name.
                if (name != null)
                    roles.put(Util.toLong(rs.getBigDecimal(1)), name);
            }
        } catch (SQLException se) {
            logger.log(Level.SEVERE, "SQLException in dynamic role query", se);
            throw se;
        } finally {
            // Reached both on success and on the rethrow.
            Util.releaseDBResource(rs, ps);
        }
    }

    /**
     * Merges the principals changed after since: a dynamic role is put, any other principal is
     * removed (it may have stopped being a dynamic role). A null since loads all dynamic roles.
     */
    public static void queryDynamicRole(Connection conn, Timestamp since, Map<Long, String> roles)
        throws SQLException
    {
        // With no baseline time there is nothing to compare against, so a full load runs instead.
        if (since == null) {
            queryDynamicRole(conn, roles);
            return;
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(changedQuery);
            ps.setTimestamp(1, since);
            rs = ps.executeQuery();
            while (rs.next()) {
                long id = Util.toLong(rs.getBigDecimal(1));
                String name = rs.getString(2);
                // A changed row that is not type 2, or has lost its name, is removed; for example,
                // a principal changed from type 2 to 1 leaves the map.
                if (rs.getInt(3) == DYNAMIC_ROLE && name != null)
                    roles.put(id, name);
                else
                    roles.remove(id);
            }
        } catch (SQLException se) {
            logger.log(Level.SEVERE, "SQLException in dynamic role query, since " + since, se);
            throw se;
        } finally {
            Util.releaseDBResource(rs, ps);
        }
    }
}
