/*
 * Stand-in for the database driver's type of this name: only the members this project calls,
 * written from those callers. Encodes text in a character set named by a numeric id.
 */
package oracle.sql;

import java.nio.charset.Charset;
import java.sql.SQLException;

public abstract class CharacterSet {
  public static final int US_ASCII_CHARSET = 1;
  public static final int ISO_8859_1_CHARSET = 2;
  public static final int UTF8_CHARSET = 3;

  private static final String[] NAMES = { null, "US-ASCII", "ISO-8859-1", "UTF-8" };

  /** Returns the character set with the given id, or null for an id it does not know. */
  public static CharacterSet make(int id) {
    if (id <= 0 || id >= NAMES.length)
      return null;
    final Charset charset = Charset.forName(NAMES[id]);
    return new CharacterSet() {
      public byte[] convert(String s) {
        return s.getBytes(charset);
      }
    };
  }

  public abstract byte[] convert(String s) throws SQLException;
}
