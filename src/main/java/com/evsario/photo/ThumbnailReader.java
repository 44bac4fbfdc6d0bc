/*
 * Decodes thumbnails on its own looper thread and stores them in a BitmapCache. requestThumbnail
 * puts a pooled request at the head of the pending list, so the newest request is served first,
 * and posts drainRunnable only when the reader is idle. processQueue then runs requests until
 * markIdleIfEmpty finds the list empty. startHandler must be called after the thread starts and
 * before the first request. Volatile fields record the current decode for status getters called
 * from other threads.
 */
package com.evsario.photo;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import pool.ItemFactory;
import pool.ObjectPool;
import pool.Poolable;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class ThumbnailReader extends HandlerThread
{
	BitmapCache thumbnailCache;
	Handler handler;
	RequestQueue queue = new RequestQueue();
	Object lock = new Object();
	/**
	 * True when no drain is queued or running; it is read and written only under lock.
	 */
	boolean idle = true;
	HashMap decodedIds = new HashMap();
	HashMap keyMap = new HashMap();
	/**
	 * Caches getDataSourceType per id, so storage is asked once for each id.
	 */
	HashMap sizeById = new HashMap();
	ObjectPool requestPool = new ObjectPool(new RequestFactory(), 50);
	private volatile boolean loading = false;
	private volatile long loadStartTime = 0;
	private volatile int currentMode = 0;
	private volatile int loadedWidth = 0;
	private volatile int loadedHeight = 0;
	private volatile long bitmapSignature = 0;

	Runnable drainRunnable = new Runnable() {
		@Override
		public void run() {
			ThumbnailReader.this.processQueue();
		}
	};

	public boolean isLoading() {
		return loading;
	}

	public int getPendingCount() {
		return pendingCount;
	}
	private volatile int pendingCount = 0;

	public ThumbnailReader(BitmapCache cache)
	{
		super("ThumbnailReader");
		thumbnailCache = cache;
		
	}
	
	public void requestThumbnail(String path, int id, BitmapRequestListener source, boolean forceReload, int size)
	{
		String key = Utils.buildKey(path, id);

		synchronized (queue.byKey) {
			// For a duplicate key no new request is made. forceReload can only be turned on for
			// the request already listed, never off.
			if (queue.byKey.containsKey(key)) {
				if (forceReload) {
					ThumbnailRequest req = (ThumbnailRequest)queue.byKey.get(key);
					req.forceReload = true;
				}
				return;
			}
		}

		synchronized (queue.pending) {
			ThumbnailRequest req = (ThumbnailRequest)requestPool.acquire();
			req.init(path, id, source, forceReload, size);
			// Inserting at index 0 makes the list last in, first out.
			queue.pending.add(0, req);
			queue.byKey.put(key, req);

			synchronized (lock)
			{
				if (idle)
				{
					idle = false;
					// Removing first keeps at most one drain posted.
					handler.removeCallbacks(drainRunnable);
					handler.post(drainRunnable);
				}
			}
		}
	}

	/**
	 * Loops while markIdleIfEmpty reports more work; a request that arrives after idle is set
	 * posts a new drain instead.
	 */
	public void processQueue() { do {
		ThumbnailRequest req = null;

		synchronized (queue.pending) {
			if (queue.pending.size() != 0) {
				req = (ThumbnailRequest)queue.pending.get(0);
				queue.pending.remove(0);
			}
		}

		if (req != null) {
			loading = true;
			loadStartTime = System.currentTimeMillis();
			currentMode = req.size;
			Bitmap bitmap;
			try {
				bitmap = AppState.storageHelper.getThumbnailBitmap(req.path, thumbnailCache, req.size);
				if (bitmap != null)
				{
					loadedWidth = bitmap.getWidth();
					loadedHeight = bitmap.getHeight();
					bitmapSignature = bitmap.getByteCount();
				}
			} finally {
				loading = false;
			}

			if (bitmap != null) {
				thumbnailCache.putBitmap(req.path, req.sourceId, bitmap, req.forceReload, req.size);
			}

			synchronized (queue.byKey) {
				queue.byKey.remove(Utils.buildKey(req.path, req.sourceId));
			}

			// With no bitmap and no request already pending for the id, the id goes to the
			// queue the DatabaseUpdaterService reads for type 0, otherwise to the cloud thumbnail cache.
			if (bitmap == null) {
				synchronized (AppState.getCloudHelper().recentIds) {
					if (!AppState.getCloudHelper().recentIds.containsKey(req.sourceId)) {
						int type;

						if (req.source == null) {
							if (sizeById.containsKey(req.sourceId)) {
								type = (Integer)sizeById.get(req.sourceId);
							} else {
								type = AppState.storageHelper.getDataSourceType(req.sourceId);
								sizeById.put(req.sourceId, type);
								pendingCount = sizeById.size();
							}
						} else {
							type = req.source.getDataSourceType();
						}

						if (type == 0) {
							AppState.getCloudHelper().releaseId(req.sourceId);
						} else if (req.source == null || req.source.getDataSourceType() == 3) {
							AppState.getMetaCache().remember(req.sourceId);
						}
					}
				}
			}

			// onRelease clears path and source, so the pooled object holds no listener.
			requestPool.release(req);
			decodedIds.clear();
		}
	} while (!markIdleIfEmpty());
	}

	private boolean markIdleIfEmpty()
	{
		// Same lock order as requestThumbnail, so a request added here always sees idle correctly.
		synchronized (queue.pending) {
			if (queue.pending.size() != 0) {
				return false;
			}
			synchronized (lock)
			{
				idle = true;
			}
			return true;
		}
	}
	
	public int getQueueSize()
	{
		synchronized (queue.pending) {
			return queue.pending.size();
		}
	}

	public long getLoadDurationMs() {
		// Returns zero when no decode is running; max guards against the clock moving backwards.
		return loading ? Math.max(0, System.currentTimeMillis() - loadStartTime) : 0;
	}

	public int getCurrentMode() { return currentMode; }
	public int getLoadedWidth() { return loadedWidth; }
	public int getLoadedHeight() { return loadedHeight; }
	public long getBitmapSignature() { return bitmapSignature; }
	public int getInFlightCount()
	{
		synchronized (queue.byKey) {
			// Includes the request being decoded, whose key is removed only after its cache put.
			return queue.byKey.size();
		}
	}
	
	public void startHandler()
	{
		// Needs start() first: getLooper waits for the looper but returns null if the thread is
		// not alive.
		handler = new Handler(this.getLooper());
	}

	public void setThreadPriority(int priority)
	{
		if (AppState.useCustomThreadPriority)
		{
			// Thread.setPriority accepts 1 to 10 and throws IllegalArgumentException outside that
			// range; without the custom flag, a fixed 7 is used.
			setPriority(priority);
		} else
		{
			setPriority(7);
		}		
	}


	/**
	 * Pooled request; init sets every field on reuse.
	 */
	private class ThumbnailRequest implements Poolable
	{
		public BitmapRequestListener source;
		public String path;
		public int sourceId;
		public boolean forceReload;
		public int size;

		public ThumbnailRequest()
		{

		}

		@Override
		public void onAcquire()
		{

		}

		@Override
		public void onRelease()
		{
			path = null;
			source = null;
		}

		public void init(String path, int sourceId, BitmapRequestListener source, boolean forceReload, int size)
		{
			this.path = path;
			this.source = source;
			this.forceReload = forceReload;
			this.sourceId = sourceId;
			this.size = size;
		}
	}

	public class RequestFactory implements ItemFactory
	{
		@Override
		public Poolable create()
		{
			return new ThumbnailRequest();
		}
	}

	/**
	 * pending is guarded by locking on itself. byKey maps Utils.buildKey(path, id) to a request
	 * from enqueue until its decode finishes.
	 */
	class RequestQueue
	{
		private ArrayList pending = new ArrayList();
		private Hashtable byKey = new Hashtable();
	}
}
