package oracle.security.xs.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A privilege of a security class. It is aggregate when it has member privileges.
 */
public class Privilege {
    public static final long XSAllPrivilegeID = 2147483647L;
    public static final String XSAllPrivilegeName = "ALL";

    private final long id;
    private String name;
    private final List<Privilege> aggregatePrivileges = new ArrayList<Privilege>();

    public Privilege(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isAggregate() {
        return !aggregatePrivileges.isEmpty();
    }

    /**
     * The member privileges; empty unless the privilege is aggregate.
     */
    public List<Privilege> getAggregatPrivileges() {
        return aggregatePrivileges;
    }

    public void addAggregatePrivilege(Privilege member) {
        aggregatePrivileges.add(member);
    }
}
