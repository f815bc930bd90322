package oracle.security.xs.internal;

/**
 * Converts session ids between their raw bytes and their hex text (upper case, as the database
 * writes it: 16 bytes give 32 characters).
 */
public final class EncodedString
{
  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  private EncodedString()
  {
  }

  /** Null gives null. */
  public static char[] getHexUuidFromBinary(byte[] raw)
  {
    if (raw == null)
      return null;
    char[] hex = new char[raw.length * 2];
    for (int i = 0; i < raw.length; i++) {
      hex[2 * i] = HEX[(raw[i] >> 4) & 0xF];
      hex[2 * i + 1] = HEX[raw[i] & 0xF];
    }
    return hex;
  }

  /**
   * The inverse of getHexUuidFromBinary; either case is accepted. Null gives null, and text that
   * is not hex of an even length is refused with IllegalArgumentException.
   */
  public static byte[] getBinaryUuidFromHex(char[] hex)
  {
    if (hex == null)
      return null;
    if (hex.length % 2 != 0)
      throw new IllegalArgumentException("odd length hex id: " + new String(hex));
    byte[] raw = new byte[hex.length / 2];
    for (int i = 0; i < raw.length; i++) {
      int hi = Character.digit(hex[2 * i], 16);
      int lo = Character.digit(hex[2 * i + 1], 16);
      if (hi < 0 || lo < 0)
        throw new IllegalArgumentException("not a hex id: " + new String(hex));
      raw[i] = (byte)((hi << 4) | lo);
    }
    return raw;
  }
}
