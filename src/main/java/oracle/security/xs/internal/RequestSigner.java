package oracle.security.xs.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;

import oracle.jdbc.internal.OracleConnection;
import oracle.jdbc.internal.XSAttribute;
import oracle.jdbc.internal.XSKeyval;
import oracle.jdbc.internal.XSNamespace;
import oracle.jdbc.internal.XSPrincipal;
import oracle.security.xs.XSException;
import oracle.sql.TIMESTAMPTZ;

/**
 * Builds the byte sequence for each session operation and passes it to KeyManager.doHash. The
 * order in which fields are written is the signed format, so reordering any step changes the
 * resulting MAC.
 */
class RequestSigner
{
  private static void append(KeyManager keyMgr, ByteArrayOutputStream os, String[] strArray)
    throws XSException
  {
    // A null or empty array, and any null element, adds no bytes. Strings are joined with no
    // separator or length prefix, so {"ab","c"} and {"a","bc"} produce the same bytes.
    if ((strArray == null) || (strArray.length == 0)) return;
    for (String str : strArray) {
      if (str != null) {
        append(keyMgr, os, str);
      }
    }
  }

  private static void append(ByteArrayOutputStream os, TIMESTAMPTZ timeStamp)
    throws XSException
  {
    // A null timestamp, or one whose byte form is null, adds nothing.
    if (timeStamp == null) return;

    if (timeStamp.toBytes() != null)
      try {
        os.write(timeStamp.toBytes());
      } catch (IOException ex) {
        throw new XSException("message construction failed", ex);
      }
  }

  private static void append(KeyManager keyMgr, ByteArrayOutputStream os, XSNamespace[] namespaces)
    throws XSException
  {
    if (namespaces == null) return;
    for (XSNamespace namespace : namespaces) {
      if (namespace != null) {
        // Each namespace contributes its name, then its timestamp bytes, then its attributes, in
        // that order.
        if (namespace.getNamespaceName() != null)
          append(keyMgr, os, namespace.getNamespaceName());

        append(os, namespace.getTimestamp());

        append(keyMgr, os, namespace.getAttributes());
      }
    }
  }

  private static void append(KeyManager keyMgr, ByteArrayOutputStream os, XSAttribute[] attributesArray)
    throws XSException
  {
    if ((attributesArray == null) || (attributesArray.length == 0)) return;
    for (XSAttribute attribute : attributesArray)
      append(keyMgr, os, attribute);
  }

  private static void append(KeyManager keyMgr, ByteArrayOutputStream os, XSAttribute attribute)
    throws XSException
  {
    // Each attribute contributes its name followed by its value. A null attribute adds nothing.
    if (attribute == null) return;

    append(keyMgr, os, attribute.getAttributeName());

    append(keyMgr, os, attribute.getAttributeValue());
  }

  private static void append(KeyManager keyMgr, ByteArrayOutputStream os, String string)
    throws XSException
  {
    if (string == null) return;
    byte[] b = null;
    try {
      // Strings are encoded with the KeyManager's destination character set when one is set.
      // Otherwise String.getBytes() uses the platform default charset.
      if (keyMgr.getDestCharSet() == null) {
        b = string.getBytes();
      } else {
        b = keyMgr.getDestCharSet().convert(string);
      }
    } catch (SQLException ex) {
      throw new XSException("message construction failed", ex);
    }

    if (b != null)
      try {
        os.write(b);
      } catch (IOException ex) {
        throw new XSException("message construction failed", ex);
      }
  }

  /**
   * Big-endian encoding: 258 becomes {0,0,1,2}, and -1 becomes {0xFF,0xFF,0xFF,0xFF}.
   */
  final static byte[] intToByteArray(int in)
  {
    byte[] ret = new byte[4];
    byte[] tmp = ret;
    tmp[0] = (byte)(in >>> 24);
    tmp[1] = (byte)(in >>> 16);
    tmp[2] = (byte)(in >>> 8);
    tmp[3] = (byte)in;
    return ret;
  }
  final static int byteArrayToInt(byte[] in) {
    // Inverse of intToByteArray. The first byte is left unmasked so its sign carries through, e.g.
    // {0xFF,0xFF,0xFF,0xFE} gives -2. The array needs at least 4 bytes.
    return (in[0] << 24) + ((in[1] & 0xFF) << 16) + ((in[2] & 0xFF) << 8) + (in[3] & 0xFF);
  }

  /**
   * Returns null when keyMgr is null. Any exception from doHash is wrapped as an XSException.
   */
  private static byte[][] computeMac(KeyManager keyMgr, byte[] bytes)
    throws XSException
  {
    byte[][] retVal = (byte[][])null;
    try {
      if (keyMgr != null)
        retVal = keyMgr.doHash(bytes);
    }
    catch (Exception ex) {
      throw new XSException("message hash failed", ex);
    }
    return retVal;
  }

  static byte[][] signSessionAttachOperation(KeyManager keyMgr, int operationCode, byte[] nonce, byte[] salt, XSPrincipal owner, String[] roles, String[] activeRoles, String[] privs, XSNamespace[] freeNamespaces, XSNamespace[] ownedNamespaces, XSNamespace[] inheritedOwnedNamespaces, TIMESTAMPTZ authTime, TIMESTAMPTZ accessTime, int timeout, long flags, XSKeyval sessionCookie, int[] hosts)
    throws XSException
  {
    byte[][] retVal = (byte[][])null;
    ByteArrayOutputStream os = new ByteArrayOutputStream();

    try
    {
      os.write(intToByteArray(operationCode));
      if ((nonce != null) && (nonce.length != 0))
        os.write(nonce);
      if ((salt != null) && (salt.length != 0))
        os.write(salt);
      if (owner != null) {
        if (owner.getName() != null)
          append(keyMgr, os, owner.getName());
        // The database id is narrowed to int, so only its low 32 bits are signed.
        os.write(intToByteArray((int)owner.getDatabaseId()));
        if (owner.getUUID() != null)
          os.write(owner.getUUID());
      }
      append(keyMgr, os, roles);
      append(keyMgr, os, activeRoles);
      append(keyMgr, os, privs);

      append(keyMgr, os, freeNamespaces);
      append(keyMgr, os, ownedNamespaces);
      append(keyMgr, os, inheritedOwnedNamespaces);

      append(os, authTime);
      append(os, accessTime);

      // The timeout is always the last 4 bytes of the attach message.
      os.write(intToByteArray(timeout));
    }
    catch (IOException ex) {
      throw new XSException("message construction failed", ex);
    }

    retVal = computeMac(keyMgr, os.toByteArray());

    return retVal;
  }

  static byte[][] signSessionNamespaceOperation(KeyManager keyMgr, OracleConnection.XSOperationCode operationCode, byte[] nonce, XSNamespace[] namespaces)
    throws XSException
  {
    byte[][] retVal = (byte[][])null;

    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try {
      os.write(intToByteArray(operationCode.getCode()));

      if ((nonce != null) && (nonce.length != 0))
        os.write(nonce);

      append(keyMgr, os, namespaces);
    } catch (IOException ex) {
      throw new XSException("message construction failed", ex);
    }

    retVal = computeMac(keyMgr, os.toByteArray());

    return retVal;
  }

  static byte[][] signSessionCreateOperation(KeyManager keyMgr, OracleConnection.XSSessionOperationCode operationCode, byte[] nonce, XSPrincipal owner, String profile, XSNamespace[] namespaces, OracleConnection.XSSessionModeFlag modeFlag, XSKeyval sessionCookie)
    throws XSException
  {
    byte[][] retVal = (byte[][])null;

    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try {
      os.write(intToByteArray(operationCode.getCode()));

      if ((nonce != null) && (nonce.length != 0))
        os.write(nonce);

      if (owner != null) {
        if (owner.getName() != null)
          append(keyMgr, os, owner.getName());
        os.write(intToByteArray((int)owner.getDatabaseId()));
        if (owner.getUUID() != null)
          os.write(owner.getUUID());
      }
      if (profile != null)
        append(keyMgr, os, profile);

      append(keyMgr, os, namespaces);

      // modeFlag must not be null. Its code is always the final field.
      os.write(intToByteArray(modeFlag.getCode()));
    } catch (IOException ex) {
      throw new XSException("message construction failed", ex);
    }
    retVal = computeMac(keyMgr, os.toByteArray());

    return retVal;
  }

  static byte[][] signSessionDetachOperation(KeyManager keyMgr, int operationCode, byte[] nonce)
    throws XSException
  {
    byte[][] retVal = (byte[][])null;

    ByteArrayOutputStream os = new ByteArrayOutputStream();

    try
    {
      os.write(intToByteArray(operationCode));
      if ((nonce != null) && (nonce.length != 0))
        os.write(nonce);
    }
    catch (IOException ex) {
      throw new XSException("message construction failed", ex);
    }
    retVal = computeMac(keyMgr, os.toByteArray());

    return retVal;
  }

  static byte[][] signSessionChangeOperation(KeyManager keyMgr, OracleConnection.XSSessionSetOperationCode operationCode, byte[] nonce, String profile, byte[] sessionCookie, Integer flags)
    throws XSException
  {
    byte[][] retVal = (byte[][])null;

    ByteArrayOutputStream os = new ByteArrayOutputStream();

    try {
      os.write(intToByteArray(operationCode.getCode()));

      // Unlike the other operations, an empty nonce is written here as well. Writing an empty
      // array adds no bytes, so the result is the same.
      if (nonce != null) {
        os.write(nonce);
      }

      if (profile != null)
        append(keyMgr, os, profile);

      if (sessionCookie != null) {
        os.write(sessionCookie);
      }

      if (flags != null)
        os.write(intToByteArray(flags.intValue()));
    } catch (IOException ex) {
      throw new XSException("message construction failed", ex);
    }

    retVal = computeMac(keyMgr, os.toByteArray());

    return retVal;
  }

  /**
   * Carries no operation code prefix, only the nonce followed by the cookie.
   */
  static byte[][] signSessionDestroyOperation(KeyManager keyMgr, byte[] nonce, byte[] sessionCookie)
    throws XSException
  {
    byte[][] retVal = (byte[][])null;

    ByteArrayOutputStream os = new ByteArrayOutputStream();

    try
    {
      if (nonce != null) {
        os.write(nonce);
      }

      if (sessionCookie != null) {
        os.write(sessionCookie);
      }
    } catch (IOException ex) {
      throw new XSException("message construction failed", ex);
    }

    retVal = computeMac(keyMgr, os.toByteArray());

    return retVal;
  }
}
