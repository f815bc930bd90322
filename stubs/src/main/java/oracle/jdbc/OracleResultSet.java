/*
 * Stand-in for the database driver's type of this name: only the members this project calls,
 * written from those callers.
 */
package oracle.jdbc;

import java.sql.ResultSet;

public interface OracleResultSet extends ResultSet {
}
