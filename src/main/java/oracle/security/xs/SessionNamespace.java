package oracle.security.xs;

/**
 * A namespace of a session: named attributes with values.
 */
public interface SessionNamespace {

  /** Events an attribute's handler is told of. */
  enum ATTR_EVENT_TYPE { FIRST_READ, UPDATE }

  String getName();

  /** The named attribute, or null when the namespace has none of that name. */
  SessionNamespaceAttribute getAttribute(String name);
}
