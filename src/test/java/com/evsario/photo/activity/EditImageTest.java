/*
 * Exercises the picture editor that the viewer's edit action reaches. setUp writes a 400 by 200
 * red JPEG with Make and Model EXIF tags and adds it to ImageRows. editWith follows the chooser
 * that Utils.launchEditIntent starts, picks the given screen from the activities the package
 * manager offers for the inner ACTION_EDIT intent, and returns that intent aimed at it. The tests
 * use it for the built-in EditImageActivity (1:1 crop and save, a slow free-crop drag, a deleted
 * file) and for ImageEditorProxyActivity, which launches the outside editor and passes its result
 * back; one test rotates from the grid instead.
 */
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The viewer's edit action opens the editor (crop 1:1, save a copy keeping the EXIF) or the outside editor. */
@RunWith(RobolectricTestRunner.class)
public class EditImageTest
{
	/**
	 * The JPEG each test edits, written anew in setUp; saved copies and later EXIF reads are
	 * compared against it.
	 */
	File source;

	@Before
	public void setUp() throws Exception
	{
		TestApp.newProcess();
		// A 2:1 picture, so a 1:1 crop visibly changes the width: cropping 400 by 200 to a square
		// gives 200 by 200.
		source = TestApp.jpeg(new File(TestApp.storage(), "Pictures/Edit"), "wide.jpg", 400, 200, Color.RED);
		ExifInterface exif = new ExifInterface(source.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_MAKE, "TestMake");
		exif.setAttribute(ExifInterface.TAG_MODEL, "TestModel");
		exif.saveAttributes();
		ImageRows.add(source);
	}

	/** The viewer's edit menu item: an ACTION_EDIT chooser on the image's content URI; the user picks the given screen. */
	Intent editWith(Class<? extends Activity> screen)
	{
		Activity viewer = ImageRows.host();
		Utils.launchEditIntent(source.getAbsolutePath(), viewer);
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		// The chooser carries the real edit intent in EXTRA_INTENT; resolving that inner intent
		// lists the screens a user could pick.
		Intent edit = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		List<ResolveInfo> offered = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(edit, 0);
		ResolveInfo picked = null;
		for (ResolveInfo r : offered)
			if (r.activityInfo.name.equals(screen.getName()))
				picked = r;
		assertNotNull(screen.getSimpleName() + " is offered for ACTION_EDIT", picked);
		// Aims the intent at the picked activity so that buildActivity starts exactly that screen
		// with the intent's data.
		edit.setClassName(picked.activityInfo.packageName, picked.activityInfo.name);
		return edit;
	}

	@Test
	public void cropOneToOneSavesCopyWithExif() throws Exception
	{
		Intent edit = editWith(EditImageActivity.class);
		EditImageActivity activity = Robolectric.buildActivity(EditImageActivity.class, edit).setup().visible().get();
		TestApp.settle();
		shadowOf(activity).clickMenuItem(R.id.ratio_1_1);
		shadowOf(activity).clickMenuItem(R.id.saveImageMenuItem);
		TestApp.settle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The box is clicked only when it is unchecked, because performClick toggles it; either
		// starting state ends checked.
		CheckBox keepMetadata = dialog.findViewById(R.id.copyMetadataFromOriginalFileCheckBox);
		if (!keepMetadata.isChecked())
			keepMetadata.performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Saving may need several settle rounds; the loop settles at most 20 times and stops as
		// soon as the editor is finishing.
		for (int i = 0; i < 20 && !activity.isFinishing(); i++)
			TestApp.settle();

		assertTrue("the editor closes after saving", activity.isFinishing());
		// The copy is expected next to the source under the name wide~(1).jpg, with the original
		// left in place.
		File saved = new File(source.getParentFile(), "wide~(1).jpg");
		assertTrue("saved beside the original: " + saved, saved.exists());
		BitmapFactory.Options o = new BitmapFactory.Options();
		// A bounds-only decode reads the saved size without loading pixels; 200 by 200, within 1
		// px, is the 1:1 crop of the 400 by 200 source.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(saved.getAbsolutePath(), o);
		assertEquals(200, o.outWidth, 1);
		assertEquals(200, o.outHeight, 1);
		ExifInterface kept = new ExifInterface(saved.getAbsolutePath());
		assertEquals("TestMake", kept.getAttribute(ExifInterface.TAG_MAKE));
		assertEquals("TestModel", kept.getAttribute(ExifInterface.TAG_MODEL));
		// Make and Model must be copied from the original, and a DateTime tag must be present on
		// the copy.
		assertNotNull("the edit date is stamped", kept.getAttribute(ExifInterface.TAG_DATETIME));
		// The source still decodes 400 px wide, so the crop went only into the copy.
		assertEquals(400, BitmapFactory.decodeFile(source.getAbsolutePath()).getWidth());
	}

	/** A slow drag of the free crop's corner, half a pixel per move, still resizes the crop. */
	@Test
	public void slowCornerDragResizesCrop() throws Exception
	{
		Intent edit = editWith(EditImageActivity.class);
		EditImageActivity activity = Robolectric.buildActivity(EditImageActivity.class, edit).setup().visible().get();
		TestApp.settle();
		shadowOf(activity).clickMenuItem(R.id.ratio_free);
		// crop refers to the view's live cropRect, so reading its width after the drag sees the
		// result of the drag.
		android.graphics.Rect crop = activity.cropGridView.cropRect;
		int width = crop.width();
		float x = crop.right, y = crop.bottom;
		// the bottom right corner: in by 60 px at once, then out by 20 px in 40 slow moves
		ReorderListsTest.touch(activity.cropGridView, android.view.MotionEvent.ACTION_DOWN, x, y);
		x -= 60;
		ReorderListsTest.touch(activity.cropGridView, android.view.MotionEvent.ACTION_MOVE, x, y);
		// Each move of 0.5 px is less than a pixel; after 40 of them x has gained 20, so the right
		// edge should end 60 - 20 = 40 px in, and the width is expected to be width - 40, within 1
		// px.
		for (int i = 0; i < 40; i++)
		{
			x += 0.5f;
			ReorderListsTest.touch(activity.cropGridView, android.view.MotionEvent.ACTION_MOVE, x, y);
		}
		ReorderListsTest.touch(activity.cropGridView, android.view.MotionEvent.ACTION_UP, x, y);
		assertEquals(width - 40, crop.width(), 1);
	}

	@Test
	public void outsideEditorResultComesBack() throws Exception
	{
		Intent edit = editWith(ImageEditorProxyActivity.class);
		ImageEditorProxyActivity proxy = Robolectric.buildActivity(ImageEditorProxyActivity.class, edit).setup().get();
		// The proxy starts the outside editor for a result and must not finish before that result
		// comes back.
		ShadowActivity.IntentForResult launched = shadowOf(proxy).getNextStartedActivityForResult();
		assertEquals(iamutkarshtiwari.github.io.ananas.editimage.EditImageActivity.class.getName(), launched.intent.getComponent().getClassName());
		assertTrue("waits for the editor", !proxy.isFinishing());

		// The outside editor is built from the launched intent, and its result code and intent are
		// fed to the proxy as if that editor had returned.
		Activity outside = Robolectric.buildActivity(iamutkarshtiwari.github.io.ananas.editimage.EditImageActivity.class, launched.intent).setup().get();
		shadowOf(proxy).receiveResult(launched.intent, shadowOf(outside).getResultCode(), shadowOf(outside).getResultIntent());

		assertTrue(proxy.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(proxy).getResultCode());
		// The proxy's result must carry the edited picture's URI string under source_path.
		assertEquals(edit.getData().toString(), shadowOf(proxy).getResultIntent().getStringExtra("source_path"));
	}

	/** The grid's rotate command, "Rotate Right" picked from its menu, turns the selected picture's file. */
	@Test
	public void gridRotatesSelectedPicture() throws Exception
	{
		// AlbumsTest.grid, select and pick drive the grid's selection and its rotate menu;
		// afterwards the file's EXIF orientation must read ORIENTATION_ROTATE_90.
		ListOfSomethingActivity all = AlbumsTest.grid(true, 0);
		AlbumsTest.select(all, "wide.jpg");
		AlbumsTest.pick(all, R.id.rotateImageMenuItem, "Rotate Right");
		TestApp.settle();
		assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(source.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
	}

	/** Edit chosen for a picture deleted in the meantime: the editor says it can't load it and closes, not left open blank. */
	@Test
	public void pictureGoneClosesTheEditorWithAMessage() throws Exception
	{
		Intent edit = editWith(EditImageActivity.class);
		// The file is deleted after the intent is built but before the editor starts, so the
		// editor receives a URI with no file behind it.
		assertTrue(source.delete());
		EditImageActivity activity = Robolectric.buildActivity(EditImageActivity.class, edit).setup().get();
		assertTrue("the editor closes", activity.isFinishing());
		assertEquals("There was an error loading provided image. Please contact developer.", ShadowToast.getTextOfLatestToast());
	}
}
