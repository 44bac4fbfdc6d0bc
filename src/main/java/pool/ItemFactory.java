package pool;

/** Makes a new object when an ObjectPool has none free (also called PoolObjectFactory). */
public interface ItemFactory {
    Poolable create();
}
