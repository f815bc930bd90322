/*
 * Stand-in for the database driver's type of this name: only the members this project calls,
 * written from those callers. A user or role as sent to and from the database.
 */
package oracle.jdbc.internal;

import java.sql.SQLException;

public class XSPrincipal {
  public enum Flag { KPXS_PRIN_USEDBID, KPXS_PRIN_EXT }

  private String name;
  private long databaseId;
  private byte[] uuid;
  private Flag flag;

  public static XSPrincipal constructXSPrincipal() {
    return new XSPrincipal();
  }

  public void setName(String name) throws SQLException { this.name = name; }
  public String getName() { return name; }
  public void setDatabaseId(long databaseId) { this.databaseId = databaseId; }
  public long getDatabaseId() { return databaseId; }
  public void setUUID(byte[] uuid) { this.uuid = uuid; }
  public byte[] getUUID() { return uuid; }
  public void setFlag(Flag flag) throws SQLException { this.flag = flag; }
  public Flag getFlag() { return flag; }
}
