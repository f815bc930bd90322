package oracle.security.xs;

/**
 * A role granted outside the database, passed to it by name on attach.
 */
public class ExternalRole {
  private String name;

  public ExternalRole(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
