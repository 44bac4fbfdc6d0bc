/*
 * Checks the path from the list's play action to a prepared player. setUp writes a short WAV file
 * and adds it as a media row, StringJoiner.playVideo starts an intent from a host activity, and
 * that intent builds the player screen. The player attached to the screen's controls must hold the
 * intent's data URI as its current item, with no error and a state past idle.
 */
package com.evsario.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.evsario.photo.R;
import com.evsario.photo.StringJoiner;
import com.evsario.photo.TestApp;
import com.evsario.photo.exoVideoPlayer.ExoVideoPlayerActivity;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerControlView;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Playing a clip from the list opens the player, prepared on the clip's content URI. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest
{
	/**
	 * Written again in each setUp and read by the test.
	 */
	File clip;

	@Before
	public void setUp() throws Exception
	{
		TestApp.newProcess();
		clip = wav(new File(TestApp.storage(), "Movies/clip.wav"), 8000);
		ImageRows.add(clip);
	}

	/** Half a second of silence, 16-bit mono PCM (no video encoder runs here). */
	static File wav(File file, int rate) throws Exception
	{
		file.getParentFile().mkdirs();
		// 16-bit mono takes 2 bytes per sample, so rate bytes hold half a second: at 8000, 8000
		// bytes are 4000 samples.
		int bytes = rate;
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file)))
		{
			out.writeBytes("RIFF");
			// WAV fields are little-endian, hence reverseBytes on DataOutputStream's big-endian
			// writes; 36 counts the header bytes that follow this field before the samples.
			out.writeInt(Integer.reverseBytes(36 + bytes));
			out.writeBytes("WAVEfmt ");
			out.writeInt(Integer.reverseBytes(16));
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeInt(Integer.reverseBytes(rate));
			// Byte rate is the sample rate times 2 bytes per frame; block align below is 2 and
			// bits per sample 16.
			out.writeInt(Integer.reverseBytes(rate * 2));
			out.writeShort(Short.reverseBytes((short) 2));
			out.writeShort(Short.reverseBytes((short) 16));
			out.writeBytes("data");
			out.writeInt(Integer.reverseBytes(bytes));
			out.write(new byte[bytes]);
		}
		return file;
	}

	@Test
	public void playerIsPreparedWithTheClipUri() throws Exception
	{
		// the list screen's play action (StringJoiner.playVideo)
		Activity list = ImageRows.host();
		StringJoiner.playVideo(list, clip.getAbsolutePath());
		Intent play = shadowOf(list).getNextStartedActivity();
		assertEquals(ExoVideoPlayerActivity.class.getName(), play.getComponent().getClassName());

		ExoVideoPlayerActivity activity = Robolectric.buildActivity(ExoVideoPlayerActivity.class, play).setup().get();
		TestApp.settle();
		Player player = ((PlayerControlView) activity.findViewById(R.id.controls)).getPlayer();
		// The intent's own data URI is compared, so the player must be given it unchanged.
		assertEquals(play.getData(), player.getCurrentMediaItem().localConfiguration.uri);
		assertNull(player.getPlayerError());
		assertNotEquals(Player.STATE_IDLE, player.getPlaybackState());
	}
}
