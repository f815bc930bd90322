package oracle.security.xs.dao;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class Util {

    public static BigDecimal toBigDecimal(long value) {
        return BigDecimal.valueOf(value);
    }

    /**
     * A null number (such as a column of an unmatched left join) reads as 0.
     */
    public static long toLong(BigDecimal value) {
        return value == null ? 0L : value.longValue();
    }

    /**
     * Closes the result set, then the statement; either may be null, and errors are ignored.
     */
    public static void releaseDBResource(ResultSet rs, PreparedStatement ps) {
        if (rs != null) {
            try {
                rs.close();
            } catch (Exception e) {
                // ignored
            }
        }
        if (ps != null) {
            try {
                ps.close();
            } catch (Exception e) {
                // ignored
            }
        }
    }
}
