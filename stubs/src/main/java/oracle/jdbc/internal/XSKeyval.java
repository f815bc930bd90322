/*
 * Stand-in for the database driver's type of this name. The project only passes it as null.
 */
package oracle.jdbc.internal;

public class XSKeyval {
}
