/*
 * Covers photo spheres in the viewer. setUp writes a 360×90 blue JPEG in Pictures/Pano and stores
 * XMP in it marking an equirectangular projection. start runs the scan and opens folder Pano, and
 * open starts the viewer on that folder's picture. drawn draws the viewer's image view on a bitmap
 * canvas and returns Robolectric's text record of the drawing calls. One test taps the picture's
 * middle and checks the panorama screen's bitmap size; the other compares drawings before and
 * after the status-icon setting is checked.
 */
package com.evsario.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import androidx.preference.CheckBoxPreference;
import com.evsario.photo.MyImageView;
import com.evsario.photo.R;
import com.evsario.photo.TestApp;
import com.evsario.photo.preferences.SettingsFragmentLayoutAndDrawing;
import com.evsario.photo.preferences.SettingsFragmentShowStatusIcons;
import com.evsario.photo.preferences.SettingsTest;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A photo sphere opened in the viewer goes to the panorama view with a tap on it. */
@RunWith(RobolectricTestRunner.class)
public class PanoramaTest
{
	@Before
	public void setUp() throws Exception
	{
		TestApp.newProcess();
		File pano = TestApp.jpeg(new File(TestApp.storage(), "Pictures/Pano"), "pano.jpg", 360, 90, Color.BLUE);
		// the XMP a panorama camera writes
		ExifInterface exif = new ExifInterface(pano.getPath());
		exif.setAttribute(ExifInterface.TAG_XMP, "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
				+ "<rdf:Description rdf:about=\"\" xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\" GPano:ProjectionType=\"equirectangular\"/></rdf:RDF></x:xmpmeta>");
		// saveAttributes rewrites the JPEG, so the XMP is in the file itself by the time start's
		// scan reads it.
		exif.saveAttributes();
	}

	/** The start screen, its scan run, in folder Pano. */
	private static ListOfSomethingActivity start() throws Exception
	{
		ListOfSomethingActivity list = (ListOfSomethingActivity) TestApp.follow(Robolectric.buildActivity(MainActivity.class).setup().get());
		TestApp.runServices();
		SortFoldersTest.openFolder(list, "Pano");
		return list;
	}

	/** The viewer the folder's picture opens in. */
	private static ViewImageActivityNew open(ListOfSomethingActivity list) throws Exception
	{
		list.openImage(1, false);
		ViewImageActivityNew viewer = (ViewImageActivityNew) TestApp.follow(list);
		TestApp.settle();
		return viewer;
	}

	/** What the viewer's picture view draws, as the canvas records it. */
	private static String drawn(ViewImageActivityNew viewer)
	{
		MyImageView image = viewer.getCurrentPage().imageView;
		// The bitmap takes the view's laid-out size; createBitmap throws on a zero width or
		// height, so the view must already be laid out.
		Canvas canvas = new Canvas(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888));
		image.draw(canvas);
		// The shadow canvas records the draw calls as text, so an extra icon makes the two
		// descriptions differ.
		return shadowOf(canvas).getDescription();
	}

	@Test
	public void panoramaIsShown() throws Exception
	{
		ViewImageActivityNew viewer = open(start());

		// a tap on the photo sphere icon in the middle of the picture
		MyImageView image = viewer.getCurrentPage().imageView;
		// The up event comes 40 ms after the down at the same point, which makes a short tap
		// rather than a press held or a drag.
		float x = image.getWidth() / 2f, y = image.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
		PanoramaActivity activity = (PanoramaActivity) TestApp.follow(viewer);

		VrPanoramaView view = activity.findViewById(R.id.panoramaView);
		ImageView shown = (ImageView) view.getChildAt(0);
		assertNotNull(shown.getDrawable());
		Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
		// The panorama view holds a bitmap of the same 360×90 size written in setUp.
		assertEquals(360, bitmap.getWidth());
		assertEquals(90, bitmap.getHeight());
	}

	/** The status icons page's photo sphere icon is drawn on the photo sphere once it is checked. */
	@Test
	public void photoSphereIconFollowsItsSetting() throws Exception
	{
		ListOfSomethingActivity list = start();
		// The first drawing is taken before the setting changes. The settings activity is paused
		// before the viewer is opened a second time on the same list.
		String plain = drawn(open(list));
		ActivityController<MainPreferenceActivity> settings = SettingsTest.settingsOf(list);
		SettingsTest.openPage(settings.get(), SettingsFragmentLayoutAndDrawing.class.getName());
		((CheckBoxPreference) SettingsTest.openPage(settings.get(), SettingsFragmentShowStatusIcons.class.getName()).findPreference("showPhotoSphereIcon")).performClick();
		settings.pause();
		assertNotEquals(plain, drawn(open(list)));
	}
}
