/*
 * Builds a byte message for each kind of session operation and hashes it with a KeyManager. Each
 * sign method writes its fields in a fixed order into a ByteArrayOutputStream: ints as 4
 * big-endian bytes, byte arrays as they are, strings encoded through the KeyManager's destination
 * character set, timestamps in their byte form, and namespaces recursively. A null or empty part
 * adds nothing, and no field carries a length or a separator, so the hashed bytes are the plain
 * concatenation of the parts present. The array returned by computeMac is passed back unchanged,
 * and I/O, charset and hash failures surface as XSException.
 */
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

class RequestSigner
{
  /**
   * Appends each non-null string in order, skipping nulls without a placeholder, so {"a", null,
   * "b"} gives the same bytes as {"a", "b"}.
   */
  private static void append(KeyManager keyMgr, ByteArrayOutputStream os, String[] strArray)
    throws XSException
  {
    if ((strArray == null) || (strArray.length == 0)) return;
    for (String str : strArray) {
      if (str != null) {
        append(keyMgr, os, str);
      }
    }
  }

  /**
   * Writes the timestamp's byte form as is; a null timestamp or a null byte form adds nothing.
   */
  private static void append(ByteArrayOutputStream os, TIMESTAMPTZ timeStamp)
    throws XSException
  {
    if (timeStamp == null) return;

    if (timeStamp.toBytes() != null)
      try {
        os.write(timeStamp.toBytes());
      } catch (IOException ex) {
        throw new XSException("message construction failed", ex);
      }
  }

  /**
   * For each non-null namespace it writes the name, then the timestamp bytes, then each
   * attribute's name and value.
   */
  private static void append(KeyManager keyMgr, ByteArrayOutputStream os, XSNamespace[] namespaces)
    throws XSException
  {
    if (namespaces == null) return;
    for (XSNamespace namespace : namespaces) {
      if (namespace != null) {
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

  /**
   * Writes the name, then the value; a null attribute, name or value adds nothing.
   */
  private static void append(KeyManager keyMgr, ByteArrayOutputStream os, XSAttribute attribute)
    throws XSException
  {
    if (attribute == null) return;

    append(keyMgr, os, attribute.getAttributeName());

    append(keyMgr, os, attribute.getAttributeValue());
  }

  /**
   * Precondition: keyMgr must be non-null for a non-null string, because getDestCharSet is called
   * unconditionally. Without a destination charset, String.getBytes() uses the platform default
   * charset.
   */
  private static void append(KeyManager keyMgr, ByteArrayOutputStream os, String string)
    throws XSException
  {
    if (string == null) return;
    byte[] b = null;
    try {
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
   * Big-endian split: 258 becomes {0, 0, 1, 2} and -1 becomes {FF, FF, FF, FF}.
   */
  final static byte[] intToByteArray(int in)
  {
    byte[] ret = new byte[4];
    ret[0] = (byte)(in >>> 24);
    ret[1] = (byte)(in >>> 16);
    ret[2] = (byte)(in >>> 8);
    ret[3] = (byte)in;
    return ret;
  }
  /**
   * Inverse of intToByteArray. It needs at least four bytes, and only the first byte keeps its
   * sign: {FF, FF, FF, FF} gives -16777216 + 16711680 + 65280 + 255 = -1.
   */
  final static int byteArrayToInt(byte[] in) {
    return (in[0] << 24) + ((in[1] & 0xFF) << 16) + ((in[2] & 0xFF) << 8) + (in[3] & 0xFF);
  }

  /**
   * Returns whatever doHash yields, or null when keyMgr is null. Any exception from doHash,
   * runtime ones included, becomes an XSException.
   */
  private static byte[][] computeMac(KeyManager keyMgr, byte[] bytes)
    throws XSException
  {
    byte[][] retVal = null;
    try {
      if (keyMgr != null)
        retVal = keyMgr.doHash(bytes);
    }
    catch (Exception ex) {
      throw new XSException("message hash failed", ex);
    }
    return retVal;
  }

  /**
   * Attach order: operation code, session id, cookie, user (name, database id, UUID), disabled,
   * enabled and external roles, the three namespace arrays, both timestamps, and the role version.
   */
  static byte[][] signSessionAttachOperation(KeyManager keyMgr, int operationCode, byte[] sessionId, byte[] cookie, XSPrincipal user, String[] disabledRoles, String[] enabledRoles, String[] externalRoles, XSNamespace[] namespaces, XSNamespace[] cachedNamespaces, XSNamespace[] deleteNamespaces, TIMESTAMPTZ midTierTimestamp, TIMESTAMPTZ authTimestamp, int roleVersion, long flags, XSKeyval keyval, int[] errors)
    throws XSException
  {
    ByteArrayOutputStream os = new ByteArrayOutputStream();

    try
    {
      os.write(intToByteArray(operationCode));
      if ((sessionId != null) && (sessionId.length != 0))
        os.write(sessionId);
      if ((cookie != null) && (cookie.length != 0))
        os.write(cookie);
      if (user != null) {
        if (user.getName() != null)
          append(keyMgr, os, user.getName());
        // The cast keeps only the low 32 bits of the database id, so 0x100000005 is written as 5.
        os.write(intToByteArray((int)user.getDatabaseId()));
        if (user.getUUID() != null)
          os.write(user.getUUID());
      }
      append(keyMgr, os, disabledRoles);
      append(keyMgr, os, enabledRoles);
      append(keyMgr, os, externalRoles);

      append(keyMgr, os, namespaces);
      append(keyMgr, os, cachedNamespaces);
      append(keyMgr, os, deleteNamespaces);

      append(os, midTierTimestamp);
      append(os, authTimestamp);

      // The role version is always the last 4 bytes of the attach message.
      os.write(intToByteArray(roleVersion));
    }
    catch (IOException ex) {
      throw new XSException("message construction failed", ex);
    }

    return computeMac(keyMgr, os.toByteArray());
  }

  /**
   * Namespace message: the operation code, the session id if it is non-empty, then the namespaces.
   * operationCode must be non-null.
   */
  static byte[][] signSessionNamespaceOperation(KeyManager keyMgr, OracleConnection.XSOperationCode operationCode, byte[] sessionId, XSNamespace[] namespaces)
    throws XSException
  {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try {
      os.write(intToByteArray(operationCode.getCode()));

      if ((sessionId != null) && (sessionId.length != 0))
        os.write(sessionId);

      append(keyMgr, os, namespaces);
    } catch (IOException ex) {
      throw new XSException("message construction failed", ex);
    }

    return computeMac(keyMgr, os.toByteArray());
  }

  /**
   * Create message: code, cookie, user, profile, namespaces, and the mode flag last. operationCode
   * and modeFlag must be non-null, because getCode is called on both.
   */
  static byte[][] signSessionCreateOperation(KeyManager keyMgr, OracleConnection.XSSessionOperationCode operationCode, byte[] cookie, XSPrincipal user, String profile, XSNamespace[] namespaces, OracleConnection.XSSessionModeFlag modeFlag, XSKeyval keyval)
    throws XSException
  {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try {
      os.write(intToByteArray(operationCode.getCode()));

      if ((cookie != null) && (cookie.length != 0))
        os.write(cookie);

      if (user != null) {
        if (user.getName() != null)
          append(keyMgr, os, user.getName());
        os.write(intToByteArray((int)user.getDatabaseId()));
        if (user.getUUID() != null)
          os.write(user.getUUID());
      }
      if (profile != null)
        append(keyMgr, os, profile);

      append(keyMgr, os, namespaces);

      os.write(intToByteArray(modeFlag.getCode()));
    } catch (IOException ex) {
      throw new XSException("message construction failed", ex);
    }
    return computeMac(keyMgr, os.toByteArray());
  }

  /**
   * Detach message: only the operation code and a non-empty session id.
   */
  static byte[][] signSessionDetachOperation(KeyManager keyMgr, int operationCode, byte[] sessionId)
    throws XSException
  {
    ByteArrayOutputStream os = new ByteArrayOutputStream();

    try
    {
      os.write(intToByteArray(operationCode));
      if ((sessionId != null) && (sessionId.length != 0))
        os.write(sessionId);
    }
    catch (IOException ex) {
      throw new XSException("message construction failed", ex);
    }
    return computeMac(keyMgr, os.toByteArray());
  }

  /**
   * Change message: code, session id, profile, cookie, then the timeout if it is present.
   */
  static byte[][] signSessionChangeOperation(KeyManager keyMgr, OracleConnection.XSSessionSetOperationCode operationCode, byte[] sessionId, String profile, byte[] cookie, Integer timeout)
    throws XSException
  {
    ByteArrayOutputStream os = new ByteArrayOutputStream();

    try {
      os.write(intToByteArray(operationCode.getCode()));

      // Unlike the other operations, an empty session id is written here as well. Writing an empty
      // array adds no bytes, so the result is the same.
      if (sessionId != null) {
        os.write(sessionId);
      }

      if (profile != null)
        append(keyMgr, os, profile);

      if (cookie != null) {
        os.write(cookie);
      }

      if (timeout != null)
        os.write(intToByteArray(timeout));
    } catch (IOException ex) {
      throw new XSException("message construction failed", ex);
    }

    return computeMac(keyMgr, os.toByteArray());
  }

  /**
   * Carries no operation code prefix, only the session id followed by the cookie.
   */
  static byte[][] signSessionDestroyOperation(KeyManager keyMgr, byte[] sessionId, byte[] cookie)
    throws XSException
  {
    ByteArrayOutputStream os = new ByteArrayOutputStream();

    try
    {
      if (sessionId != null) {
        os.write(sessionId);
      }

      if (cookie != null) {
        os.write(cookie);
      }
    } catch (IOException ex) {
      throw new XSException("message construction failed", ex);
    }

    // With both arrays null, an empty array is hashed.
    return computeMac(keyMgr, os.toByteArray());
  }
}
