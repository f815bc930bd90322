/*
 * Caches one ACL: its security class id, ordered ACEs, inheritance mode and parent id, plus the
 * set of child ACLs that registered through setParent. The parent ACL and the security class are
 * resolved through the CacheManager on each request and come back null when the id is 0 or the
 * fetch fails. Children are kept in a TreeSet ordered by id, and trackChildAcls pushes a status
 * change down through them, handing newly affected ones to the manager.
 */
package oracle.security.xs.entity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import oracle.security.xs.XSSessionManagerException;
import oracle.security.xs.internal.CacheManager;

public class Acl extends XSCacheObject implements Comparable {
    public static final int ACL_INHERIT_EXTENDS = 1;
    public static final int ACL_INHERIT_CONSTRAINED = 2;
    public static final int ACL_INHERIT_NONE = 0;
    /**
     * 0 means no security class; getSecurityClass then returns null without asking the manager.
     */
    private long sc = 0;
    private List<Ace> aces = new ArrayList<Ace>();
    private int inheritType = ACL_INHERIT_NONE;
    long parentId = 0;
    Set<Acl> children = new TreeSet<Acl> ();
    CacheManager manager = null;
    
    public Acl(CacheManager manager, long id) {
        super(id);
        this.manager = manager;
    }
    public void setSecurityClassId(long sc) {
        this.sc = sc;
    }

    public long getSecurityClassId() {
        return sc;
    }
    public SecurityClass getSecurityClass() {
        if (sc==0)
            return null;
        SecurityClass ret = null;
        try {
            ret = manager.fetchSecurityClass(sc);
        } catch ( XSSessionManagerException | SQLException e) {
            // ignored; null is returned
        }
        return ret;
    }
    public void setSecurityClass(SecurityClass sc) {
        if (sc != null)
            sc.increaeRefCount();
    }

    public void setInheritType(int i) {
        this.inheritType = i;
    }

    public int getInheritType() {
        return this.inheritType;
    }

    public boolean isParentConstraint () {
        return inheritType == ACL_INHERIT_CONSTRAINED;
    }

    public boolean isParentExtended () {
        return inheritType == ACL_INHERIT_EXTENDS;
    }

    public List<Ace> getAces () {
        return aces;
    }

    public void verifyPrincipals() {
        
    }

    public void getverifyPrivileges() {
        
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public long getParentId() {
        return this.parentId;
    }

    public String toString() {
        StringBuffer str = new StringBuffer("");
        str.append("\nacl#=" + getId());
        str.append("\nsc#=" + getSecurityClassId());
        
        str.append("\nparent_acl#=" + getParentId());
        str.append("\nacl_flag=" + getInheritType());
        for (Ace ace: getAces()) {
            str.append("\nace=" + ace.toString());
        }
        return str.toString();
    }
    
    /**
     * Adds an estimate of 48 bytes plus 80 per ACE and 8 per child to the cached size; 3 ACEs and
     * 2 children add 304.
     */
    public void setObjectSize() {
        incrementObjectSize(48 + aces.size()*80 + children.size()*8);
    }
    
    /**
     * Only an ACL with no references may leave the cache; each setParent call raises the parent's
     * count.
     */
    public boolean canBeAgedOut() {
        return super.getRefCount() == 0;
    }
    
    /**
     * Drops this ACL's principal, security class and ACL dependencies from the manager before
     * marking it directly changed.
     */
    public void cleanDependency () {
        manager.removePrincipalDependency(this);
        manager.removeSCDependency(this);
        manager. removeAclDependency(this);
        setStatus(STATUS_DIRECTLY_CHANGED);
    }
    
    public Object getKey() {
        return id;
    }
    
    /**
     * Locks the parent so children registering with the same parent at the same time do not update
     * its child set and count concurrently.
     */
    public void setParent(Acl parent) {
        synchronized (parent) {
            parent.children.add(this);
            parent.increaeRefCount();
        }
    }
    
    public Acl getParent () {
        if (this.parentId == 0)
            return null;
        Acl ret = null;
        try {
            ret = manager.fetchACL(parentId, true);
        } catch ( XSSessionManagerException | SQLException e) {
            // ignored; null is returned
        }
        return ret;
    }

    public Collection<Acl> getChildren () {
        return children;
    }

    public void removeChildren (Acl child) {
        children.remove(child);
    }

    /**
     * Recurses through descendants. A child already at the given status is not revisited.
     * replaceAcl receives each child whose status changes to indirectly affected.
     */
    public void trackChildAcls (int status) {
        for (Acl aclCell: children) {
            if (aclCell.getStatus() != status) {
                aclCell.setStatus(status);
                if (status == STATUS_INDIRECLY_AFFECTED) {
                    manager.replaceAcl(aclCell);
                }
                aclCell.trackChildAcls(status);
            }
        }
    }

    /**
     * Orders by id; the children TreeSet orders by this.
     */
    public int compareTo(Object ac) {
        // Long.compare avoids the overflow that subtracting two ids could produce.
        return Long.compare(this.getId(), ((Acl)ac).getId());
    }

    /**
     * Expects a security class and, when the name is not found in it, continues the search in the
     * parent ACL; null when no ACL of the chain has the name.
     */
    public String getPrivilege(long privilegeId) {
        // Each step up the chain fetches the parent through the manager, so a parent that fails to
        // load ends the search with null.
        String name = this.getSecurityClass().getPrivilegeName(privilegeId);
        if (name != null)
            return name;
        Acl parent = getParent();
        return parent == null ? null : parent.getPrivilege(privilegeId);
    }
}
