package oracle.security.xs.entity;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import oracle.security.xs.cache.CacheObject;

/**
 * Base of the cached ACLs and security classes: id, status, reference count, object size and the
 * initialized flag (false while the object is a lock whose load is in progress). The counters are
 * atomic rather than synchronized, because the cache manager synchronizes on these objects while
 * it loads them.
 */
public abstract class XSCacheObject implements CacheObject {
    /** The default status. */
    public static final int STATUS_VALID = 0;
    public static final int STATUS_MISSING = 1;
    public static final int STATUS_DIRECTLY_CHANGED = 2;
    public static final int STATUS_INDIRECLY_AFFECTED = 3;

    protected long id;
    private volatile int status = STATUS_VALID;
    private volatile boolean initialized = true;
    private final AtomicInteger refCount = new AtomicInteger();
    private final AtomicLong objectSize = new AtomicLong();

    public XSCacheObject(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public int getRefCount() {
        return refCount.get();
    }

    /** Returns the new count. */
    public int increaeRefCount() {
        return refCount.incrementAndGet();
    }

    /** Returns the new count. */
    public int decreaseRefCount() {
        return refCount.decrementAndGet();
    }

    public void incrementObjectSize(int size) {
        objectSize.addAndGet(size);
    }

    public long getObjectSize() {
        return objectSize.get();
    }

    /**
     * Adds this object's estimated size through incrementObjectSize.
     */
    public abstract void setObjectSize();

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isValid() {
        return status == STATUS_VALID;
    }

    public boolean isMissing() {
        return status == STATUS_MISSING;
    }

    public boolean isDirectlyChanged() {
        return status == STATUS_DIRECTLY_CHANGED;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }
}
