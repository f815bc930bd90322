package oracle.security.xs.cache;

/**
 * The pending and in-progress cache actions: 0 nothing, 1 update, 2 flush. The current action is
 * the one in progress, or the pending one when none is in progress and the pending one has not been
 * carried out yet.
 */
public class CacheStatus {
    private static final int NOTHING = 0;
    private static final int UPDATE = 1;
    private static final int FLUSH = 2;

    private int pending = NOTHING;
    private int inprogress = NOTHING;
    // the pending action has been carried out; moveForward() drops it
    private boolean pendingDone = false;

    public CacheStatus() {
    }

    public synchronized void reset() {
        pending = NOTHING;
        inprogress = NOTHING;
        pendingDone = false;
    }

    private int current() {
        if (inprogress != NOTHING)
            return inprogress;
        return pendingDone ? NOTHING : pending;
    }

    public synchronized boolean isCurrentDoNothing() {
        return current() == NOTHING;
    }

    public synchronized boolean isCurrentUpdate() {
        return current() == UPDATE;
    }

    public synchronized boolean isCurrentFlush() {
        return current() == FLUSH;
    }

    /**
     * Requests an action. A flush outranks an update, and 0 never cancels an earlier request.
     */
    public synchronized void setPending(int action) {
        if (action == NOTHING)
            return;
        if (pendingDone) {
            pending = NOTHING;
            pendingDone = false;
        }
        if (action > pending)
            pending = action;
    }

    /**
     * A nonzero action starts that action and takes over the pending request it covers. 0 ends the
     * current action: the in-progress one if any, otherwise the pending one, which then waits for
     * moveForward().
     */
    public synchronized void setInprogress(int action) {
        if (action != NOTHING) {
            inprogress = action;
            if (pendingDone || pending <= action) {
                pending = NOTHING;
                pendingDone = false;
            }
        } else if (inprogress != NOTHING) {
            inprogress = NOTHING;
        } else if (pending != NOTHING) {
            pendingDone = true;
        }
    }

    /**
     * Drops the pending action that was just carried out. A request made since then is kept.
     */
    public synchronized void moveForward() {
        if (pendingDone) {
            pending = NOTHING;
            pendingDone = false;
        }
    }
}
