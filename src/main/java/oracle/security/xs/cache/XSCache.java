package oracle.security.xs.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import oracle.security.xs.entity.Acl;
import oracle.security.xs.entity.XSCacheObject;

/**
 * A cache of CacheObjects keyed by getKey(). Loaders register an uninitialized lock with putLock;
 * get() hides it until it is initialized. The running size is the sum of the stored objects'
 * sizes, plus the deltas given to updateSize for objects that grew after they were stored. Past the
 * high water mark of the maximum size, objects that can be aged out are evicted down to the low
 * water mark. The water marks are fractions of the maximum size; a maximum of 0 or less means no
 * limit.
 */
public class XSCache {
    private final ConcurrentHashMap<Object, CacheObject> map = new ConcurrentHashMap<Object, CacheObject>();
    private final AtomicLong size = new AtomicLong();
    private final AtomicBoolean evicting = new AtomicBoolean();
    private volatile long maxSize = 0;
    private volatile long upperMax = 0;
    private volatile float lowWaterMark = 0.6f;
    private volatile float highWaterMark = 0.8f;

    public XSCache() {
    }

    /**
     * Returns the initialized object stored under key, or null (also for a null key).
     */
    public CacheObject get(Object key) {
        if (key == null)
            return null;
        CacheObject obj = map.get(key);
        return obj != null && obj.isInitialized() ? obj : null;
    }

    /**
     * Returns the object stored under the id, initialized or not.
     */
    public CacheObject getLock(long id) {
        return map.get(Long.valueOf(id));
    }

    /**
     * Stores an (uninitialized) lock, replacing any entry with its key.
     */
    public void putLock(CacheObject lock) {
        put(lock);
    }

    /**
     * Stores obj, replacing any entry with its key. A replaced object leaves the running size and
     * obj joins it, unless obj was already the stored object. An object without a key is ignored.
     */
    public void put(CacheObject obj) {
        if (obj.getKey() == null)
            return;
        CacheObject old = map.put(obj.getKey(), obj);
        if (old != obj) {
            if (old != null)
                addSize(-old.getObjectSize());
            applySize(obj.getObjectSize(), obj);
        }
    }

    /**
     * Removes the entry under a key, or under the key of a given CacheObject (whatever object is
     * stored there), and takes its size off the running size.
     */
    public void remove(Object keyOrObject) {
        if (keyOrObject == null)
            return;
        Object key = keyOrObject instanceof CacheObject ? ((CacheObject) keyOrObject).getKey() : keyOrObject;
        if (key == null)
            return;
        CacheObject old = map.remove(key);
        if (old != null)
            addSize(-old.getObjectSize());
    }

    /**
     * Marks the ACL, and the entry stored under its key, directly changed and removes that entry.
     * A null ACL is ignored.
     */
    public void markInvalidAndRemove(Acl acl) {
        if (acl == null)
            return;
        acl.setStatus(XSCacheObject.STATUS_DIRECTLY_CHANGED);
        CacheObject old = map.remove(acl.getKey());
        if (old != null) {
            if (old instanceof XSCacheObject)
                ((XSCacheObject) old).setStatus(XSCacheObject.STATUS_DIRECTLY_CHANGED);
            addSize(-old.getObjectSize());
        }
    }

    private long addSize(final long delta) {
        long prev, next;
        do {
            prev = size.get();
            next = Math.max(0L, prev + delta);
        } while (!size.compareAndSet(prev, next));
        return next;
    }

    /**
     * Applies a size change, then evicts if the size passed the high water mark.
     */
    public void updateSize(long delta) {
        applySize(delta, null);
    }

    private void applySize(long delta, CacheObject keep) {
        long current = addSize(delta);
        long max = effectiveMax();
        if (max > 0 && current > (long) (highWaterMark * max))
            evict((long) (lowWaterMark * max), keep);
    }

    /**
     * Evicts initialized objects that can be aged out until the size is at most target. Spared are
     * keep (the object just stored) and any object whose monitor the current thread holds (the
     * cache manager loads and merges an object while synchronized on it). Iterates over a snapshot
     * and holds no lock while cleanDependency() calls back into the cache. Only one eviction runs
     * at a time; nested or concurrent calls return at once.
     */
    private void evict(long target, CacheObject keep) {
        if (!evicting.compareAndSet(false, true))
            return;
        try {
            for (CacheObject obj : new ArrayList<CacheObject>(map.values())) {
                if (size.get() <= target)
                    break;
                if (obj == keep || Thread.holdsLock(obj))
                    continue;
                if (obj.isInitialized() && obj.canBeAgedOut() && map.remove(obj.getKey(), obj)) {
                    obj.cleanDependency();
                    addSize(-obj.getObjectSize());
                }
            }
        } finally {
            evicting.set(false);
        }
    }

    private long effectiveMax() {
        long max = maxSize;
        long upper = upperMax;
        if (upper > 0 && (max <= 0 || upper < max))
            return upper;
        return max;
    }

    /**
     * Empties the cache. The ACLs and security classes it held are marked directly changed, so that
     * results evaluated from them are not taken as current (AclResults checks its ACL's status).
     */
    public void clear() {
        for (CacheObject obj : map.values())
            if (obj instanceof XSCacheObject && obj.isInitialized())
                ((XSCacheObject) obj).setStatus(XSCacheObject.STATUS_DIRECTLY_CHANGED);
        map.clear();
        size.set(0);
    }

    /**
     * Sets the maximum size (0 or less: no limit) and evicts at once if the size is now too large.
     */
    public void setCacheMaxSize(long max) {
        maxSize = max;
        updateSize(0);
    }

    public long getCacheMaxSize() {
        return maxSize;
    }

    /**
     * A ceiling on the maximum size used for eviction (0 or less: none); getCacheMaxSize() still
     * returns the value set.
     */
    public void setUpperCacheMax(long max) {
        upperMax = max;
        updateSize(0);
    }

    public float getLowWaterMark() {
        return lowWaterMark;
    }

    public float getHighWaterMark() {
        return highWaterMark;
    }

    /**
     * Both marks are fractions of the maximum size with 0 < low <= high <= 1.
     */
    public void setWaterMarkValue(float low, float high) {
        if (!(low > 0f && low <= high && high <= 1f))
            throw new IllegalArgumentException("invalid water marks: low=" + low + " high=" + high);
        lowWaterMark = low;
        highWaterMark = high;
        updateSize(0);
    }

    public Collection<CacheObject> values() {
        return Collections.unmodifiableCollection(map.values());
    }
}
