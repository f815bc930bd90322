package oracle.security.xs;

/**
 * A user kept outside the database, known to it by a UUID only.
 */
public class ExternalUser {
  private String uuid;

  public ExternalUser(String uuid) {
    this.uuid = uuid;
  }

  public String getUUID() {
    return uuid;
  }

  /** True for a user with no UUID, who cannot be named to the database. */
  public boolean isAnonymous() {
    return uuid == null;
  }
}
