package pool;

/**
 * An object that an ObjectPool hands out and takes back (also called PoolItem and PoolObject).
 */
public interface Poolable {
    /** Called when the pool hands the object out. */
    void onAcquire();

    /** Called when the object goes back into the pool; drop references here. */
    void onRelease();
}
