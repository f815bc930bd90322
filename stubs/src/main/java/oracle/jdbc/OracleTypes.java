/*
 * Stand-in for the database driver's type of this name: only the members this project calls,
 * written from those callers.
 */
package oracle.jdbc;

import java.sql.Types;

public class OracleTypes {
  public static final int VARCHAR = Types.VARCHAR;
}
