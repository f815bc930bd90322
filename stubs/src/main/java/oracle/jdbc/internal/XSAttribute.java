/*
 * Stand-in for the database driver's type of this name: only the members this project calls,
 * written from those callers. One attribute of a namespace.
 */
package oracle.jdbc.internal;

public class XSAttribute {
  private String name;
  private String value;
  private long flag;

  public static XSAttribute constructXSAttribute() {
    return new XSAttribute();
  }

  public void setAttributeName(String name) { this.name = name; }
  public String getAttributeName() { return name; }
  public void setAttributeValue(String value) { this.value = value; }
  public String getAttributeValue() { return value; }
  public void setFlag(long flag) { this.flag = flag; }
  public long getFlag() { return flag; }
}
