package oracle.security.xs.cache;

/**
 * An entry of an XSCache, stored under its key.
 */
public interface CacheObject {

    /**
     * The key the cache stores this object under.
     */
    Object getKey();

    /**
     * False while the object is a lock whose load is still in progress; XSCache.get hides it.
     */
    boolean isInitialized();

    /**
     * Whether the cache may evict this object when it grows past its high water mark.
     */
    boolean canBeAgedOut();

    /**
     * Releases what this object holds on other cached objects; called before it is evicted.
     */
    void cleanDependency();

    /**
     * The size this object counts for in the cache's running size.
     */
    long getObjectSize();
}
