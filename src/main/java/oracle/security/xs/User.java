package oracle.security.xs;

/**
 * A session user, known by its name, its UUID or its database id.
 */
public class User {
  private String name;
  private String uuid;
  private long dbId;

  public User() {
  }

  public User(String name) {
    this.name = name;
  }

  public User(String name, String uuid, long dbId) throws XSPrincipalException {
    if (name == null && uuid == null && dbId == 0L)
      throw new XSPrincipalException("a user needs a name, a UUID or a database id");
    this.name = name;
    this.uuid = uuid;
    this.dbId = dbId;
  }

  /** True when the user can be named to the database. */
  public boolean validate() {
    return name != null || uuid != null || dbId != 0L;
  }

  public String getName() {
    return name;
  }

  public String getUUID() {
    return uuid;
  }

  /** 0 when not known. */
  public long getDBID() {
    return dbId;
  }

  /**
   * True when the given principal can be this user: each of name, UUID and database id that
   * both sides know is the same.
   */
  public boolean verify(String name, String uuid, long dbId) {
    return (this.name == null || name == null || this.name.equals(name))
        && (this.uuid == null || uuid == null || this.uuid.equals(uuid))
        && (this.dbId == 0L || dbId == 0L || this.dbId == dbId);
  }

  public String toString() {
    return name != null ? name : uuid != null ? uuid : String.valueOf(dbId);
  }
}
