package com.evsario.photo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evsario.photo.AppState;
import com.evsario.photo.ListOfSomethingLauncher;
import com.evsario.photo.LruHashMap;
import com.evsario.photo.MapSearchThread;
import com.evsario.photo.MapClusterItem;
import com.evsario.photo.BrightnessHelper;
import com.evsario.photo.R;
import com.evsario.photo.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.GridBasedAlgorithm;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;

import app.adapters.ThumbnailItem;
import app.billing.PurchaseCache;

public class MapActivity extends com.evsario.photo.activity.NavigationDrawerBaseActivity
implements ClusterManager.OnClusterClickListener<MapClusterItem>, ClusterManager.OnClusterInfoWindowClickListener<MapClusterItem>, ClusterManager.OnClusterItemClickListener<MapClusterItem>, ClusterManager.OnClusterItemInfoWindowClickListener<MapClusterItem>, com.google.android.gms.maps.OnMapReadyCallback {

	private GoogleMap googleMap;
	private ClusterManager clusterManager;
	private Random random = new Random(1984);
	
	// Map tracking for bitmap updates
	HashMap<String, MapClusterItem> itemsByPath = new HashMap<>();
	HashMap<String, Marker> markersByPath = new HashMap<>();
	HashMap<String, Marker> clusterMarkersByPath = new HashMap<>();
	HashMap<String, Cluster> clustersByPath = new HashMap<>();
	
	private String idList = null;
	private boolean showProtectedImages = false;

	boolean cameraIdleHandled = false;
	BroadcastReceiver bitmapReceiver;
	LruHashMap lruMap = new LruHashMap(100);

	/**
	 * AppState.longitude holds the latitude and AppState.latitude the longitude. onPause writes
	 * them the same crossed way, so both places must change together.
	 */
	private void moveCameraToSaved() {
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(AppState.longitude, AppState.latitude))
				.zoom(AppState.zoomScale)
				.build();
		googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	/**
	 * Runs at most once per activity instance. The first camera idle after onMapReady restores the
	 * saved position 200 ms later. Later idles return early, so the user's own panning is never
	 * undone.
	 */
	private void scheduleCameraRestore() {
		if (cameraIdleHandled) {
			return;
		}

		cameraIdleHandled = true;
		Handler handler = new Handler();
		handler.postDelayed(() -> moveCameraToSaved(), 200);
	}

	/**
	 * Called from onResume and paired with the unregister in onPause, so each resume registers a
	 * fresh receiver.
	 */
	private void registerBitmapReceiver() {
		final String BITMAP_LOADED_ACTION = "com.evsario.photo.bitmapLoaded";
		IntentFilter filter = new IntentFilter(BITMAP_LOADED_ACTION);
		
		bitmapReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(BITMAP_LOADED_ACTION)) {
					Bundle extras = intent.getExtras();
					if (extras != null) {
						String fullPath = extras.getString("fullPath");
						// The "id" extra is passed through as createMarkerBitmap's id argument.
						int thumbSize = extras.getInt("id");
						
						// Only markers in the path maps are updated. Those maps are emptied on
						// every onClustersChanged, so a bitmap arriving for a marker from an
						// earlier render is ignored.
						if (fullPath != null) {
							// Update individual marker if it exists
							Marker marker = (Marker) markersByPath.get(fullPath);
							if (marker != null) {
								Bitmap bmp = createMarkerBitmap(fullPath, thumbSize, 0);
								if (bmp != null) {
									// Any RuntimeException from setIcon is swallowed, so a failed
									// icon update never escapes onReceive.
									try {
										marker.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));
									} catch (RuntimeException e) {}
								}
							}
							
							// Update cluster marker if it exists
							Marker clusterMarker = (Marker) clusterMarkersByPath.get(fullPath);
							if (clusterMarker != null) {
								Cluster cluster = clustersByPath.get(fullPath);
								if (cluster != null) {
									// A cluster marker is rebuilt with its count badge, using the
									// current size of the cluster keyed by its first item's path.
									Bitmap bmp = createMarkerBitmap(fullPath, thumbSize, cluster.getSize());
									if (bmp != null) {
										try {
											clusterMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));
										} catch (RuntimeException e) {}
									}
								}
							}
						}
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(bitmapReceiver, filter);
	}
	/**
	 * With no id list, every image with both coordinates is queried. Protected images are left out
	 * unless showProtectedImages is set. With an id list, only those ids are queried.
	 */
	private void loadGeotaggedImages() {
		String select = null;
		String idsList = this.idList;
		if (idsList == null) {
			select = "select " + Utils.getImageColumns() + " from " + "Image" + " where (Longitude is not null) and (Latitude is not null) " + (showProtectedImages?"":"and IsProtected=0");
		} else {
			select = "select " + Utils.getImageColumns() + " from Image where _ID in (" + numericIdList(idsList) + ")";
		}
		MapSearchThread thread = new MapSearchThread(select, this);
		thread.start();
	}

	/**
	 * Because the ids are spliced into the SQL text, only tokens that parse as a long are kept.
	 * Blank and non-numeric tokens are dropped. For example " 3, x,,42" gives "3,42", and input
	 * with no numeric token gives "".
	 */
	private static String numericIdList(String ids) {
		StringBuilder sb = new StringBuilder(ids.length());
		for (String part : ids.split(",")) {
			String token = part.trim();
			if (token.isEmpty()) {
				continue;
			}
			try {
				long id = Long.parseLong(token);
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(id);
			} catch (NumberFormatException e) {
			}
		}
		return sb.toString();
	}

	private void ensureMap() {
		if (googleMap != null) {
			return;
		}

		if (getSupportFragmentManager() == null) {
			return;
		}

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		if (mapFragment == null) {
			return;
		}

		mapFragment.getMapAsync(this);
	}

	@Override
	public int getLayoutResId() {
		return R.layout.map_activity;
	}

	/**
	 * Search is offered only on the unfiltered map, not when opened with a fixed id list.
	 */
	public boolean isSearchSupported() {
		return idList == null;
	}

	// ------------------------------------------

	public MapClusterItem firstItemOf(Cluster cluster, int index) {
		if (cluster.getSize() > index) {
			for (MapClusterItem item : (Collection<MapClusterItem>) cluster.getItems()) {
				if (index == 0) {
					return item;
				}
			}
		}
		return null;
	}

	protected GoogleMap getMap() {
		ensureMap();
		return googleMap;
	}

	/**
	 * Returns null when no thumbnail bitmap is available, and callers then keep the marker's
	 * current icon. A clusterCount of 0 means no badge.
	 */
	public Bitmap createMarkerBitmap(String imagePath, int id, int clusterCount) {
		Bitmap iconBitmap = AppState.sessionHelper.loadBitmap(imagePath, id, null, true, 1);
		
		if (iconBitmap != null) {
			Bitmap checkeredBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.marker_background, null);
			int bitmapSize = (int) Utils.dpToPx(60);
			int markerDp = (int) (checkeredBitmap.getWidth() / getResources().getDisplayMetrics().density);

			// Sizes are scaled from the background's dp width to the 60 dp output. For example, at
			// density 2 with a 200 px wide background: bitmapSize 120, markerDp 100, topOffset 14,
			// thumbSize 103, thumbOffset 8.
			int topOffset = (int) (((float)bitmapSize / (float)markerDp) * 12f);
			Bitmap finalBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
			int thumbSize = (int) ((float)bitmapSize * (86f / (float)markerDp));
			int thumbOffset = (bitmapSize - thumbSize) / 2;
			
			Canvas canvas = new Canvas(finalBitmap);

			Rect centerCrop = new Rect();
			Rect shrinkRv = new Rect();
			// This takes a centred square crop. A 400x300 image gives crop 50 and source rect
			// (50,0,350,300). A 300x400 image gives (0,50,300,350).
			if (iconBitmap.getWidth() > iconBitmap.getHeight()) {
				int crop = (int)((((float)iconBitmap.getWidth()) / 2f) - (((float)iconBitmap.getHeight()) / 2f));
				centerCrop.set(crop, 0, iconBitmap.getHeight() + crop, iconBitmap.getHeight());
			} else {
				int crop = (int)((((float)iconBitmap.getHeight()) / 2f) - (((float)iconBitmap.getWidth()) / 2f));
				centerCrop.set(0, crop, iconBitmap.getWidth(), iconBitmap.getWidth() + crop);
			}

			// Draw photo
			canvas.drawBitmap(iconBitmap, centerCrop, new Rect(thumbOffset, topOffset, thumbSize + thumbOffset, thumbSize + topOffset), null);
			
			// Draw background
			canvas.drawBitmap(checkeredBitmap, new Rect(0, 0, checkeredBitmap.getWidth(), checkeredBitmap.getHeight()), new Rect(0, 0, finalBitmap.getWidth(), finalBitmap.getHeight()), null);

			// Draw cluster count badge
			if (clusterCount > 0) {
				String text = Integer.toString(clusterCount);
				Rect textBounds = new Rect();
				Paint textPaint = new Paint();
				textPaint.setAntiAlias(true);
				textPaint.setTextSize(Utils.dpToPx(15));
				textPaint.setColor(Color.rgb(0x34, 0x4b, 0xf7));
				textPaint.setStyle(Style.FILL_AND_STROKE);
				textPaint.getTextBounds(text, 0, text.length(), textBounds);

				int shadowOffset = 4;
				int padding = 8;
				int rectW = textBounds.width() + padding * 2, rectH = textBounds.height() + padding * 2;
				// The badge is never narrower than it is tall, so one- and two-digit counts stay
				// square.
				if (rectW < rectH)
					rectW = rectH;
				Rect shadowRect = new Rect(0, 0, rectW, rectH);
				shadowRect.offset(shadowOffset, shadowOffset);
				canvas.drawRect(shadowRect, textPaint);

				textPaint.setColor(Color.WHITE);
				textPaint.setStyle(Style.STROKE);
				textPaint.setStrokeWidth(2);

				canvas.drawRect(shadowRect, textPaint);

				// Draw clusterCount above rectangle
				textPaint.setStrokeWidth(0);
				textPaint.setColor(0xffffffff);
				textPaint.setStyle(Style.FILL);
				// The text is centred in the badge, with the baseline half the text height below
				// the centre.
				canvas.drawText(text, shadowRect.left + shadowRect.width() / 2 - textBounds.width() / 2, shadowRect.top + shadowRect.height() / 2 + textBounds.height() / 2, textPaint);
			}
			
			return finalBitmap;
		} else
			return null;
	}

	@Override
	public boolean onClusterClick(Cluster<MapClusterItem> cluster) {
		if (!PurchaseCache.isUnlocked()) {
			Utils.showPurchaseDialog(this);
			return false;
		}
		StringBuilder idList = new StringBuilder(1000);

		for (MapClusterItem item : cluster.getItems()) {
			idList.append(item.photoId).append(",");
		}
		// This strips the trailing comma left by the loop, giving "1,2,3".
		if (idList.length() > 0) {
			idList = idList.delete(idList.length() - 1, idList.length());
		}

		ListOfSomethingLauncher.startPlaces(idList.toString(), "Places", this, ListOfSomethingActivity.class, false, launchMode);

		return false;
	}

	@Override
	public void onClusterInfoWindowClick(Cluster<MapClusterItem> cluster) {

	}

	// ------------------------------------------

	@Override
	public void onPause() {
		super.onPause();
		
		// Unregister bitmap receiver
		LocalBroadcastManager.getInstance(this).unregisterReceiver(bitmapReceiver);

		if (googleMap != null) {
			CameraPosition cameraPosition = googleMap.getCameraPosition();
			LatLng latLng = cameraPosition.target;
			// These are stored crossed to match moveCameraToSaved. Settings are saved only once a
			// map exists.
			AppState.longitude = latLng.latitude;
			AppState.latitude = latLng.longitude;
			AppState.zoomScale = cameraPosition.zoom;

			Utils.saveMapSettings();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		registerBitmapReceiver();
	}

	// ------------------------------------------

	@Override
	public boolean onClusterItemClick(MapClusterItem item) {
		if (!PurchaseCache.isUnlocked()) {
			Utils.showPurchaseDialog(this);
			return false;
		}
		ListOfSomethingLauncher.startPlaces(Integer.toString(item.photoId), "Places", this, ListOfSomethingActivity.class, false, launchMode);
		return false;
	}

	// ------------------------------------------

	@Override
	public void onClusterItemInfoWindowClick(MapClusterItem item) {
	}

	// ------------------------------------------

	@Override
	public boolean canExitOnBack() {
		return idList == null;
	}

	// ------------------------------------------

	private class MarkerRenderer extends DefaultClusterRenderer<MapClusterItem> {

		public MarkerRenderer() {
			// This calls getMap() and passes clusterManager, so showClusters must assign
			// clusterManager before building the renderer.
			super(getApplicationContext(), getMap(), clusterManager);
		}

		protected void setItemIcon(MapClusterItem item, MarkerOptions mOption) {
			int clusterCount = 0;

			Bitmap bmp = createMarkerBitmap(item.title, item.photoId, clusterCount);

			if (bmp!=null)
				mOption.icon(BitmapDescriptorFactory.fromBitmap(bmp));

		}

		@Override
		protected void onBeforeClusterItemRendered(MapClusterItem item, MarkerOptions mOption) {
			setItemIcon(item, mOption);

		}

		@Override
		protected void onBeforeClusterRendered(Cluster<MapClusterItem> clusterItem, MarkerOptions mOption) {
			MapClusterItem item = firstItemOf(clusterItem, 0);
			if (item!=null)
			{
				Bitmap bmp = createMarkerBitmap(item.title, item.photoId, clusterItem.getSize());

				if (bmp!=null)
					mOption.icon(BitmapDescriptorFactory.fromBitmap(bmp));

			}
		}
		
		public void trackItemMarker(MapClusterItem item, Marker marker) {
			// Only track regular (non-clustered) markers
			itemsByPath.put(item.title, item);
			markersByPath.put(item.title, marker);
		}
		
		@Override
		public void onClustersChanged(Set<? extends Cluster<MapClusterItem>> clusters) {
			// The path maps are reset here on every recluster, so onReceive only reaches markers
			// from the current render.
			super.onClustersChanged(clusters);
			// Clear maps when clusters change to prevent stale references
			itemsByPath.clear();
			markersByPath.clear();
			clusterMarkersByPath.clear();
			clustersByPath.clear();
		}
		
		@Override
		public void onClusterItemRendered(MapClusterItem clusterItem, Marker marker) {
			// Only called for non-clustered items
			MapClusterItem item = (MapClusterItem)clusterItem;
			trackItemMarker(item, marker);
		}
		
		@Override
		protected void onClusterRendered(Cluster<MapClusterItem> cluster, Marker clusterMarker) {
			// Only track cluster markers
			MapClusterItem item = firstItemOf(cluster, 0);
			if (item != null) {
				clusterMarkersByPath.put(item.title, clusterMarker);
				clustersByPath.put(item.title, cluster);
			}
		}
		
		@Override
		protected boolean shouldRenderAsCluster(Cluster<MapClusterItem> cluster) {
			// Render as a cluster only when it holds more than one item
			return cluster.getSize() > 1;
		}

	}

	// ------------------------------------------

	public void showClusters(final ArrayList md2) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GoogleMap map = getMap();
				if (map == null) {
					return;
				}

				clusterManager = new ClusterManager<MapClusterItem>(MapActivity.this, map);

				if (clusterManager == null) {
					return;
				}

				GridBasedAlgorithm<MapClusterItem> algorithm = new GridBasedAlgorithm<MapClusterItem>();
				clusterManager.setAlgorithm(algorithm);

				MarkerRenderer renderer = new MarkerRenderer();
				clusterManager.setRenderer(renderer);
				getMap().setOnCameraChangeListener(clusterManager);
				getMap().setOnMarkerClickListener(clusterManager);
				getMap().setOnInfoWindowClickListener(clusterManager);
				clusterManager.setOnClusterClickListener(MapActivity.this);
				clusterManager.setOnClusterInfoWindowClickListener(MapActivity.this);
				clusterManager.setOnClusterItemClickListener(MapActivity.this);
				clusterManager.setOnClusterItemInfoWindowClickListener(MapActivity.this);

				// Items missing either coordinate get no marker.
				for (ThumbnailItem item : ((ArrayList<ThumbnailItem>) md2)) {
					if (item.scaleY != null && item.scaleX != null) {
						MapClusterItem newItem = new MapClusterItem(item.path,
								new LatLng(item.scaleY.floatValue(), item.scaleX.floatValue()), item.index);
						clusterManager.addItem(newItem);
					}
				}

				// The camera centres on the first item only if it has coordinates. The toast
				// appears only for an empty list, not for a list whose items all lack coordinates.
				if (md2.size() > 0) {
					ThumbnailItem item = (ThumbnailItem) md2.get(0);
					if (item.scaleY != null && item.scaleX != null) {
						getMap().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(item.scaleY.floatValue(), item.scaleX.floatValue())));
					}

				} else {
					Toast.makeText(MapActivity.this, R.string.mapActivity_noImagesWithGPS, Toast.LENGTH_LONG).show();
				}

				// Must follow addItem, because markers appear only once cluster() runs.
				clusterManager.cluster();

			}
		});
	}

	// ------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		Bundle bundle = i.getExtras();

		if (bundle != null) {
			String ids = bundle.getString("Ids");
			// An empty "Ids" extra is treated the same as none, leaving the full map.
			if (ids != null && !ids.equals(""))
				idList = ids;

			showProtectedImages = bundle.getBoolean("showProtectedImages", false);
		}

		ensureMap();

		// Only the unfiltered map registers on the event bus.
		if (isSearchSupported()) {
			AppState.prefsHolder.register(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.map_activity_menu, menu);
		return true;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;
		if (this.googleMap == null) {
			return;
		}

		this.googleMap.setMapType(AppState.mapsViewType);
		if (AppState.rememberMapPosition) {
			// The restore is skipped if any of the three saved values is exactly 0.
			if (AppState.longitude != 0 && AppState.latitude != 0 && AppState.zoomScale != 0) {
				this.googleMap.setOnCameraIdleListener(() -> scheduleCameraRestore());
			}
		}

		loadGeotaggedImages();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// AppState.mapsViewType holds the map type. It is applied and saved only when the map exists.
		if (itemId == R.id.viewNormalMenuItem) {
			AppState.mapsViewType = GoogleMap.MAP_TYPE_NORMAL;
		} else if (itemId == R.id.viewSatelliteItem) {
			AppState.mapsViewType = GoogleMap.MAP_TYPE_SATELLITE;
		} else if (itemId == R.id.viewTerrainMenuItem) {
			AppState.mapsViewType = GoogleMap.MAP_TYPE_TERRAIN;
		} else if (itemId == R.id.viewHybridMenuItem) {
			AppState.mapsViewType = GoogleMap.MAP_TYPE_HYBRID;
		}

		if (googleMap != null) {
			googleMap.setMapType(AppState.mapsViewType);
			BrightnessHelper.saveAllSettings(this);
		}

		return true;
	}
}
