/*
 * Shows images that have geographic positions as clustered markers on a Google map, and opens
 * image lists when markers are tapped. onCreate builds an SQL query for one of two cases: every
 * image with latitude and longitude (protected ones only on request), or an explicit
 * comma-separated id list. It runs that query on an ImageQueryTask. While the activity is resumed,
 * a local broadcast receiver listens for the bitmapLoaded action. createClusterIcon composes a
 * marker bitmap from a thumbnail, a background drawable and an optional count badge, and cluster
 * and item taps send id lists to ListOfSomethingActivity in the full version only.
 */
package com.evsario.photo;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evsario.photo.activity.ListOfSomethingActivity;
import com.evsario.photo.activity.NavigationDrawerBaseActivity;
import com.evsario.thumbnails.ThumbnailListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.ClusterManager.OnClusterClickListener;
import com.google.maps.android.clustering.ClusterManager.OnClusterInfoWindowClickListener;
import com.google.maps.android.clustering.ClusterManager.OnClusterItemClickListener;
import com.google.maps.android.clustering.ClusterManager.OnClusterItemInfoWindowClickListener;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

@SuppressWarnings("unused")
public class MapActivity extends NavigationDrawerBaseActivity implements OnClusterClickListener<PlaceItem>,
		OnClusterInfoWindowClickListener<PlaceItem>, OnClusterItemClickListener<PlaceItem>,
		OnClusterItemInfoWindowClickListener<PlaceItem> {

	private GoogleMap map;
	/**
	 * A fixed seed gives the same sequence of values on every run.
	 */
	private Random random = new Random(1984);
	HashMap markerCache = new HashMap();
	HashMap clusterCache = new HashMap();
	HashMap bitmapCache = new HashMap();
	HashMap iconCache = new HashMap();
	ClusterManager<PlaceItem> clusterManager;
	/**
	 * Null means the whole map; when set, only the listed images are shown and the screen is not
	 * treated as a top-level view.
	 */
	private String ids = null;
	private boolean showProtectedImages = false;

	BroadcastReceiver bitmapReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			String idsString = extras.getString("Ids");
			// An empty Ids string is treated like a missing one.
			if (idsString != null && !idsString.equals("")) {
				ids = idsString;
			}
			showProtectedImages = extras.getBoolean("showProtectedImages", false);
		}

		String rawQuery = null;
		if (ids == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("select ");
			sb.append(Utils.getImageColumns());
			sb.append(" from Image where (Longitude is not null) and (Latitude is not null) ");
			// Protected images are excluded unless the caller passed showProtectedImages.
			sb.append(showProtectedImages ? "" : "and IsProtected=0");
			rawQuery = sb.toString();
		} else {
			// The id list is rebuilt by toIdList, so only numeric tokens reach the SQL text.
			rawQuery = "select " + Utils.getImageColumns() + " from Image where _ID in (" + toIdList(ids) + ")";
		}
		ImageQueryTask iqt = new ImageQueryTask(rawQuery, this);
		iqt.start();

		// Preferences are notified only for the unfiltered map.
		if (isTopLevelView()) {
			Globals.prefsHolder.onActivityCreated(this);
		}
	}

	/**
	 * Example: " 3, x,,12 " splits into " 3", " x", "" and "12 ". Trimming drops the blank,
	 * parsing drops x, and the result is "3,12". A comma goes only before each id after the first,
	 * so no trailing comma appears.
	 */
	private static String toIdList(String idsString) {
		StringBuilder sb = new StringBuilder();
		for (String part : idsString.split(",")) {
			String token = part.trim();
			if (token.length() == 0) {
				continue;
			}
			try {
				long id = Long.parseLong(token);
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(id);
			} catch (NumberFormatException e) {
				// skip entries that are not numeric ids
			}
		}
		return sb.toString();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new receiver is made on every resume and unregistered in onPause, so the field always
		// holds the one currently registered.
		IntentFilter systemIntentFilter = new IntentFilter("com.evsario.photo.bitmapLoaded");
		bitmapReceiver = new BitmapLoadedReceiver(this);
		LocalBroadcastManager.getInstance(this).registerReceiver(bitmapReceiver, systemIntentFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(bitmapReceiver);
	}

	@Override
	public final int getLayoutResId() {
		return R.layout.map_activity;
	}

	/**
	 * Resolves the map lazily from the map fragment and caches it; it stays null while the
	 * fragment is not found, so later calls try again.
	 */
	protected final GoogleMap getMap() {
		if (this.map == null && this.getSupportFragmentManager() != null) {
			SupportMapFragment smf = ((SupportMapFragment) this.getSupportFragmentManager().findFragmentById(
					R.id.map));
			if (smf != null) {
				this.map = smf.getMap();
			}
		}
		return this.map;
	}

	/**
	 * Returns null for an empty cluster; otherwise it returns whichever item the cluster's
	 * collection iterates first.
	 */
	public static PlaceItem firstItemOf(Cluster<PlaceItem> cluster) {

		PlaceItem ret = null;

		if (cluster.getSize() <= 0) {
			return ret;
		}
		Collection items = cluster.getItems();
		Iterator iter = items.iterator();
		if (iter.hasNext()) {
			ret = (PlaceItem) iter.next();
		}
		return ret;
	}

	@Override
	public boolean onClusterClick(Cluster<PlaceItem> cluster) {

		if (!Globals.isFullVersion) {
			Utils.showFullVersionNotice(this);
			return false;
		}

		// Example: items with ids 5 and 9 give "5,9,", and the substring drops the trailing comma
		// to leave "5,9"; an empty cluster gives "".
		StringBuilder sb = new StringBuilder(1000);
		Iterator cl = cluster.getItems().iterator();
		while (cl.hasNext()) {
			PlaceItem place = (PlaceItem) cl.next();
			sb.append(place.imageId);
			sb.append(",");
		}
		String pathsString = sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
		ActivityLauncher.openImageList(pathsString, "Places", this,
				ListOfSomethingActivity.class, navigationMode);
		// Returning false leaves the click unconsumed, so the map's default handling still runs.
		return false;
	}

	@Override
	public void onClusterInfoWindowClick(Cluster<PlaceItem> cluster) {
	}

	@Override
	public boolean onClusterItemClick(PlaceItem item) {
		PlaceItem pi = (PlaceItem) item;
		if (!Globals.isFullVersion) {
			Utils.showFullVersionNotice(this);
			return false;
		}
		ActivityLauncher.openImageList(Integer.toString(pi.imageId), "Places", this, ListOfSomethingActivity.class, navigationMode);
		return false;
	}

	@Override
	public void onClusterItemInfoWindowClick(PlaceItem item) {
	}

	// Draws the thumbnail into the marker background and, for counts above zero, a count badge in the corner
	public final Bitmap createClusterIcon(String imagePath, int count) {
		// Without a thumbnail bitmap no icon is built and null is returned, so callers must handle
		// a missing icon.
		Bitmap overlayBitmap = Globals.sessionHelper.getBitmap(imagePath, (ThumbnailListener) null, true);

		if (overlayBitmap == null) {
			return null;
		}

		Bitmap bottomImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.marker_background, null);

		int size = (int) Utils.dpToPx(60.0F);
		// The background width is turned from pixels into dp so the constants 12 (top offset) and
		// 86 (thumbnail width) scale with it. Example: a 100 dp background and a 120 px icon give
		// offsetY 14, overlayWidth 103 and offsetX 8.
		int backgroundWidth = (int) (bottomImage.getWidth() / getResources().getDisplayMetrics().density);
		int offsetY = (int) ((float) size / backgroundWidth * 12.0F);
		Bitmap dst = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		int overlayWidth = (int) (86.0F / backgroundWidth * size);
		int offsetX = (size - overlayWidth) / 2;

		Canvas canvas = new Canvas(dst);
		canvas.drawBitmap(overlayBitmap,
				new Rect(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight()),
				new Rect(offsetX, offsetY, overlayWidth + offsetX, overlayWidth + offsetY),
				null);
		// The background is drawn after the thumbnail and stretched over the whole icon, so the
		// thumbnail shows only where the background is transparent.
		canvas.drawBitmap(
				bottomImage,
				new Rect(0, 0, bottomImage.getWidth(), bottomImage.getHeight()),
				new Rect(0, 0, dst.getWidth(), dst.getHeight()),
				null);

		if (count > 0) {
			String s = Integer.toString(count);
			Rect textBounds = new Rect();
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setTextSize(Utils.dpToPx(15.0F));
			paint.setColor(-13349897);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.getTextBounds(s, 0, s.length(), textBounds);
			// Adds 16 px of padding around the text. The badge is never narrower than it is tall,
			// so a one-digit count gives a square.
			int width = textBounds.width() + 16;
			int height = textBounds.height() + 16;
			int badgeWidth = width < height ? height : width;
			Rect rect = new Rect(0, 0, badgeWidth, height);
			// Keeps the badge 4 px in from the top-left corner.
			rect.offset(4, 4);
			canvas.drawRect(rect, paint);
			// Filled badge first, then a 2 px white outline over it, then white text on top.
			paint.setColor(-1);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2.0F);
			canvas.drawRect(rect, paint);
			paint.setStrokeWidth(0.0F);
			paint.setColor(-1);
			paint.setStyle(Paint.Style.FILL);
			// drawText takes a baseline y, so half the measured text height is added to the badge
			// centre to centre the digits vertically.
			canvas.drawText(s, rect.left + rect.width() / 2 - textBounds.width() / 2,
					rect.top + rect.height() / 2 + textBounds.height() / 2, paint);
		}
		return dst;
	}

	@Override
	public final boolean isTopLevelView() {
		// True exactly when no usable Ids extra was given, the same condition hasNoIdsFilter
		// reports.
		return ids == null;
	}

	@Override
	public final boolean hasNoIdsFilter() {
		return ids == null;
	}
}
