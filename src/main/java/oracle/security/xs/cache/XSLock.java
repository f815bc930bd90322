package oracle.security.xs.cache;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The one read/write lock pair shared by all cache managers: loaders hold the (reentrant) read
 * lock, cache updates and flushes hold the write lock.
 */
public final class XSLock {
    private static final ReentrantReadWriteLock LOCK = new ReentrantReadWriteLock();

    private XSLock() {
    }

    public static Lock getReadLock() {
        return LOCK.readLock();
    }

    public static Lock getWriteLock() {
        return LOCK.writeLock();
    }
}
