package pool;

/** Makes the PooledBitmapOptions of the database's decode pool. */
public class BitmapOptionsFactory implements ItemFactory {
    @Override
    public Poolable create() {
        return new PooledBitmapOptions();
    }
}
