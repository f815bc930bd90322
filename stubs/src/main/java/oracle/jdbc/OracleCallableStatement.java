/*
 * Stand-in for the database driver's type of this name: only the members this project calls,
 * written from those callers.
 */
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;

public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement {
  /** Registers an out parameter of at most maxLength characters. */
  void registerOutParameter(int index, int sqlType, int scale, int maxLength) throws SQLException;
}
