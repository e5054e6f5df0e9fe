/*
 * Hands back released objects last in, first out, and falls back to create; both methods lock the
 * pool.
 */
package dongle.util;

/**
 * Keeps up to size released objects for reuse.
 */
public abstract class ObjectPool {
    private final Object[] free;
    private int count;

    /**
     * A size of 0 keeps nothing, so every obtain with create true makes a new object.
     */
    public ObjectPool(int size) {
        free = new Object[size];
    }

    protected abstract Object create();

    /**
     * A pooled object if there is one; otherwise a new one, or null when create is false.
     */
    public synchronized Object obtain(boolean create) {
        if (count > 0) {
            Object o = free[--count];
            // Clears the slot so the pool keeps no reference to an object it has handed out.
            free[count] = null;
            return o;
        }
        // create runs while the pool's lock is held.
        return create ? create() : null;
    }

    /**
     * An object released into a full pool is dropped.
     */
    public synchronized void release(Object o) {
        if (count < free.length) {
            free[count++] = o;
        }
    }
}
