/*
 * Stand-in for the database driver's type of this name: only the members this project calls,
 * written from those callers. The database stand-in (package xsdb) implements it.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection {
  void setDefaultRowPrefetch(int rows) throws SQLException;
}
