package oracle.security.xs.integration;

/**
 * A session shared by an integration layer: one root session on the database, with the sessions
 * attached through it on other connections.
 */
public interface MasterSession {
}
