/*
 * Decodes viewer images one at a time on a background looper thread. enqueue adds a request to a
 * shared pending list under its lock and posts processQueue. processQueue drains the list, reads
 * each bitmap and passes it to the activity on the UI thread. currentPath and currentRequest mark
 * the request being decoded so that isQueued also reports it. startHandler must run after start()
 * and before enqueue, because handler is null until then.
 */
package com.evsario.photo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;
import android.widget.ImageView;

import app.adapters.ThumbnailItem;

import com.evsario.photo.activity.ViewImageActivityOld;

import app.exceptions.BackupException;

import java.util.ArrayList;

public class ImageLoaderThread extends HandlerThread
{
	Activity activity;
	Handler handler;
	RequestQueue queue = new RequestQueue();
	boolean throttle = true;
	private String currentPath = null;
	private Object currentRequest = null;

	public ImageLoaderThread(Activity activity)
	{
		super("ImageReader");
		this.activity = activity;
	}

	/**
	 * A request at any resolution other than low drops every pending request, while a
	 * low-resolution one only replaces pending requests for the same path. clear puts the new
	 * request first. Each call posts one processQueue run; a run that finds the list already
	 * drained returns at once.
	 */
	public void enqueue(String path, int isProtected, String dataKey, ImageView imageView, boolean clear, Utils.ResolutionType resolution, int mirrored, ThumbnailItem photo)
	{
		synchronized (queue.requests)
		{
			if (resolution != Utils.ResolutionType.irtLowResolution)
				queue.requests.clear();
			else
				queue.removeByPath(path);

			ImageRequest request = new ImageRequest(path, isProtected, dataKey, resolution, mirrored, photo);
			if (clear)
				queue.requests.add(0, request);
			else
				queue.requests.add(request);
		}

		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					processQueue();
				} catch (BackupException e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	public void processQueue()
	{

		while (true)
		{
			ImageRequest request;
			synchronized (queue.requests)
			{
				if (queue.requests.size()==0) 
					return;
				
				// The head request is marked current before it is removed, so isQueued still finds
				// its path while it decodes.
				request = (ImageRequest) queue.requests.get(0);

				currentPath = request.path;
				currentRequest = request;

				queue.requests.remove(0);
			}
			final String path;

			// Waits 10 ms before each decode while throttle is set; an interrupt only ends the
			// wait early.
			if (throttle)
			{
				try
				{
					Thread.sleep(10);
				} catch (InterruptedException e)
				{
				}
			}

			final Point size = new Point();
			// Archived photos load by index, unprotected ones from their own path, and the rest
			// from the protected path for dataKey.
			if (request.photo != null && request.photo.archiveId != 0)
			{
				path = Utils.getArchivedFilePath(request.photo.index);
			}
			else if (request.isProtected == 0)
			{
				path = request.path;
			}
			else
				path = Utils.getProtectedFilePath(request.dataKey);

			final String originalPath = request.path;
			Bitmap bitmap = null;
			final Pair<Bitmap,Boolean> result;
			try
			{
				result = Utils.readImage(activity, path, size, request.dataKey, request.resolution, request.mirrored == 1,request.photo);

				if(result != null)
					bitmap = result.first;
			} catch (Exception e)
			{
				// Records the resolved and original paths in AppState.lastSearchText before
				// rethrowing.
				AppState.lastSearchText = "Path=" + path + ", isProtected=" + request.isProtected + ", originalPath=" + request.path;
				throw e;
			}

			final Bitmap decoded = bitmap;
			final ImageRequest finished = request;

			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					synchronized (queue.requests)
					{
						// Clears the markers only if no later request has become current
						// meanwhile, compared by identity.
						if (currentRequest == finished)
						{
							currentPath = null;
							currentRequest = null;
						}
					}

					// Nothing is shown for a null result; the activity must be a
					// ViewImageActivityOld for the cast to succeed.
					if(result != null)
						((ViewImageActivityOld) activity).setViewerBitmap(decoded, originalPath, size, result.second);
				}
			});
		}
	}

	public void startHandler()
	{
		handler = new Handler(getLooper());
	}

	class RequestQueue
	{
		private ArrayList requests = new ArrayList();

		public synchronized void removeByPath(String path)
		{
			// Remove every queued request for this path
			for (int i = 0; i < requests.size(); i++)
			{
				if (((ImageRequest) requests.get(i)).path != null && ((ImageRequest) requests.get(i)).path.equals(path))
				{
					requests.remove(i);
					// Steps back so the element shifted into slot i is checked too; [A, A, B]
					// loses both A entries.
					i--;
				}
			}
		}
	}

	private class ImageRequest
	{
		public String path;
		public String dataKey;
		public int isProtected;
		public Utils.ResolutionType resolution;
		public ThumbnailItem photo;
		public int mirrored = 0;

		public ImageRequest(String path, int isProtected, String dataKey, Utils.ResolutionType resolution, int mirrored, ThumbnailItem photo)
		{
			this.path = path;
			this.isProtected = isProtected;
			this.dataKey = dataKey;
			this.resolution = resolution;
			this.mirrored = mirrored;
			this.photo = photo;
		}
	}

	/**
	 * True if path belongs to the request being decoded or to any pending request; a null path
	 * gives false.
	 */
	public boolean isQueued(String path)
	{
		if (path == null) return false;

		if (currentPath != null)
		{
			if (currentPath.equals(path)) return true;
		}

		synchronized (queue.requests)
		{
			for (int i = 0; i < queue.requests.size(); i++)
			{
				if (((ImageRequest) queue.requests.get(i)).path.equals(path))
					return true;
			}

			return false;
		}

	}
}
