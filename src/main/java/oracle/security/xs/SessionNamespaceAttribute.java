package oracle.security.xs;

/**
 * One attribute of a session namespace.
 */
public interface SessionNamespaceAttribute {

  String getName();

  String getValue();
}
