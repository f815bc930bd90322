/*
 * Stand-in for the database driver's type of this name: only the members this project calls,
 * written from those callers. A namespace with its attributes, as sent to and from the database.
 */
package oracle.jdbc.internal;

import oracle.sql.TIMESTAMPTZ;

public class XSNamespace {
  private String name;
  private TIMESTAMPTZ timestamp;
  private XSAttribute[] attributes;
  private long flag;
  private String handler;
  private long[] aclIds;

  public static XSNamespace constructXSNamespace() {
    return new XSNamespace();
  }

  public void setNamespaceName(String name) { this.name = name; }
  public String getNamespaceName() { return name; }
  public void setTimestamp(TIMESTAMPTZ timestamp) { this.timestamp = timestamp; }
  public TIMESTAMPTZ getTimestamp() { return timestamp; }
  public void setAttributes(XSAttribute[] attributes) { this.attributes = attributes; }
  public XSAttribute[] getAttributes() { return attributes; }
  public void setFlag(long flag) { this.flag = flag; }
  public long getFlag() { return flag; }
  public void setNamespaceHandler(String handler) { this.handler = handler; }
  public String getNamespaceHandler() { return handler; }
  public void setACLIdList(long[] aclIds) { this.aclIds = aclIds; }
  public long[] getACLIdList() { return aclIds; }
}
