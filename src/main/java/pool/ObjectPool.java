package pool;

import java.util.ArrayList;

/**
 * Keeps up to maxSize released objects for reuse; acquire makes a new one through the factory
 * when none is free. Thread safe.
 */
public class ObjectPool {
    private final ItemFactory factory;
    private final int maxSize;
    private final ArrayList<Poolable> free = new ArrayList<>();

    public ObjectPool(ItemFactory factory, int maxSize) {
        this.factory = factory;
        this.maxSize = maxSize;
    }

    public Poolable acquire() {
        Poolable p;
        synchronized (free) {
            p = free.isEmpty() ? null : free.remove(free.size() - 1);
        }
        if (p == null)
            p = factory.create();
        p.onAcquire();
        return p;
    }

    public void release(Poolable p) {
        if (p == null)
            return;
        p.onRelease();
        synchronized (free) {
            if (free.size() < maxSize && !free.contains(p))
                free.add(p);
        }
    }
}
