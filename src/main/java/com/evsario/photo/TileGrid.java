/*
 * Splits one large image into a grid of tiles that are decoded on demand through a
 * BitmapRegionDecoder. startLoad filters out repeat or invalid requests and queues a TileLoadTask
 * on a single-thread executor; the task runs loadRegionDecoder, which hands a cached decoder and
 * the bitmap pool to the TileReader, frees the old grid and builds a new one whose rectangles
 * follow the EXIF orientation, then sets ready and broadcasts. After that, getTile asks the
 * TileReader to decode missing tiles and setTileBitmap stores each result, dropping those whose
 * path or sample size no longer match. lock guards tiles, the grid size and bitmapCount.
 */
package com.evsario.photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.media.ExifInterface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import pool.BitmapPool;
import pool.ItemFactory;
import pool.ObjectPool;
import pool.Poolable;
import search.ImageItem;

@SuppressWarnings("unused")
public class TileGrid
{
	/**
	 * Indexed [col][row]; null until a load yields a non-zero image size, and set back to null
	 * when a load finds width or height zero.
	 */
	Tile[][] tiles;
	Executor executor;
	ArrayList<TileLoadTask> pendingLoads = new ArrayList<TileGrid.TileLoadTask>();
	public int tilesAcross = 0;
	public int tilesDown = 0;
	public int imageWidth;
	public int imageHeight;
	Object lock = new Object();
	/**
	 * Keyed by tileKey: loadTile adds an entry when it queues a decode, setTileBitmap removes it,
	 * and every new load clears the map.
	 */
	Map<Integer, Boolean> pendingTiles = new HashMap<Integer, Boolean>();
	/**
	 * recycleTile and recycleBitmaps return only mutable 1024 by 1024 bitmaps here;
	 * loadRegionDecoder passes the pool to the TileReader.
	 */
	public BitmapPool bitmapPool = new BitmapPool(1024, 1024, 40);
	/**
	 * False from startLoad until the load task finishes and again after reset; getTile and
	 * hasTileBitmap return nothing while it is false.
	 */
	private boolean ready = false;
	private int sampleSize = 1;
	private String filePath;
	/**
	 * Number of tiles holding a bitmap; recycleTile frees bitmaps only once it reaches 80.
	 */
	private int bitmapCount = 0;
	private DecoderCache decoderCache = new DecoderCache(3);
	private boolean regionLoaded;
	ObjectPool tilePool = new ObjectPool(new TileFactory(), 200);
	/**
	 * Starts at -1 so the first startLoad never matches the repeat-request check.
	 */
	int orientation = -1;

	public int getSampleSize()
	{
		return sampleSize;
	}

	public int tileSize()
	{
		// Image pixels covered by one tile, e.g. 1022 at sampleSize 1 and 2044 at sampleSize 2.
		// With the srcRect margin of sampleSize on each side a decode spans (1024·s - 2s + 2s) / s
		// = 1024 pixels, of which the middle 1022 are drawn.
		return 1024 * sampleSize - sampleSize * 2;
	}

	public class DecoderCache extends LruCache<String, BitmapRegionDecoder>
	{

		public DecoderCache(int maxSize)
		{
			super(maxSize);

		}

		/**
		 * Drops the eldest decoder once more than maxSize are held, so with 3 a fourth file evicts
		 * one of the earlier three.
		 */
		@Override
		protected boolean removeEldestEntry(java.util.Map.Entry<String, BitmapRegionDecoder> eldest)
		{
			synchronized (this)
			{
				return size() > maxSize;
			}
		}
	}

	public class TileFactory implements ItemFactory
	{

		@Override
		public Poolable create()
		{
			return new Tile();
		}

	}

	/**
	 * srcRect is the image region to decode, margin included; destRect is where the tile sits in
	 * image coordinates, transposed for 90 and 270 degree orientations; sampleRect is the part of
	 * the decoded bitmap to draw.
	 */
	public class Tile implements Poolable
	{
		Bitmap bitmap;
		Rect srcRect = new Rect();
		Rect destRect = new Rect();
		Rect sampleRect = new Rect();
		public boolean dirty = false;

		@Override
		public void onAcquire()
		{
			dirty = false;
		}

		@Override
		public void onRelease()
		{
			bitmap = null;
			srcRect.set(0, 0, 0, 0);
			sampleRect.set(0, 0, 0, 0);
		}

		/**
		 * Used for 180 degrees: the last column and last row start at 0 and span only the leftover
		 * pixels, e.g. width 3000 at sampleSize 1 leaves 3000 - 2044 = 956.
		 */
		public void setRightBottomEdges(int col, int row)
		{
			if (col == tilesAcross - 1)
			{
				sampleRect.left = 0;
				sampleRect.right = (imageWidth - tileSize() * (tilesAcross - 1)) / sampleSize;
			}
			if (row == tilesDown - 1)
			{
				sampleRect.top = 0;
				sampleRect.bottom = (imageHeight - tileSize() * (tilesDown - 1)) / sampleSize;
			}
		}

		/**
		 * Used for 270 degrees, where the decoded bitmap's axes are swapped: the width leftover
		 * sets the vertical span of the last column and the height leftover the horizontal span of
		 * the last row.
		 */
		public void setTopRightEdges(int col, int row)
		{
			if (row == 0)
			{
				sampleRect.left = 0;
				sampleRect.right = getTileContentSize();

			}
			if (col == tilesAcross - 1)
			{
				sampleRect.top = 0;
				sampleRect.bottom = (imageWidth - tileSize() * (tilesAcross - 1)) / sampleSize;
			}
			if (row == tilesDown - 1)
			{
				sampleRect.right = sampleRect.left + (imageHeight - tileSize() * (tilesDown - 1)) / sampleSize;
			}
		}

		public void setBottomRightEdges(int col, int row)
		{
			if (col == 0)
			{
				sampleRect.top = 0;
				sampleRect.bottom = getTileContentSize();
			}

			if (col == tilesAcross - 1)
			{
				sampleRect.bottom = sampleRect.top + (imageWidth - tileSize() * (tilesAcross - 1)) / sampleSize;
			}
			if (row == tilesDown - 1)
			{
				sampleRect.left = 0;
				sampleRect.right = (imageHeight - tileSize() * (tilesDown - 1)) / sampleSize;
			}
		}

		/**
		 * Used for normal orientation: the first column or row has no leading margin, so its span
		 * starts at 0; the last one ends after the leftover, e.g. 1 + 956 = 957 for a 3000-pixel
		 * width.
		 */
		public void setAllEdges(int col, int row)
		{
			if (col == 0)
			{
				sampleRect.left = 0;
				sampleRect.right = getTileContentSize();

			}
			if (row == 0)
			{
				sampleRect.top = 0;
				sampleRect.bottom = getTileContentSize();
			}
			if (col == tilesAcross - 1)
			{
				sampleRect.right = sampleRect.left + (imageWidth - tileSize() * (tilesAcross - 1)) / sampleSize;
			}
			if (row == tilesDown - 1)
			{
				sampleRect.bottom = sampleRect.top + (imageHeight - tileSize() * (tilesDown - 1)) / sampleSize;
			}
		}
	}

	public int getTileContentSize()
	{
		// Equals tileSize() / sampleSize at every sample size, the drawable part of a 1024-pixel
		// decode.
		return 1022;
	}

	public class TileLoadTask implements Runnable
	{
		TileReader callback;
		String filePath;
		Integer width;
		Integer height;
		int orientation;

		public TileLoadTask(String filePath, Integer width, Integer height, TileReader callback, int orientation)
		{
			this.callback = callback;
			this.filePath = filePath;
			this.height = height;
			this.width = width;
			this.orientation = orientation;
		}

		@Override
		public void run()
		{
			loadRegionDecoder(filePath, width, height, callback, orientation);
			// Set even when opening the decoder failed; isRegionLoaded tells those two outcomes
			// apart.
			ready = true;

			Intent intent = new Intent();
			intent.setAction("com.evsario.photo.finishedInitializingBitmapTilesManager");
			LocalBroadcastManager.getInstance(AppGlobals.appContext).sendBroadcast(intent);
		}
	}

	/**
	 * fullFilePath is used only for the folder check, while filePath is what gets decoded. A null
	 * width or height makes the task read the size from the file.
	 */
	public void startLoad(String filePath, String fullFilePath, Integer width, Integer height, TileReader callback, int orientation, int sampleSize, boolean forceRefresh)
	{
		if (filePath == null)
			return;

		if (sampleSize <= 0)
		{
			reset();
			return;
		}

		if (!AppUtils.isValidFolder(AppUtils.getFolderPath(fullFilePath)))
		{
			reset();
			return;
		}

		// Orientation is compared with the value last applied by a load task, because this method
		// does not store it.
		if (this.filePath != null && this.filePath.equals(filePath) && sampleSize == this.sampleSize && !forceRefresh && orientation == this.orientation)
		{
			return;
		}

		this.filePath = filePath;
		this.sampleSize = sampleSize;

		ready = false;

		TileLoadTask tl = new TileLoadTask(filePath, width, height, callback, orientation);

		if (executor == null)
		{
			// One worker thread, so loads run one at a time in the order they were requested.
			executor = Executors.newFixedThreadPool(1);

		}

		executor.execute(tl);
	}

	public void loadRegionDecoder(String filePath, Integer width, Integer height, TileReader callback, int orientation)
	{
		// Clearing the reader's queue first drops tile requests left over from the previous image.
		releaseCallback(callback);
		this.orientation = orientation;
		regionLoaded = true;

		try
		{
			BitmapRegionDecoder decoder = null;

			synchronized (decoderCache)
			{
				if (decoderCache.containsKey(filePath))
				{
					decoder = decoderCache.get(filePath);
				}
				else
				{
					decoder = BitmapRegionDecoder.newInstance(filePath, false);
					if (decoder != null)
					{
						decoderCache.put(filePath, decoder);
					}
				}
			}

			callback.setRegionDecoder(decoder);
			callback.setDecodeCallback(bitmapPool);

		} catch (IOException e)
		{
			// Nulling filePath makes setTileBitmap reject late bitmaps and keeps the next
			// startLoad for this path from being skipped.
			this.filePath = null;
			regionLoaded = false;
			e.printStackTrace();
		}

		// Must run before tilesAcross and tilesDown are recomputed, since it walks the old grid
		// using those counts.
		recycleBitmaps();

		synchronized (pendingTiles)
		{
			pendingTiles.clear();
		}

		if (height == null || width == null)
		{
			BitmapFactory.Options bfo = new BitmapFactory.Options();
			// Reads only the image size, without decoding pixels.
			bfo.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, bfo);
			imageHeight = bfo.outHeight;
			imageWidth = bfo.outWidth;
		}
		else
		{
			imageWidth = width;
			imageHeight = height;
		}

		synchronized (lock)
		{
			if (imageWidth == 0 || imageHeight == 0)
			{
				tiles = null;
				return;
			}
			else
			{
				// Rounds up, e.g. width 3000 with tileSize 1022 gives 2 full tiles plus a
				// 956-pixel remainder, so 3 across.
				tilesAcross = imageWidth / tileSize();
				tilesDown = imageHeight / tileSize();
				if (imageWidth % tileSize() != 0)
					tilesAcross++;
				if (imageHeight % (tileSize()) != 0)
					tilesDown++;

				// Tiles of the old grid go back to the pool only after the new array is allocated;
				// the loop sizes rows from the old grid's first column.
				Tile[][] orgTiles = tiles;
				tiles = new Tile[tilesAcross][tilesDown];

				// release old tiles
				if (orgTiles != null)
				{
					for (int col = 0; col < orgTiles.length; col++)
					{
						for (int row = 0; row < orgTiles[0].length; row++)
						{
							Tile tile = orgTiles[col][row];
							tilePool.release(tile);
						}
					}
				}

				for (int col = 0; col < tilesAcross; col++)
				{
					for (int row = 0; row < tilesDown; row++)
					{
						Tile t = (Tile) tilePool.acquire();
						// Example at sampleSize 1, column 1: srcRect spans 1021 to 2045 and
						// destRect 1022 to 2044.
						t.srcRect.set(col * tileSize() - getSampleSize(), row * tileSize() - getSampleSize(), (col + 1) * tileSize() + getSampleSize(), (row + 1) * tileSize() + getSampleSize());
						t.destRect.set(col * tileSize(), row * tileSize(), (col + 1) * tileSize(), (row + 1) * tileSize());
						t.sampleRect.set(1, 1, getTileContentSize() + 1, getTileContentSize() + 1);

						if (col == 0)
							t.srcRect.left = 0;

						if (row == 0)
							t.srcRect.top = 0;

						if (col == tilesAcross - 1)
						{
							t.srcRect.right = imageWidth;
							t.destRect.right = imageWidth;
						}

						if (row == tilesDown - 1)
						{
							t.srcRect.bottom = imageHeight;
							t.destRect.bottom = imageHeight;
						}

						// Orientations other than the four listed keep the default sampleRect and
						// an untransposed destRect.
						if (this.orientation == ExifInterface.ORIENTATION_NORMAL || this.orientation == ExifInterface.ORIENTATION_UNDEFINED)
						{
							t.setAllEdges(col, row);
						}
						else if (this.orientation == ExifInterface.ORIENTATION_ROTATE_90)
						{
							t.setBottomRightEdges(col, row);
							Rect r = new Rect();
							r.set(t.destRect);
							t.destRect.set(r.top, r.left, r.bottom, r.right);
						}
						else if (this.orientation == ExifInterface.ORIENTATION_ROTATE_270)
						{
							t.setTopRightEdges(col, row);
							Rect r = new Rect();
							r.set(t.destRect);
							t.destRect.set(r.top, r.left, r.bottom, r.right);
						}
						else if (this.orientation == ExifInterface.ORIENTATION_ROTATE_180)
						{
							t.setRightBottomEdges(col, row);
						}

						tiles[col][row] = t;
					}
				}
			}

		}// synchronized
	}

	public boolean isReady()
	{
		return ready;
	}

	public boolean isRegionLoaded()
	{
		return regionLoaded;
	}

	private int tileKey(int col, int row)
	{
		// For example, column 2, row 3 gives key 1003.
		return (col * 500) + row;
	}

	private void releaseCallback(TileReader callback)
	{
		callback.clearQueue();
	}

	public void setTileBitmap(Bitmap bitmap, String filePath, int col, int row, int sampleSize)
	{
		synchronized (lock)
		{
			// Stale or out-of-range bitmaps are recycled here rather than stored.
			if (bitmap == null || tiles == null || sampleSize != this.sampleSize || filePath == null || !filePath.equals(this.filePath) || tiles.length - 1 < col || tiles[col].length - 1 < row)
			{
				if (bitmap != null)
					bitmap.recycle();
				return;
			}
			Tile tile = tiles[col][row];
			if (tile == null)
			{
				return;
			}

			// Counts only when the slot was empty, so replacing a bitmap does not raise
			// bitmapCount.
			if (tile.bitmap == null)
				bitmapCount++;

			tile.bitmap = bitmap;

			pendingTiles.remove(tileKey(col, row));
		}
	}

	public void recycleTile(int col, int row)
	{
		synchronized (lock)
		{
			Bitmap b = tiles[col][row].bitmap;
			// Below 80 loaded tiles nothing is freed; above it, pool-sized mutable bitmaps go back
			// to bitmapPool and the rest are recycled.
			if (bitmapCount >= 80 && b != null)
			{
				if (b.isMutable() && b.getWidth() == 1024 && b.getHeight() == 1024)
					bitmapPool.release(b);
				else
					b.recycle();
				tiles[col][row].bitmap = null;
				bitmapCount--;
			}
		}
	}

	public void recycleBitmaps()
	{
		synchronized (lock)
		{
			if (tiles == null)
				return;

			for (int col = 0; col < tilesAcross; col++)
			{
				for (int row = 0; row < tilesDown; row++)
				{
					if (tiles[col][row] != null && tiles[col][row].bitmap != null)
					{
						Bitmap b = tiles[col][row].bitmap;

						// Only full-size mutable tiles can be reused by the pool
						if (b.isMutable() && b.getWidth() == 1024 && b.getHeight() == 1024)
							bitmapPool.release(b);
						else
							b.recycle();

						tiles[col][row].bitmap = null;
					}
				}
			}

			// Zero because every tile's bitmap has been cleared.
			bitmapCount = 0;
		}
	}

	public void reset()
	{
		filePath = "";
		// Must come before ready is cleared, because clearTiles does nothing while ready is false.
		clearTiles();
		ready = false;
		regionLoaded = false;
	}

	public boolean hasTileBitmap(int col, int row)
	{
		if (!ready)
			return false;

		synchronized (lock)
		{
			if (tiles == null || (tiles.length - 1 < col) || (tiles[col].length - 1 < row))
				return false;
			Tile tile = tiles[col][row];

			return tile != null && tile.bitmap != null;
		}
	}

	/**
	 * Unlike recycleBitmaps, every bitmap is recycled outright and none goes back to bitmapPool.
	 */
	public void clearTiles()
	{
		synchronized (lock)
		{
			if (!ready || tiles == null)
				return;

			for (int col = 0; col < tilesAcross; col++)
			{
				for (int row = 0; row < tilesDown; row++)
				{
					if (tiles[col][row].bitmap != null)
					{
						tiles[col][row].bitmap.recycle();
					}

					tiles[col][row].bitmap = null;
				}
			}
			bitmapCount = 0;

		}
	}

	public Tile getTile(boolean waitForTileToLoad, int col, int row, Rect bitmapFrame, TileReader tileCallback, ImageItem ii, int displaySampleSize)
	{
		if (!ready)
			return null;

		synchronized (lock)
		{
			if (tiles == null || (tiles.length - 1 < col) || (tiles[col].length - 1 < row))
				return null;
			Tile tile = tiles[col][row];

			if (tile == null)
				return null;

			// A decode is queued only when the decoder opened, the caller asked for it and the
			// tile has no bitmap; the tile is returned at once, possibly still without a bitmap.
			if (regionLoaded)
			{
				if (waitForTileToLoad && tile.bitmap == null)
				{
					loadTile(col, row, tileCallback, ii, displaySampleSize);
				}
			}

			try
			{
				tile = tiles[col][row];
			} catch (RuntimeException e)
			{
				tile = null;
			}

			return tile;
		}// synchronized

	}

	private void loadTile(int col, int row, TileReader callback, ImageItem ii, int displaySampleSize)
	{
		int key = tileKey(col, row);
		synchronized (lock)
		{
			if (tiles.length - 1 < col || tiles[col].length < row)
				return;

			Tile t = tiles[col][row];

			// Queues the tile's srcRect with both the display sample size and the grid's sample
			// size; the nested lock is reentrant when reached from getTile.
			callback.enqueueTile(filePath, ii.orientation, ii.title, t.srcRect, col, row, displaySampleSize, getSampleSize());

			pendingTiles.put(key, true);
		}
	}

}
