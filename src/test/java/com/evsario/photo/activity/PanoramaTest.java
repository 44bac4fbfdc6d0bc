package com.evsario.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import com.evsario.photo.R;
import com.evsario.photo.TestApp;
import app.adapters.ThumbnailItem;
import com.evsario.photo.AppSettings;
import com.evsario.photo.Utils;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J8: the viewer's panorama action shows the picture in the panorama view. */
@RunWith(RobolectricTestRunner.class)
public class PanoramaTest
{
	File pano;

	@Before
	public void setUp() throws Exception
	{
		TestApp.newProcess();
		pano = TestApp.jpeg(new File(TestApp.storage(), "Pictures/Pano"), "pano.jpg", 360, 90, Color.BLUE);
		ImageRows.add(pano);
	}

	@Test
	public void panoramaIsShown() throws Exception
	{
		// as MyImageView.openPanorama builds it
		Activity viewer = ImageRows.host();
		ThumbnailItem item = (ThumbnailItem) AppSettings.database.queryImages("select * from Image", false).get(0);
		Intent in = new Intent(viewer, PanoramaActivity.class);
		in.putExtra("path", Utils.createPanoramaUri(item.buildPath(), item, viewer).toString());

		PanoramaActivity activity = Robolectric.buildActivity(PanoramaActivity.class, in).setup().get();
		VrPanoramaView view = activity.findViewById(R.id.panoramaView);
		ImageView shown = (ImageView) view.getChildAt(0);
		assertNotNull(shown.getDrawable());
		Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
		assertEquals(360, bitmap.getWidth());
		assertEquals(90, bitmap.getHeight());
	}
}
