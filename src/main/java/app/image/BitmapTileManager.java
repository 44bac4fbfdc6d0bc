/*
 * Splits a large image into a grid of tiles, each covering tileSize() source pixels, and keeps one
 * decoded bitmap per tile so that only tiles in view need memory. setImage queues loadImage on a
 * one-thread executor. loadImage gets or creates a BitmapRegionDecoder, hands it to the
 * NewTileReader and rebuilds the grid. Until that finishes, initialized is false and getTile
 * returns null. getTile queues a decode for a visible empty tile, and putBitmap stores the result
 * unless the path or scale has changed since the request. The tile array, counts and pendingLoads
 * are guarded by lock.
 */
package app.image;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.gallery.PhotoItem;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.AppUtils;
import com.evsario.photo.LruCache;
import com.evsario.photo.NewTileReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BitmapTileManager
{
	/**
	 * One grid cell. bounds and srcRect give its area in full-image pixels, innerRect gives the
	 * part of a decoded bitmap that belongs to it, and bitmap stays null until putBitmap fills it.
	 * Tiles are reused through tilePool, so onRelease clears the bitmap reference, bounds and
	 * innerRect.
	 */
	public class Tile implements pool.Poolable
	{
		public Bitmap  bitmap;
		public Rect    bounds   = new Rect();
		public Rect    srcRect  = new Rect();
		public Rect    innerRect = new Rect();
		public boolean dirty    = false;

		@Override
		public void onAcquire()
		{
			this.dirty = false;
		}

		@Override
		public void onRelease()
		{
			bitmap = null;
			bounds.set(0, 0, 0, 0);
			innerRect.set(0, 0, 0, 0);
		}

		/**
		 * Edge tiles get an innerRect that starts at 0, and in the last row or column it ends
		 * where the image does. Example at scale 1 with imageWidth 5000: tileSize() is 2046 and
		 * columns is 3. For i = 2, left is still 1 from loadImage, so right = (1 + 5000 - 4092) /
		 * 1 = 909, covering the 908 leftover pixels.
		 */
		public void clipToImage(int i, int j)
		{
			if (i == 0)
				innerRect.left = 0;
			if (i == 0)
				innerRect.right = getInnerMax();
			if (j == 0)
				innerRect.top = 0;
			if (j == 0)
				innerRect.bottom = getInnerMax();
			if (i == columns - 1)
				innerRect.right = (innerRect.left + imageWidth - tileSize() * (columns - 1)) / scale;
			if (j == rows - 1)
				innerRect.bottom = (innerRect.top + imageHeight - tileSize() * (rows - 1)) / scale;
		}
	}

	public class TileFactory implements pool.ItemFactory
	{
		@Override
		public pool.Poolable create()
		{
			return new Tile();
		}
	}

	public class DecoderCache extends LruCache
	{
		public DecoderCache(int capacity)
		{
			super(capacity);
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry eldest)
		{
			synchronized (this)
			{
				if (size() > capacity)
				{
					BitmapRegionDecoder decoder = (BitmapRegionDecoder) eldest.getValue();
					if (decoder != null && !decoder.isRecycled())
						decoder.recycle();
					return true;
				}
				return false;
			}
		}
	}

	public pool.BitmapPool bitmapPool;
	/**
	 * Grid width in tiles; tiles is indexed [column][row].
	 */
	public int           columns     = 0;
	pool.ObjectPool    tilePool;
	Tile[][]             tiles;
	ArrayList            tileList    = new ArrayList();
	private boolean      initialized = false;
	public int           imageWidth, imageHeight;
	Object               lock        = new Object();

	private boolean      ready;
	public int           rows        = 0;
	private int          scale       = 1;

	// LRU cache for recently used BitmapRegionDecoders
	private DecoderCache decoderCache;
	private String       imagePath;
	/**
	 * Count of tiles holding a bitmap. putBitmap raises it, evictTile lowers it, and it is zeroed
	 * when all bitmaps are released. evictTile uses it as a threshold.
	 */
	private int          loadedCount = 0;

	public BitmapTileManager()
	{
		bitmapPool = new pool.BitmapPool(2048, 2048, 40);
		tilePool = new pool.ObjectPool(new TileFactory(), 200);
		decoderCache = new DecoderCache(3);
	}

	private void clearCallback(NewTileReader callback)
	{
		callback.clearQueue();
	}

	/**
	 * Keys the pendingLoads entries; column 2, row 3 maps to 2 * 500 + 3 = 1003.
	 */
	private int tileKey(int i, int j)
	{
		// unique key for tile coordinates (assumes rows < 500)
		return i * 500 + j;
	}

	/**
	 * Queues a decode of the tile's bounds at the current scale with the reader and records the
	 * key in pendingLoads, which putBitmap clears once the bitmap arrives. getTile calls this
	 * while already holding lock, so the nested synchronized on the same monitor simply re-enters.
	 */
	private void loadTile(int i, int j, NewTileReader callback, PhotoItem photoItem)
	{
		int key = tileKey(i, j);
		synchronized (this.lock)
		{
			if (this.tiles.length - 1 >= i && this.tiles[i].length >= j)
			{
				callback.enqueueTile(imagePath, photoItem.orientation, photoItem.title, tiles[i][j].bounds, i, j, scale);
				// Mark tile as pending
				pendingLoads.put(key, true);
			}
		}
	}

	/**
	 * Recycles every tile bitmap outright, unlike releaseTiles, which returns full-size mutable
	 * ones to bitmapPool. Does nothing before initialization finishes.
	 */
	public void recycleBitmaps()
	{

		synchronized (this.lock)
		{

			if (initialized)
			{
				if (tiles == null)
					return;

				for (int i = 0; i < columns; i++)
					for (int j = 0; j < rows; j++)
					{
						Bitmap bitmap = tiles[i][j].bitmap;

						if (bitmap != null)
						{
							bitmap.recycle();
						}

						tiles[i][j].bitmap = null;
					}
				loadedCount = 0;
			}
		}
	}

	/**
	 * Source pixels covered by one tile: 2046 per unit of scale, so scale 1 gives 2046 and scale 2
	 * gives 4092.
	 */
	public int tileSize()
	{
		return 2048 * scale - 2 * scale;
	}

	public int getScale()
	{
		return scale;
	}

	/**
	 * Returns null before initialization, when there is no grid or when the index is out of range.
	 * Otherwise it returns the tile, whose bitmap may still be null. A decode is queued only when
	 * the image opened (ready), the caller marks the tile visible and nothing is loaded yet, so
	 * tiles passed as not visible are never fetched here.
	 */
	public Tile getTile(boolean isVisibleTile, int i, int j, Rect bounds, NewTileReader callback, PhotoItem photoItem)
	{
		if (!initialized)
			return null;

		synchronized (lock)
		{

			if (tiles == null)
				return null;

			if (tiles.length - 1 < i)
				return null;

			if (tiles[i].length - 1 < j)
				return null;

			if (tiles[i][j] == null)
				return null;

			if (ready && isVisibleTile && tiles[i][j].bitmap == null)
			{
				loadTile(i, j, callback, photoItem);
			}

			try
			{
				return tiles[i][j];
			}
			catch (RuntimeException e)
			{
			}

			return null;
		}
	}

	public int getInnerMin()
	{
		return 0;
	}

	public int getInnerMax()
	{
		return 2046;
	}

	/**
	 * The same path and scale with force false is a no-op. A scale of 0 or less, or a media path
	 * that does not resolve to an existing file, resets the manager instead.
	 */
	public void setImage(String imagePath, String mediaPath, Integer imageWidth, Integer imageHeight, NewTileReader callback, int scale, boolean force)
	{
		if (imagePath == null)
			return;

		if (scale <= 0)
		{
			reset();
			return;
		}

		String newFilepath = AppUtils.resolvePath(mediaPath);
		if (!AppUtils.fileExists(newFilepath))
		{
			// File does not exist
			reset();
			return;
		}

		if (this.imagePath != null && this.imagePath.equals(imagePath) && scale == this.scale && !force)
		{
			return;
		}

		this.imagePath = imagePath;
		this.scale = scale;

		// Cleared before the task is queued, so getTile and hasBitmap report nothing until
		// InitTask sets it again.
		initialized = false;

		InitTask initTask = new InitTask(imagePath, imageWidth, imageHeight, callback);
		// The pool has a single thread, so initialization tasks run one at a time in the order
		// they were submitted.
		if (executor == null)
		{
			executor = Executors.newFixedThreadPool(1);
		}
		executor.execute(initTask);
	}

	public class InitTask implements Runnable
	{
		NewTileReader callback;
		String        path;
		Integer       height, width;

		public InitTask(String path, Integer width, Integer height, NewTileReader callback)
		{
			this.callback = callback;
			this.path = path;
			this.height = height;
			this.width = width;
		}

		@Override
		public void run()
		{
			loadImage(path, width, height, callback);
			initialized = true;

			Intent intent = new Intent();
			intent.setAction("com.evsario.photo.finishedInitializingBitmapTilesManager");
			LocalBroadcastManager.getInstance(AppGlobals.appContext).sendBroadcast(intent);

		}

	}

	Executor executor;

	/**
	 * Runs on the executor thread, and decoders are reused per filename from decoderCache. If
	 * opening fails, imagePath and ready are cleared, so putBitmap drops late results and getTile
	 * queues nothing. The grid is still built from the given or header-read dimensions.
	 */
	public void loadImage(String filename, Integer W, Integer H, NewTileReader callback)
	{
		clearCallback(callback);

		Rect tileRect = new Rect();

		ready = true;
		try
		{
			BitmapRegionDecoder decoder;
			synchronized (decoderCache)
			{
				if (decoderCache.containsKey(filename))
				{
					decoder = (BitmapRegionDecoder) decoderCache.get(filename);
				}
				else
				{
					// Create decoder and cache it
					decoder = BitmapRegionDecoder.newInstance(filename, false);
					if (decoder != null)
					{
						decoderCache.put(filename, decoder);
					}
				}
			}
			callback.setRegionDecoder(decoder);
			callback.setDecodeCallback(bitmapPool);
		}
		catch (IOException e)
		{
			imagePath = null;
			ready = false;
			e.printStackTrace();
		}

		// Old bitmaps are released before the grid is rebuilt, while columns and rows still
		// describe the old array that releaseTiles walks.
		releaseTiles();

		// Reset pending load tracking when image changes
		synchronized (lock)
		{
			pendingLoads.clear();
		}

		// Missing dimensions come from the file header only; inJustDecodeBounds fills outWidth and
		// outHeight without decoding pixels.
		if (H == null || W == null)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filename, options);
			imageHeight = options.outHeight;
			imageWidth = options.outWidth;
		}
		else
		{
			this.imageWidth = W;
			this.imageHeight = H;
		}
		synchronized (lock)
		{
			// A zero dimension leaves no grid, so getTile then returns null and hasBitmap returns
			// false.
			if (imageWidth == 0 || imageHeight == 0)
			{
				tiles = null;
				return;
			}

			// Ceiling division: at scale 1, an image 4093 pixels wide gives 4093 / 2046 = 2 with
			// remainder 1, so columns becomes 3.
			columns = imageWidth / tileSize();
			rows = imageHeight / tileSize();

			if (imageWidth % tileSize() != 0)
				columns++;
			if (imageHeight % tileSize() != 0)
				rows++;

			// The previous tiles go back to tilePool only after the new array replaces them; their
			// bitmaps were already released above.
			Tile[][] oldTiles = tiles;
			tiles = new Tile[columns][rows];

			if (oldTiles != null)
				for (int i = 0; i < oldTiles.length; i++)
					for (int j = 0; j < oldTiles[0].length; j++)
						tilePool.release(oldTiles[i][j]);

			for (int i = 0; i < columns; i++)
				for (int j = 0; j < rows; j++)
				{
					Tile tile = (Tile) tilePool.acquire();
					tileRect = tile.bounds;
					// getInnerMin is 0, so bounds starts equal to srcRect; the edge cases below
					// then stretch it to the image border.
					tileRect.set(tileSize() * i - getInnerMin(), tileSize() * j - getInnerMin(), tileSize() * (i + 1) + getInnerMin(), tileSize() * (j + 1) + getInnerMin());
					tile.srcRect.set(tileSize() * i, tileSize() * j, tileSize() * (i + 1), tileSize() * (j + 1));
					tile.innerRect.set(1, 1, getInnerMax() + 1, getInnerMax() + 1);

					// make first and last tiles not eat into border
					if (i == 0)
						tile.bounds.left = 0;

					if (j == 0)
					{
						tile.bounds.top = 0;
					}

					// The last column and row end at the image edge, so their rects can be
					// narrower or shorter than tileSize().
					if (i == columns - 1)
					{
						tile.bounds.right = imageWidth;
						tile.srcRect.right = imageWidth;
					}

					if (j == rows - 1)
					{
						tile.bounds.bottom = imageHeight;
						tile.srcRect.bottom = imageHeight;
					}

					tile.clipToImage(i, j);

					tiles[i][j] = tile;
				}

		}
	}

	public boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * Accepts a decoded tile only if it matches the current image path and scale and lies inside
	 * the grid; stale or out-of-range bitmaps are recycled. loadedCount rises only when the tile
	 * was empty, and a different previous bitmap is recycled, so a tile never holds two.
	 */
	public void putBitmap(Bitmap bitmap, String filePath, int i, int j, int scale)
	{
		synchronized (lock)
		{
			if (bitmap == null || tiles == null || scale != this.scale || filePath == null || !filePath.equals(imagePath))
			{
				if (bitmap != null)
					bitmap.recycle();
				return;
			}

			if (tiles.length - 1 < i)
			{
				bitmap.recycle();
				return;
			}

			if (tiles[i].length - 1 < j)
			{
				bitmap.recycle();
				return;
			}

			Tile tile = tiles[i][j];
			if (tile == null)
			{
				return;
			}

			if (tile.bitmap == null)
				loadedCount++;
			else if (tile.bitmap != bitmap)
				tile.bitmap.recycle();

			tile.bitmap = bitmap;

			// Remove from pending loads since it's now loaded
			pendingLoads.remove(tileKey(i, j));
		}
	}

	/**
	 * The indices must lie inside the grid, because nothing is checked here. With loadedCount at
	 * 79 the bitmap is kept; from 80 up it goes back to bitmapPool and the count drops by one.
	 */
	public void evictTile(int i, int j)
	{
		synchronized (lock)
		{
			Bitmap bitmap = tiles[i][j].bitmap;

			// hand the bitmap back to the pool once too many tiles are loaded
			if (bitmap != null && loadedCount >= 80)
			{
				bitmapPool.release(bitmap);
				tiles[i][j].bitmap = null;
				loadedCount--;
			}
		}
	}

	/**
	 * Leaves every tile empty, so loadedCount returns to 0.
	 */
	public void releaseTiles()
	{
		synchronized (lock)
		{
			// Release/recycle bitmaps to free native memory. If bitmap is mutable
			// and of full tile size, return to pool; otherwise call recycle() directly.
			if (tiles == null)
				return;

			for (int i = 0; i < columns; i++)
			{
				for (int j = 0; j < rows; j++)
				{
					Tile tile = (tiles[i][j] == null) ? null : tiles[i][j];
					if (tile == null)
						continue;

					Bitmap bmp = tile.bitmap;
					if (bmp != null)
					{
						if (bmp.isMutable() && tiles[i][j].bitmap.getWidth() == 2048 && tiles[i][j].bitmap.getHeight() == 2048)
						{
							bitmapPool.release(tiles[i][j].bitmap);
						}
						else
						{
							bmp.recycle();
						}
					}

					tiles[i][j].bitmap = null;
				}
			}

			loadedCount = 0;
		}
	}

	/**
	 * Setting imagePath to an empty string makes the next setImage with a real path reinitialize,
	 * and clearing ready stops getTile from queuing decodes. recycleBitmaps re-enters the same
	 * lock.
	 */
	public void reset()
	{
		imagePath = "";
		synchronized (lock)
		{
			recycleBitmaps();
			initialized = false;
			ready = false;
		}
	}

	/**
	 * Same range checks as getTile, but it never queues a load.
	 */
	public boolean hasBitmap(int i, int j)
	{
		if (!initialized)
			return false;

		synchronized (lock)
		{
			if (tiles == null)
				return false;

			if (tiles.length - 1 < i)
				return false;

			if (tiles[i].length - 1 < j)
				return false;

			if (tiles[i][j] == null)
				return false;
			return tiles[i][j].bitmap != null;
		}
	}

	// Tiles currently queued for loading
	Map pendingLoads = new HashMap();
	int currentIndex = -1;
}
