package oracle.security.xs;

/**
 * A role of a session, known by its name and its database id.
 */
public class Role {
  private String name;
  private String uuid;
  private long dbId;

  public Role(String name, String uuid, long dbId) throws XSPrincipalException {
    if (name == null && dbId == 0L)
      throw new XSPrincipalException("a role needs a name or a database id");
    this.name = name;
    this.uuid = uuid;
    this.dbId = dbId;
  }

  /** The name is null for a principal that is not a dynamic role. */
  public Role(String name, long id) {
    this.name = name;
    this.dbId = id;
  }

  public String getName() {
    return name;
  }

  public long getDBID() {
    return dbId;
  }
}
