package oracle.security.xs;

import java.util.Map;

/**
 * Attribute values to set in a session namespace when a session is created or attached.
 */
public class NamespaceValue {
  private String namespace;
  private Map<String, String> attributes;

  public NamespaceValue(String namespace, Map<String, String> attributes) {
    this.namespace = namespace;
    this.attributes = attributes;
  }

  public String getNamespace() {
    return namespace;
  }

  /** Attribute name to value; may be null. */
  public Map<String, String> getAttributes() {
    return attributes;
  }
}
