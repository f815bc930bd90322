package oracle.security.xs.internal;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import oracle.jdbc.internal.OracleConnection;
import oracle.sql.TIMESTAMPTZ;

/**
 * Conversions between the database's forms and Java's.
 */
public final class Utils
{
  private Utils()
  {
  }

  /**
   * Decodes a raw ACL id list: each id is 4 bytes, big-endian and unsigned, so the markers
   * 0x80000010 to 0x80000012 come out positive. Null gives an empty list.
   */
  public static long[] u2i(byte[] raw)
  {
    if (raw == null)
      return new long[0];
    if (raw.length % 4 != 0)
      throw new IllegalArgumentException("ACL id list of " + raw.length + " bytes is not a multiple of 4");
    long[] ids = new long[raw.length / 4];
    for (int i = 0; i < ids.length; i++) {
      long id = 0;
      for (int j = 0; j < 4; j++)
        id = (id << 8) | (raw[4 * i + j] & 0xFFL);
      ids[i] = id;
    }
    return ids;
  }

  /** Null gives an empty array. */
  public static long[] listToArray(List<Long> list)
  {
    if (list == null)
      return new long[0];
    long[] ids = new long[list.size()];
    int i = 0;
    for (Long id : list)
      ids[i++] = id.longValue();
    return ids;
  }

  /**
   * The point in time as a Gregorian calendar in UTC. Null, or a value that cannot be read, gives
   * null.
   */
  public static Calendar convertTZtoGreorian(TIMESTAMPTZ tstz, Connection conn)
  {
    Timestamp ts = toTimestamp(tstz, conn);
    if (ts == null)
      return null;
    Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    cal.setTimeInMillis(ts.getTime());
    return cal;
  }

  /** Null, or a value that cannot be read, gives null. */
  static Timestamp toTimestamp(TIMESTAMPTZ tstz, Connection conn)
  {
    if (tstz == null || tstz.toBytes() == null || tstz.toBytes().length == 0)
      return null;
    try {
      return tstz.timestampValue(conn);
    } catch (SQLException e) {
      return null;
    }
  }

  /** Null gives null. */
  public static TIMESTAMPTZ toTimestampTZ(OracleConnection conn, Timestamp ts) throws SQLException
  {
    return ts == null ? null : new TIMESTAMPTZ(conn, ts);
  }

  /** True for null or the empty string. */
  public static boolean isNull(String s)
  {
    return s == null || s.length() == 0;
  }
}
