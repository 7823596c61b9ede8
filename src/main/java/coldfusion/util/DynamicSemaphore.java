package coldfusion.util;

import java.util.concurrent.Semaphore;

/**
 * A semaphore whose number of permits (its limit) can be changed while it is in use.
 */
public class DynamicSemaphore extends Semaphore {

    private int limit;

    public DynamicSemaphore(int limit, boolean fair) {
        super(limit, fair);
        this.limit = limit;
    }

    public synchronized int getLimit() {
        return limit;
    }

    /** Grants or withdraws permits so that the limit becomes the given number. */
    public synchronized void setLimit(int newLimit) {
        if (newLimit > limit) {
            release(newLimit - limit);
        } else if (newLimit < limit) {
            reducePermits(limit - newLimit);
        }
        limit = newLimit;
    }
}
