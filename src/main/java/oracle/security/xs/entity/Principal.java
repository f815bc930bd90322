package oracle.security.xs.entity;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A principal named in the ACEs of cached ACLs: whether it exists, and which cached ACLs refer to
 * it. The ACLs are kept by identity (an old and a reloaded instance of one ACL are told apart), in
 * a list that is safe to iterate while it changes.
 */
public class Principal {
    private final long id;
    private volatile boolean existing;
    private final CopyOnWriteArrayList<Acl> referredAcls = new CopyOnWriteArrayList<Acl>();

    public Principal(long id, boolean existing, Acl firstReferringAcl) {
        this.id = id;
        this.existing = existing;
        if (firstReferringAcl != null)
            referredAcls.add(firstReferringAcl);
    }

    public long getId() {
        return id;
    }

    public boolean isExisting() {
        return existing;
    }

    public void setExisting(boolean existing) {
        this.existing = existing;
    }

    /**
     * Adds the ACL unless this very instance is already recorded.
     */
    public synchronized void addReferredAcl(Acl acl) {
        for (Acl a : referredAcls) {
            if (a == acl)
                return;
        }
        referredAcls.add(acl);
    }

    public synchronized void removeReferredAcl(Acl acl) {
        for (int i = referredAcls.size() - 1; i >= 0; i--) {
            if (referredAcls.get(i) == acl)
                referredAcls.remove(i);
        }
    }

    public Collection<Acl> getReferredAcls() {
        return referredAcls;
    }
}
