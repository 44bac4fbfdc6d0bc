/*
 * Splits one large image into a grid of tiles and keeps track of which tile bitmaps are loaded.
 * initialize records the path and sample size, then runs InitTask on a single worker thread.
 * InitTask calls setupTiles, which opens or reuses a BitmapRegionDecoder, hands it to the
 * TileReaderNew listener, and builds the grid from pooled Tile objects. It then sets ready and
 * sends a local broadcast. getTile asks the listener to decode missing tiles, and the results come
 * back through onTileLoaded, which discards any bitmap decoded for an older path or sample size.
 * The lock object guards the grid, its counts and the ready flag.
 */
package app.data;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import app.adapters.ThumbnailItem;

import com.evsario.photo.AppState;
import com.evsario.photo.LruHashMap;
import com.evsario.photo.ThumbnailCache;
import com.evsario.photo.TileReaderNew;
import com.evsario.photo.Utils;

import pool.BitmapPool;
import pool.ItemFactory;
import pool.ObjectPool;
import pool.Poolable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TileManager {
    /**
     * Indexed as [column][row]. setupTiles replaces the whole array under lock, and it is null
     * when the image has no size.
     */
    Tile[][] tiles;
    public int imageWidth;
    public int imageHeight;
    private String currentPath;
    ExecutorService executor;

    ArrayList pendingList = new ArrayList();
    public int tileCols = 0;
    public int tileRows = 0;
    /**
     * Guards tiles, tileCols, tileRows, loadingTiles, loadedTileCount and ready. Java monitors are
     * reentrant, so enqueueTile can take the lock again while getTile already holds it.
     */
    Object lock = new Object();
    /**
     * Keys come from tileKey. An entry is added when a tile is enqueued and removed when its
     * bitmap arrives. setupTiles clears the map for each new grid.
     */
    Map loadingTiles = new HashMap();
    /**
     * setupTiles passes this pool to the listener as its callback. clearTiles and trimTile return
     * tile bitmaps to it instead of recycling them.
     */
    public BitmapPool bitmapPool = new BitmapPool(2048, 2048, 2);
    private boolean ready = false;
    private boolean decoderOpen;
    /**
     * Volatile because shutdown() sets it while setupTiles may be running on the worker thread.
     */
    private volatile boolean shutdown = false;
    private int sampleSize = 1;
    private int loadedTileCount = 0;
    /**
     * Tile objects are reused: setupTiles releases every tile of the old grid to this pool before
     * it acquires the tiles of the new one.
     */
    ObjectPool tilePool = new ObjectPool(new TileFactory(), 200);
    int pendingIndex = -1;
    /**
     * Region decoders keyed by path, so going back to a recently shown image skips opening a new
     * decoder.
     */
    private DecoderCache decoderCache = new DecoderCache(3);

    public class TileFactory implements ItemFactory {

        @Override
        public Poolable create() {
            return new Tile();
        }

    }

    /**
     * Passes the path, rotation, region and sample size along with the request. onTileLoaded later
     * compares the path and sample size with the current state to reject late results.
     */
    private void enqueueTile(int x, int y, TileReaderNew listener, ThumbnailItem ti) {
        int key = tileKey(x, y);
        synchronized (lock) {
            if (tiles.length - 1 < x) {
                return;
            }
            Tile[] col = tiles[x];
            if (col.length < y) {
                return;
            }
            listener.enqueue(currentPath, ti.rotation, ti.pathTag, tiles[x][y].regionRect, x, y, sampleSize);
            loadingTiles.put(key, true);
        }
    }

    /**
     * Packs a grid position into one integer key; for example, column 2, row 3 gives 1003.
     */
    private int tileKey(int x, int y) {
        return x * 500 + y;
    }

    private void clearHostQueue(TileReaderNew listener) {
        listener.clearQueue();
    }

    public class DecoderCache extends LruHashMap {
        public DecoderCache(int maxSize) {
            super(maxSize);
        }

        /**
         * When the map holds more than capacity entries, the eldest decoder is recycled before its
         * entry is dropped, so an evicted decoder does not keep its resources.
         */
        @Override
        protected boolean removeEldestEntry(Map.Entry entry) {
            synchronized (this) {
                if (size() > capacity) {
                    BitmapRegionDecoder decoder = (BitmapRegionDecoder) entry.getValue();
                    if (decoder != null && !decoder.isRecycled()) {
                        decoder.recycle();
                    }
                    return true;
                }
                return false;
            }
        }
    }

    /**
     * regionRect and visibleRect are in full-resolution image pixels. sourceRect is in pixels of
     * the decoded bitmap. Because getTileOverlap returns 0, regionRect and visibleRect end up with
     * the same bounds.
     */
    public class Tile implements Poolable {
        public Bitmap bitmap;
        public Rect regionRect; // bounds to fetch from the image.
        public Rect visibleRect;
        public Rect sourceRect;
        public boolean inUse = false;

        public Tile() {
            regionRect = new Rect();
            visibleRect = new Rect();
            sourceRect = new Rect();
        }

        @Override
        public void onAcquire() {
            inUse = false;
        }

        @Override
        public void onRelease() {
            // Drops the bitmap reference without recycling it, because clearTiles has already
            // pooled or recycled it. visibleRect is not reset here, but setupTiles sets all three
            // rectangles after each acquire.
            this.bitmap = null;
            regionRect.set(0, 0, 0, 0);
            sourceRect.set(0, 0, 0, 0);
        }

        /**
         * The default source area is (1,1)-(2047,2047). The first column and row instead start at
         * 0 and span 2046 pixels. The last column's right edge comes from the leftover image
         * width. Example: sampleSize 1 gives a tile size of 2046; for an image 5000 wide there are
         * 3 columns and 5000 - 4092 = 908 pixels left, so right = (1 + 908) / 1 = 909. With
         * sampleSize 2 the tile size is 4092, there are 2 columns, and right = (1 + 908) / 2 =
         * 454.
         */
        public void adjustEdges(int x, int y) {
            // left
            if (x == 0) {
                sourceRect.left = 0;
                sourceRect.right = getTileInnerSize();
            }

            // top
            if (y == 0) {
                sourceRect.top = 0;
                sourceRect.bottom = getTileInnerSize();
            }

            // right
            if (x == tileCols - 1) {
                sourceRect.right = (sourceRect.left + imageWidth - getTileSize() * (tileCols - 1)) / sampleSize;
            }

            // bottom
            if (y == tileRows - 1) {
                sourceRect.bottom = (sourceRect.top + imageHeight - getTileSize() * (tileRows - 1)) / sampleSize;
            }
        }
    }

    /**
     * Recycles every tile bitmap and returns none to the pool. It does nothing unless ready is
     * set, so it runs before reset() clears ready.
     */
    public void recycleTiles() {
        synchronized (lock) {
            if (!ready || tiles == null) {
                return;
            }
            for (int x = 0; x < tileCols; x++) {
                for (int y = 0; y < tileRows; y++) {
                    Bitmap b = tiles[x][y].bitmap;
                    if (b != null) {
                        b.recycle();
                    }
                    tiles[x][y].bitmap = null;
                }
            }
            loadedTileCount = 0;
        }
    }
    public long getPoolSizeBytes() {
        return bitmapPool.getSizeBytes();
    }

    public int getPoolCount() {
        return bitmapPool.getCount();
    }


    public long getTotalBytes() {
        synchronized (lock) {
            if (tiles == null) {
                return 0;
            }
            long total = 0;
            for (Tile[] tileRow : tiles) {
                if (tileRow == null) {
                    continue;
                }
                for (Tile tile : tileRow) {
                    if (tile == null) {
                        continue;
                    }
                    total += ThumbnailCache.sizeOf(tile.bitmap);
                }
            }
            return total;
        }
    }

    public int getLoadedCount() {
        synchronized (lock) {
            return loadedTileCount;
        }
    }

    /**
     * The area one tile covers in full-resolution pixels. A decoded bitmap holds 2046 usable
     * pixels per side, each standing for sampleSize image pixels. sampleSize 1 gives 2046, and
     * sampleSize 4 gives 8184.
     */
    public int getTileSize() {
        return (2048 * sampleSize - 2 * sampleSize);
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public int getTileOverlap() {
        return 0;
    }

    public int getTileInnerSize() {
        return 2046;
    }

    /**
     * Returns the Tile even while its bitmap is still null, so callers must check the bitmap. The
     * ready check happens before taking the lock, so getTile returns null quickly during setup. A
     * missing bitmap is enqueued again on every call until onTileLoaded stores it. loadingTiles is
     * not consulted here.
     */
    public Tile getTile(boolean allowLoad, int x, int y, Rect region, TileReaderNew listener, ThumbnailItem ti) {
        if (!ready) {
            return null;
        }
        synchronized (lock) {
            if (tiles == null) {
                return null;
            }
            // Make sure we aren't accessing a value out of bounds.
            if (tiles.length - 1 < x) {
                return null;
            }
            Tile[] col = tiles[x];
            if (col.length <= y) {
                return null;
            }
            Tile tile = col[y];
            if (tile == null) {
                return null;
            }
            if (decoderOpen && allowLoad && tile.bitmap == null ) {
                enqueueTile(x, y, listener, ti);
            }
            try {
                tile = tiles[x][y];
            } catch (RuntimeException e) {
                return null;
            }
            return tile;
        }
    }

    /**
     * Holds the arguments for one setup, so setupTiles runs on the executor thread with the values
     * from that initialize call.
     */
    public class InitTask implements Runnable {
        TileReaderNew listener;
        String path;
        Integer width, height;

        public InitTask(String path, Integer width, Integer height, TileReaderNew listener) {
            this.listener = listener;
            this.path = path;
            this.width = width;
            this.height = height;
        }

        @Override
        public void run() {
            // For the current path, ready becomes true even when setupTiles returned early with
            // tiles null. Readers then get null or false from the tiles check. The broadcast tells
            // listeners that setup has ended.
            setupTiles(path, width, height, listener);
            synchronized (lock) {
                if (currentPath == null || path.equals(currentPath)) {
                    ready = true;
                }
            }
            Intent intent = new Intent();
            intent.setAction("com.evsario.photo.finishedInitializingBitmapTilesManager");
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
        }
    }

    /**
     * A sample size of zero or less, or an unsupported extension, resets the manager. The same
     * path with the same sample size is skipped unless invalidImage forces a rebuild. ready is
     * cleared under lock before the task is queued, so getTile and hasTile give null or false
     * during setup. There is one worker thread, so setups run in the order they were requested.
     */
    public void initialize(String path, String originalPath, Integer width, Integer height, TileReaderNew listener, int sampleSize, boolean invalidImage) {
        if (shutdown) {
            return;
        }
        if (path == null) {
            return;
        }
        if (sampleSize <= 0) {
            reset();
            return;
        }
        if (!Utils.isValidExtension(Utils.getFileExtension(originalPath))) {
            reset();
            return;
        }
        if (currentPath != null && currentPath.equals(path) && sampleSize == this.sampleSize && !invalidImage) {
            return;
        }

        synchronized (lock) {
            this.currentPath = path;
            this.sampleSize = sampleSize;
            this.ready = false;
        }

        InitTask task = new InitTask(path, width, height, listener);
        // The executor is created on first use. shutdown() sets it to null, but the shutdown flag
        // checked above stops it from being created again.
        if (executor == null) {
            executor = Executors.newFixedThreadPool(1);
        }
        executor.execute(task);
    }

    public void setupTiles(String path, Integer width, Integer height, TileReaderNew listener) {
        if (shutdown) {
            return;
        }
        // Clears requests still queued for the previous image before the grid they refer to is
        // replaced.
        clearHostQueue(listener);
        Rect entireRect = new Rect();

        // On IOException, currentPath is cleared if still current so the next initialize with the same path is not
        // skipped. decoderOpen is cleared so no tiles get enqueued. The grid is still built below.
        decoderOpen = true;
        try {
            BitmapRegionDecoder decoder;
            synchronized (decoderCache) {
                if (decoderCache.containsKey(path)) {
                    decoder  = (BitmapRegionDecoder) decoderCache.get(path);
                } else {
                    decoder = BitmapRegionDecoder.newInstance(path, false);
                    if (decoder != null) {
                        decoderCache.put(path, decoder);
                    }
                }
            }
            // Opening a decoder can be slow. If shutdown() ran in the meantime, the decoder is not
            // handed to the listener.
            if (shutdown) {
                return;
            }
            listener.setRegionDecoder(decoder);
            listener.setCallback(bitmapPool);
        } catch (IOException e) {
            if (path.equals(currentPath)) {
                currentPath = null;
            }
            decoderOpen = false;
            e.printStackTrace();
        }

        // Pools or recycles the old grid's bitmaps while the old tiles array is still in place.
        clearTiles();
        synchronized (lock) {
            loadingTiles.clear();
        }

        // Uses the size from the caller when both values are given. Otherwise it reads the size
        // from the file header with a bounds-only decode.
        if (height != null && width != null) {
            this.imageWidth = width;
            this.imageHeight = height;
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            this.imageHeight = options.outHeight;
            this.imageWidth = options.outWidth;
        }

        synchronized (lock) {
            if (imageWidth == 0 || imageHeight == 0) {
                tiles = null;
                return;
            }
            // Rounds up so that a partial strip still gets a tile. Width 5000 with tile size 2046
            // gives 2 full columns plus one more for the remainder, 3 in all. Width 4092 gives
            // exactly 2.
            tileCols = imageWidth / getTileSize();
            tileRows = imageHeight / getTileSize();
            if (imageWidth % getTileSize() != 0) {
                tileCols++;
            }
            if (imageHeight % getTileSize() != 0) {
                tileRows++;
            }
            Tile[][] oldTiles = tiles;

            tiles = new Tile[tileCols][tileRows];
            // The old tiles go back to the pool before any new ones are acquired, so the loop
            // below can reuse them at once.
            if (oldTiles != null) {
                for (int i = 0; i < oldTiles.length; i++) {
                    for (int j = 0; j < oldTiles[0].length; j++) {
                        Tile tile = oldTiles[i][j];
                        tilePool.release(tile);
                    }
                }
            }
            for (int x = 0; x < tileCols; x++) {
                for (int y = 0; y < tileRows; y++) {
                    Tile tile = (Tile) tilePool.acquire();
                    tile.regionRect.set(
                            x * getTileSize() - getTileOverlap(),
                            y * getTileSize() - getTileOverlap(),
                            (x + 1) * getTileSize() + getTileOverlap(),
                            (y + 1) * getTileSize() + getTileOverlap());

                    tile.visibleRect.set(
                            x * getTileSize(),
                            y * getTileSize(),
                            (x + 1) * getTileSize(),
                            (y + 1) * getTileSize());

                    // The default source area leaves out a one-pixel border on each side of a
                    // 2048-pixel bitmap. adjustEdges then changes it for tiles on the image's
                    // outer edges.
                    tile.sourceRect.set(
                            1,
                            1,
                            1 + getTileInnerSize(),
                            1 + getTileInnerSize());

                    if (x == 0) {
                        tile.regionRect.left = 0;
                    }
                    if (y == 0) {
                        tile.regionRect.top = 0;
                    }
                    // The last column and row are clamped to the image size, because the
                    // rounded-up grid extends past the image.
                    if (x == tileCols - 1) {
                        tile.regionRect.right = this.imageWidth;
                        tile.visibleRect.right = this.imageWidth;
                    }
                    if (y == tileRows - 1) {
                        tile.regionRect.bottom = this.imageHeight;
                        tile.visibleRect.bottom = this.imageHeight;
                    }

                    tile.adjustEdges(x, y);

                    tiles[x][y] = tile;
                }
            }
        }
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isDecoderOpen() {
        return decoderOpen;
    }

    /**
     * Runs under lock. A bitmap for a path or sample size that is no longer current, or for a
     * position outside the grid, is recycled so it does not leak. loadedTileCount grows only when
     * the slot was empty, so replacing a bitmap does not count it twice.
     */
    public void onTileLoaded(Bitmap b, String path, int x, int y, int sampleSize) {
        synchronized (lock) {
            if (b == null || tiles == null || sampleSize != this.sampleSize || path == null || !path.equals(currentPath)) {
                if (b != null) {
                    b.recycle();
                }
                return;
            }
            if (tiles.length - 1 < x) {
                b.recycle();
                return;
            }
            Tile[] col = tiles[x];
            if (col.length - 1 < y) {
                b.recycle();
                return;
            }
            Tile tile = col[y];
            if (tile == null) {
                return;
            }
            if (tile.bitmap == null) {
                loadedTileCount++;
            }
            tile.bitmap = b;
            loadingTiles.remove(tileKey(x, y));
        }
    }

    /**
     * Releases the bitmap only while 8 or more tiles are loaded. With 8 loaded, one trim leaves 7,
     * and further trims do nothing.
     */
    public void trimTile(int x, int y) {
        synchronized (lock) {
            Bitmap b = tiles[x][y].bitmap;
            if (loadedTileCount >= 8) {
                bitmapPool.release(b);
                tiles[x][y].bitmap = null;
                loadedTileCount--;
            }
        }
    }

    public void clearTiles() {
        synchronized (lock) {
            if (tiles == null) {
                return;
            }
            for (int x = 0; x < tileCols; x++) {
                for (int y = 0; y < tileRows; y++) {
                    Tile tile = tiles[x][y];
                    if (tile == null) {
                        continue;
                    }
                    Bitmap bitmap = tile.bitmap;
                    if (bitmap != null) {
                        // only full-size mutable tiles go back to the pool
                        if (bitmap.isMutable() && tiles[x][y].bitmap.getWidth() == 2048 && tiles[x][y].bitmap.getHeight() == 2048) {
                            bitmapPool.release(tiles[x][y].bitmap);
                        } else {
                            bitmap.recycle();
                        }
                    }
                    // The reference is cleared whether the bitmap went to the pool or was
                    // recycled, so it is not used again.
                    tiles[x][y].bitmap = null;
                }
            }
            loadedTileCount = 0;
        }
    }

    /**
     * currentPath becomes "" rather than null. InitTask sets ready only when currentPath is null
     * or equals its own path, so a setup still running for an older path cannot set ready again.
     * The next initialize also never matches "" and always rebuilds.
     */
    public void reset() {
        currentPath = "";
        synchronized (lock) {
            recycleTiles();
            ready = false;
            decoderOpen = false;
        }
    }

    /**
     * The flag is set first, so a setup that is queued or running stops at its shutdown checks.
     * The decoders are recycled while holding the decoderCache lock, the same lock setupTiles
     * takes to read and add decoders.
     */
    public void shutdown() {
        shutdown = true;
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        reset();
        bitmapPool.clear();
        synchronized (decoderCache) {
            for (Object value : decoderCache.values()) {
                BitmapRegionDecoder decoder = (BitmapRegionDecoder) value;
                if (decoder != null && !decoder.isRecycled()) {
                    decoder.recycle();
                }
            }
            decoderCache.clear();
        }
    }

    /**
     * Returns true only when the manager is ready, the position lies inside the grid, and a bitmap
     * has arrived for that tile.
     */
    public boolean hasTile(int xx, int yy) {
        if (!ready) {
            return false;
        }
        synchronized (lock) {
            if (tiles == null) {
                return false;
            }
            if (tiles.length - 1 < xx) {
                return false;
            }
            Tile[] col = tiles[xx];
            if (col.length - 1 < yy) {
                return false;
            }
            Tile tile = col[yy];
            if (tile == null) {
                return false;
            }
            return tile.bitmap != null;
        }
    }

}
