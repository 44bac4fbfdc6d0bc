/*
 * Checks that a video opened in the viewer is handed to a media player and started. setUp writes a
 * WAV file as the clip and inserts it as an Image row of folder Movies. The test registers media
 * info for that path with ShadowMediaPlayer and opens the viewer on the clip. It then fires the
 * texture view's surface-available callback by hand and inspects the player's data source and
 * state.
 */
package com.evsario.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import app.dialogs.ImageViewerFragment;
import com.evsario.photo.AppState;
import com.evsario.photo.TestApp;
import com.evsario.photo.TextureVideoView;
import java.io.File;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** A video opened in the viewer plays inline in the page's TextureVideoView. */
@RunWith(RobolectricTestRunner.class)
public class InlineVideoTest
{
	private File folder;
	private File clip;

	@Before
	public void setUp() throws Exception
	{
		TestApp.newProcess();
		AppState.initialize(RuntimeEnvironment.getApplication());
		folder = new File(TestApp.storage(), "Movies");
		clip = VideoPlayerTest.wav(new File(folder, "clip.wav"), 8000);
		// The database is opened before insertImage writes the row that the viewer later finds for
		// the clip's path.
		AppState.databaseHelper.ensureDatabaseOpen();
		AppState.databaseHelper.insertImage(clip.getPath(), folder.getPath(), clip.getName(), 0, 0, clip.length(), clip.lastModified(), 1, 0);
	}

	@Test
	public void videoPagePlaysTheClip() throws Exception
	{
		DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), android.net.Uri.parse(clip.getPath()), null);
		// ShadowMediaPlayer refuses a data source it has no MediaInfo for. Here the duration is
		// 500 ms and the preparation delay 0, so preparing completes as soon as the looper runs.
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(500, 0));
		ViewImageActivityNew viewer = ViewerTest.open(clip.getPath(), AppState.ViewCategory.FOLDERS, folder.getPath(), false);
		ImageViewerFragment page = viewer.getCurrentPage();
		// videoView is private to the page, so it is read by reflection.
		TextureVideoView video = ReflectionHelpers.getField(page, "videoView");
		// the texture's surface, which the platform hands over once the view is drawn
		video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
		// Idling the main looper for a second runs the posted preparation and start before the
		// player's state is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNotNull(video.mediaPlayer);
		ShadowMediaPlayer player = shadowOf(video.mediaPlayer);
		assertEquals(source, player.getDataSource());
		// the page starts its video once it shows (the default setting)
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertTrue(video.isPlaying());
	}
}
