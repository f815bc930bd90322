/*
 * Privilege lookups by name, by id and by expansion first consult this class's own maps and then
 * the parent classes. Parents are fetched through the CacheManager on every call and visited in
 * ascending id order, so the first parent whose hierarchy answers wins. getPrivileges expands an
 * aggregate privilege into its members recursively, and the all-privilege id into every id in the
 * hierarchy. Classes are never eligible to age out of the cache.
 */
package oracle.security.xs.entity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.security.xs.XSSessionManagerException;
import oracle.security.xs.internal.CacheManager;

/**
Cached security class: its privileges, looked up by id or name, and the ids
of its parent security classes, which are searched when a privilege is not
defined locally.
**/
public class SecurityClass extends XSCacheObject {
    private Set<Long> parentIds = new TreeSet<Long>();
    private Map<Long, Privilege> privilegesByID = new HashMap<Long, Privilege>();
    private Map<String, Privilege> privilegesByName = new HashMap<String, Privilege>();
    private CacheManager manager = null;

    /**
     * Adds to the existing maps without clearing them; a later privilege with the same id or name
     * replaces the earlier entry.
     */
    public void setPrivileges(List <Privilege> privileges) {
        for (Privilege privilege:privileges) {
            privilegesByID.put(privilege.getId(), privilege);
            privilegesByName.put(privilege.getName(), privilege);
        }
    }

    public SecurityClass(CacheManager manager, long id) {
        super(id);
        this.manager = manager;

    }

    /**
     * Collects ids in a set so an id defined in several classes of the hierarchy appears once; the
     * list order is unspecified.
     */
    private List<Long> getAllPrivileges() {
        Set<Long> idSet = new HashSet<Long> (privilegesByID.keySet()) ;
        for (SecurityClass parent:getParents()) {
            idSet.addAll(parent.getAllPrivileges());
        }
        return new ArrayList<Long>(idSet);
    }

    private List<Long> getPrivilegeFromParents(long id) {
        List<Long> ret;
        for (SecurityClass parent:getParents()) {
            ret = parent.getPrivileges(id);
            if (ret != null)
                return ret;
        }
        return null;
    }

    /**
     * Returns the id plus, for an aggregate, its members expanded in turn; otherwise null when no
     * class in the hierarchy defines it. Example: aggregate 10 with members 11 and 12, where 12
     * aggregates 13, yields 10, 11, 12, 13. Members that resolve to null are skipped, and
     * overlapping members are not deduplicated.
     */
    public List<Long> getPrivileges(long id) {
        Privilege priv;
        // The all-privilege id expands to every id in the hierarchy plus itself. getAllPrivileges
        // builds a new list, so it can take the id.
        if (Privilege.XSAllPrivilegeID == id) {
            List<Long> ids = getAllPrivileges();
            ids.add(id);
            return ids;
        }
        priv = privilegesByID.get(id);
        if (priv == null)
            return getPrivilegeFromParents(id);

        List<Long> list = new ArrayList<Long>();
        list.add(priv.getId());

        if (priv.isAggregate()) {
            for (Privilege p:priv.getAggregatPrivileges()) {
                List<Long> memberIds = getPrivileges(p.getId());
                if (memberIds != null)
                    list.addAll(memberIds);
            }
        }
        return list;
    }

    private long getPrivilegeIDFromParents(String name) {
        long ret;
        for (SecurityClass parent:getParents()) {
            ret = parent.getPrivilegeID(name);
            if (ret != 0)
                return ret;
        }
        return 0;
    }

    /**
     * Returns 0 when neither this class nor any ancestor defines the name; the all-privilege name
     * resolves before the local map is consulted.
     */
    public long getPrivilegeID(String name) {
        if (Privilege.XSAllPrivilegeName.equals(name))
            return Privilege.XSAllPrivilegeID;
        Privilege priv = privilegesByName.get(name);
        if (priv != null)
            return priv.getId();
        return getPrivilegeIDFromParents(name);
    }

    private String getPrivilegeNameFromParents(long id) {
        String ret;
        for (SecurityClass parent:getParents()) {
            ret = parent.getPrivilegeName(id);
            if (ret != null)
                return ret;
        }
        return null;
    }
    public String getPrivilegeName(long id) {
        Privilege priv;
        priv = privilegesByID.get(id);
        if (priv != null) {
            return priv.getName();
        }

        return getPrivilegeNameFromParents(id);
    }

    public Set<Long> getParentIds() {
        return parentIds;
    }
    public String toString() {
        StringBuffer str = new StringBuffer("");
        str.append("\nid=" + getId());
        for (Long id:getParentIds()) {
            str.append("\nparents=" + id);
        }

        for (Privilege priv: privilegesByID.values()) {
            str.append("\nprivilege id=" + priv.getId() + " name=" + priv.getName());
            if (priv.isAggregate()) {
                for (Privilege aggP:priv.getAggregatPrivileges()) {
                    str.append("\naggregate privilege id=" + aggP.getId() + " name=" + aggP.getName());
                }
            }
        }
        return str.toString();
    }

    /**
     * Estimate of 48 bytes plus 80 per name, 48 per id and 16 per parent, so two privileges and
     * one parent add 320.
     */
    public void setObjectSize() {
        incrementObjectSize(48 + privilegesByName.size()*80 + privilegesByID.size()*48 + parentIds.size() * 16);
    }

    public boolean canBeAgedOut() {
        return false;
    }

    public void cleanDependency () {

    }

    public Object getKey () {
        return id;
    }

    public void addParent(SecurityClass sc) {
        sc.increaeRefCount();
    }

    /**
     * Builds a fresh list each call; a parent whose fetch throws is left out, so lookups then
     * search only the parents that loaded.
     */
    public List<SecurityClass> getParents () {
        List<SecurityClass> ret = new ArrayList<SecurityClass> ();
        for (long id:parentIds) {
            try {
                ret.add(manager.fetchSecurityClass(id));
            } catch ( XSSessionManagerException | SQLException e) {
                // ignored; the parent is skipped
            }
        }
        return ret;
    }

}
