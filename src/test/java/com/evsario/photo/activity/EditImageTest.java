package com.evsario.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.widget.CheckBox;
import com.evsario.photo.R;
import com.evsario.photo.TestApp;
import com.evsario.photo.Utils;
import java.io.File;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J9: the viewer's edit action opens the editor, which crops 1:1 and saves a copy keeping the EXIF. */
@RunWith(RobolectricTestRunner.class)
public class EditImageTest
{
	File source;

	@Before
	public void setUp() throws Exception
	{
		TestApp.newProcess();
		ImageRows.offline();
		source = TestApp.jpeg(new File(TestApp.storage(), "Pictures/Edit"), "wide.jpg", 400, 200, Color.RED);
		ExifInterface exif = new ExifInterface(source.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_MAKE, "TestMake");
		exif.setAttribute(ExifInterface.TAG_MODEL, "TestModel");
		exif.saveAttributes();
		ImageRows.add(source);
	}

	@Test
	public void cropOneToOneSavesCopyWithExif() throws Exception
	{
		// the viewer's edit menu item: an ACTION_EDIT chooser on the image's content URI
		Activity viewer = ImageRows.host();
		Utils.launchEditIntent(source.getAbsolutePath(), viewer);
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		Intent edit = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		List<ResolveInfo> offered = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(edit, 0);
		ResolveInfo editor = null;
		for (ResolveInfo r : offered)
			if (r.activityInfo.name.equals(EditImageActivity.class.getName()))
				editor = r;
		assertNotNull("the editor is offered for ACTION_EDIT", editor);
		edit.setClassName(editor.activityInfo.packageName, editor.activityInfo.name);

		EditImageActivity activity = Robolectric.buildActivity(EditImageActivity.class, edit).setup().visible().get();
		TestApp.settle();
		shadowOf(activity).clickMenuItem(R.id.ratio_1_1);
		shadowOf(activity).clickMenuItem(R.id.saveImageMenuItem);
		TestApp.settle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		CheckBox keepMetadata = dialog.findViewById(R.id.copyMetadataFromOriginalFileCheckBox);
		if (!keepMetadata.isChecked())
			keepMetadata.performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 20 && !activity.isFinishing(); i++)
			TestApp.settle();

		assertTrue("the editor closes after saving", activity.isFinishing());
		File saved = new File(source.getParentFile(), "wide~(1).jpg");
		assertTrue("saved beside the original: " + saved, saved.exists());
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(saved.getAbsolutePath(), o);
		assertEquals(200, o.outWidth, 1);
		assertEquals(200, o.outHeight, 1);
		ExifInterface kept = new ExifInterface(saved.getAbsolutePath());
		assertEquals("TestMake", kept.getAttribute(ExifInterface.TAG_MAKE));
		assertEquals("TestModel", kept.getAttribute(ExifInterface.TAG_MODEL));
		assertNotNull("the edit date is stamped", kept.getAttribute(ExifInterface.TAG_DATETIME));
		assertEquals(400, BitmapFactory.decodeFile(source.getAbsolutePath()).getWidth());
	}
}
