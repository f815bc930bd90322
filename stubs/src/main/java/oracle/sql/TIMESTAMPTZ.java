/*
 * Stand-in for the database driver's type of this name: only the members this project calls,
 * written from those callers. A point in time; its byte form is the epoch milliseconds (8 bytes)
 * followed by the nanoseconds of the second (4 bytes), both big-endian.
 */
package oracle.sql;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

public class TIMESTAMPTZ {
  private final byte[] bytes;

  public TIMESTAMPTZ(Connection conn, Timestamp ts) throws SQLException {
    if (ts == null)
      throw new SQLException("null timestamp");
    bytes = ByteBuffer.allocate(12).putLong(ts.getTime()).putInt(ts.getNanos()).array();
  }

  public TIMESTAMPTZ(byte[] bytes) {
    this.bytes = bytes;
  }

  public byte[] toBytes() {
    return bytes;
  }

  public Timestamp timestampValue(Connection conn) throws SQLException {
    if (bytes == null || bytes.length != 12)
      throw new SQLException("invalid timestamp bytes");
    ByteBuffer buf = ByteBuffer.wrap(bytes);
    Timestamp ts = new Timestamp(buf.getLong());
    ts.setNanos(buf.getInt());
    return ts;
  }
}
