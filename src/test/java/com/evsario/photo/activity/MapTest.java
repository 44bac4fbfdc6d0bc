/*
 * Exercises the map screen, opened from the drawer and from a grid selection. setUp adds b2.jpg to
 * the two folders, starts the list screen and runs the scan services, then writes latitude and
 * longitude straight into three Image rows. The first test reads the map's markers, cluster
 * manager and renderer by reflection and counts the markers of the last render. It then taps the
 * cluster unpaid and the single marker paid. tearDown clears PurchaseCache so the paid state does
 * not carry over to the next test.
 */
package com.evsario.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import com.evsario.photo.AppState;
import com.evsario.photo.MapClusterItem;
import com.evsario.photo.R;
import com.evsario.photo.TestApp;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import java.io.File;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The drawer's map shows the pictures that have GPS data as clustered markers. */
@RunWith(RobolectricTestRunner.class)
public class MapTest
{
	private ListOfSomethingActivity list;
	private File pictures;

	@Before
	public void setUp() throws Exception
	{
		TestApp.newProcess();
		TestApp.twoFolders();
		pictures = new File(TestApp.storage(), "Pictures");
		TestApp.jpeg(new File(pictures, "B"), "b2.jpg", 32, 32, Color.YELLOW);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = (ListOfSomethingActivity) TestApp.follow(main);
		// The scan runs before gps so the Image rows already exist. An update whose FullPath
		// matches no row would change nothing and leave the map empty.
		TestApp.runServices();
		// coordinates as the metadata reader stores them from the pictures' GPS tags: a1 in Paris,
		// a2 and b1 a street apart in Tokyo, b2 without any
		gps("A/a1.jpg", 48.8566, 2.3522);
		gps("A/a2.jpg", 35.6762, 139.6503);
		gps("B/b1.jpg", 35.6770, 139.6510);
	}

	@After
	public void tearDown() throws Exception
	{
		app.billing.PurchaseCache.clear();
	}

	/**
	 * The row is matched on the file's path, so the key must match the path as the scan stored it;
	 * the coordinates and path are bound as parameters.
	 */
	private void gps(String name, double latitude, double longitude)
	{
		AppState.storageHelper.database.execSQL("update Image set Latitude=?, Longitude=? where FullPath=?",
				new Object[] { latitude, longitude, new File(pictures, name).getPath() });
	}

	@Test
	public void markersForGpsPicturesOpenTheirMediaClusterTapNeedsPurchase() throws Exception
	{
		// drawer item 13
		list.onNavItemClicked(13);
		MapActivity map = (MapActivity) TestApp.follow(list);
		TestApp.settle();

		GoogleMap googleMap = map.getMap();
		List<Marker> markers = ReflectionHelpers.getField(googleMap, "markers");
		ClusterManager<MapClusterItem> manager = ReflectionHelpers.getField(map, "clusterManager");
		DefaultClusterRenderer<MapClusterItem> renderer = ReflectionHelpers.getField(manager, "renderer");
		// the markers of the last render (the stand-in map keeps those of earlier ones too)
		Marker single = null, cluster = null;
		// A marker counts only when the renderer maps it to an item or a cluster, and markers from
		// earlier renders map to neither. With a1 alone in Paris and a2 with b1 in Tokyo, the
		// expected count is two: one single marker and one cluster of size 2.
		int shown = 0;
		for (Marker m : markers)
		{
			if (renderer.getClusterItem(m) != null)
				single = m;
			if (renderer.getCluster(m) != null)
				cluster = m;
			if (renderer.getClusterItem(m) != null || renderer.getCluster(m) != null)
				shown++;
		}
		assertEquals(2, shown);
		assertEquals(new File(pictures, "A/a1.jpg").getPath(), renderer.getClusterItem(single).title);
		assertEquals(2, renderer.getCluster(cluster).getSize());

		// a tap on the cluster, unpaid: the purchase screen instead of its pictures
		GoogleMap.OnMarkerClickListener tap = ReflectionHelpers.getField(googleMap, "onMarkerClickListener");
		// Drains the activities started earlier, so the next one read is the one the tap starts.
		while (shadowOf(map).getNextStartedActivity() != null)
			;
		tap.onMarkerClick(cluster);
		Intent next = shadowOf(map).getNextStartedActivity();
		assertEquals(PaywallActivity.class.getName(), next.getComponent().getClassName());
		// Nothing else was started, so the cluster's pictures did not open alongside the paywall.
		assertNull(shadowOf(map).getNextStartedActivity());

		// a tap on the single marker, paid: its picture opens
		BrowseData.paid(true);
		// Once paid, the single marker opens the list screen in PLACES mode with only a1.jpg in
		// its grid.
		tap.onMarkerClick(single);
		ListOfSomethingActivity places = (ListOfSomethingActivity) TestApp.follow(map);
		TestApp.settle();
		assertEquals(AppState.ViewCategory.PLACES, places.listMode);
		assertEquals(1, places.imagesList.visibleImages.size());
		assertEquals(new File(pictures, "A/a1.jpg").getPath(), ((app.adapters.ThumbnailItem) places.imagesList.visibleImages.get(0)).path);
	}

	/** "Show on map" on a grid's selection, paid, maps the selected pictures alone. */
	@Test
	public void selectionShownOnMap() throws Exception
	{
		BrowseData.paid(true);
		// The same paid state lets the grid's selection go to the map. Only a1 and a2 are
		// selected, and the sorted titles must be those two paths and no cluster, so b1, though
		// near a2, is not shown.
		SortFoldersTest.openFolder(list, "A");
		AlbumsTest.select(list, "a1.jpg");
		AlbumsTest.select(list, "a2.jpg");
		AlbumsTest.run(list, R.id.showOnMapMenuItem);
		MapActivity map = (MapActivity) TestApp.follow(list);
		TestApp.settle();
		DefaultClusterRenderer<MapClusterItem> renderer = ReflectionHelpers.getField(ReflectionHelpers.getField(map, "clusterManager"), "renderer");
		List<String> shown = new java.util.ArrayList<String>();
		for (Marker m : ReflectionHelpers.<List<Marker>>getField(map.getMap(), "markers"))
			if (renderer.getClusterItem(m) != null || renderer.getCluster(m) != null)
				shown.add(renderer.getClusterItem(m) != null ? renderer.getClusterItem(m).title : "cluster");
		java.util.Collections.sort(shown);
		assertEquals(java.util.Arrays.asList(new File(pictures, "A/a1.jpg").getPath(), new File(pictures, "A/a2.jpg").getPath()), shown);
	}
}
