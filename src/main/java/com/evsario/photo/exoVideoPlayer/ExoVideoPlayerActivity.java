/*
 * Plays the video named by the launching intent's data URI with ExoPlayer, inside a full-screen
 * activity without a drawer. The player is created in preparePlayer and torn down in
 * releasePlayer; on API 24 and above this happens in onStart and onStop, and below 24 in onResume
 * and onPause. Playback position is kept in a ViewModel, while play-when-ready and window index
 * are kept in fields, so a recreated player resumes where it stopped. MyExoPlayerView delivers
 * single taps, which toggle immersive mode and fade the controls and toolbar, and edge double
 * taps, which seek by ten seconds. The controls also hide on their own three seconds after
 * creation.
 */
package com.evsario.photo.exoVideoPlayer;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.evsario.photo.AppSettings;
import com.evsario.photo.R;
import com.evsario.photo.activity.NavigationDrawerBaseActivity;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.util.HashMap;
import java.util.Map;

import gesture.GestureCallback;

public class ExoVideoPlayerActivity extends NavigationDrawerBaseActivity implements GestureCallback
{

	private PlayerListener playerListener;
	private SimpleExoPlayer player;

	MyExoPlayerView playerView;
	PlayerControlView controlView;

	private PlaybackViewModel viewModel;
	/**
	 * Both are saved by releasePlayer and reapplied by preparePlayer, so pausing and resuming
	 * keeps the play state and the current item.
	 */
	private boolean playWhenReady = true;
	private int windowIndex = 0;
	private Uri mediaUri;
	private boolean controlsHidden = false;
	String placeholder = null;

	
	@Override
	public int getLayoutResId()
	{
		return R.layout.activity_exo_video_player;
	}
	
	@Override
	public boolean hasDrawer()
	{
		return false;
	}
	
	/**
	 * Picks a source by URI: anything containing ".m3u" is treated as HLS, http(s) URIs use an
	 * HTTP progressive source, and everything else, such as file or content URIs, uses the default
	 * progressive source.
	 */
	private MediaSource buildMediaSource(Uri uri)
	{
		if (uri == null)
		{
			return null;
		}

		// The HLS check runs first, so an http URL containing ".m3u" goes here and gets no
		// Authorization header.
		if (uri.toString().contains(".m3u"))
		{
			DefaultDataSourceFactory dataSourceFactory =
					new DefaultDataSourceFactory(this, "exoplayer-codelab");


			return new HlsMediaSource.Factory(dataSourceFactory)
					.createMediaSource(MediaItem.fromUri(uri));
		}


		if (uri.toString().startsWith("http"))
		{
			DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory();
			
			// When AppSettings.pendingPath is set, it is sent as a Bearer Authorization header on
			// every request for this source.
			if (AppSettings.pendingPath != null)
			{
				Map<String, String> headers = new HashMap<>();
				headers.put("Authorization", "Bearer " + AppSettings.pendingPath);
				factory.setDefaultRequestProperties(headers);
			}
			
			ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(factory)
					.createMediaSource(MediaItem.fromUri(uri));

			return mediaSource;
		}


		DefaultDataSourceFactory dataSourceFactory =
				new DefaultDataSourceFactory(this, "exoplayer-codelab");

		return new ProgressiveMediaSource.Factory(dataSourceFactory)
				.createMediaSource(MediaItem.fromUri(uri));
	}
	
	/**
	 * Resets any zoom left over from the previous session, then builds a fresh player and attaches
	 * it to both the video view and the separate control view.
	 */
	private void preparePlayer()
	{
		playerView.resetZoom();
		
		createPlayer();

		if (AppSettings.loopVideo)
		{
			player.setRepeatMode(Player.REPEAT_MODE_ALL);
		}

		playerView.setPlayer(player);
		controlView.setPlayer(player);
		playerView.setPlayer(player);

		MediaSource mediaSource = buildMediaSource(mediaUri);
		// A null intent URI leaves the player created and attached but never prepared, so nothing
		// plays.
		if (mediaSource == null)
		{
			return;
		}

		player.addListener(playerListener);
		player.setPlayWhenReady(playWhenReady);
		player.setMediaSource(mediaSource);
		player.prepare();
		// On first launch position is 0, so playback starts at the beginning; after a release it
		// resumes from the saved position.
		player.seekTo(windowIndex, viewModel.position);
	}

	/**
	 * Captures state before release so the next preparePlayer continues from it; setting player to
	 * null is what lets onResume detect that a new player is needed.
	 */
	private void releasePlayer()
	{
		if (player != null)
		{
			player.removeListener(playerListener);
			playWhenReady = player.getPlayWhenReady();
			viewModel.position = player.getCurrentPosition();
			windowIndex = player.getCurrentWindowIndex();
			player.release();
			player = null;
		}
	}
	
	/**
	 * Both branches keep the layout flags so the content stays laid out behind the system bars and
	 * does not jump; only the hidden state adds FULLSCREEN and HIDE_NAVIGATION.
	 */
	private void toggleSystemUi()
	{
		if (!controlsHidden)
		{
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
			controlsHidden = true;
		} else
		{
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
			controlsHidden = false;
		}
	}

	@Override
	public void onSingleTap()
	{
		toggleSystemUi();
		// controlsHidden has just been flipped by toggleSystemUi, so it now holds the state to
		// show.
		if (controlsHidden)
		{
			hideControls();
		} else
		{
			showControls();
		}
	}
	
	
	/**
	 * Does nothing if the user already hid the controls, so the timer cannot toggle them back into
	 * view.
	 */
	void hideControlsIfShown()
	{
		if (controlsHidden)
		{
			return;
		}
		
		toggleSystemUi();
		
		hideControls();
	}
	
	
	/**
	 * The Handler binds to the looper of the calling thread, which is the main thread when this
	 * runs from onCreate; the delay is 3000 ms.
	 */
	void scheduleHideControls()
	{
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run()
			{
				hideControlsIfShown();
			}
		},  3000);
	}
	
	
	public void hideControls()
	{
		ViewAlphaAnimator.of(controlView).builder().fadeSequence(1f, 0f).setDuration(250).start(null);
		ViewAlphaAnimator.of(toolbar).builder().fadeSequence(1f, 0f).setDuration(250).start(null);
	}
	

	public void showControls()
	{
		ViewAlphaAnimator.of(controlView).builder().fadeSequence(0f, 1f).setDuration(250).start(null);
		ViewAlphaAnimator.of(toolbar).builder().fadeSequence(0f, 1f).setDuration(250).start(null);
	}
	
	
	/**
	 * Gives the control bar a bottom margin equal to the bottom system inset so it sits above the
	 * navigation bar; the insets are returned unchanged.
	 */
	void applyWindowInsets()
	{
		RelativeLayout videoContainer = (RelativeLayout) findViewById(R.id.video_container);

		ViewCompat.setOnApplyWindowInsetsListener(videoContainer, new OnApplyWindowInsetsListener() {
			@Override
			public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets)
			{
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) controlView.getLayoutParams();
				params.setMargins(0, 0, 0, insets.getSystemWindowInsetBottom());
				controlView.setLayoutParams(params);
				
				return insets;
			}
		});
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The status and navigation bars are made translucent so the video can draw underneath
		// them.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

		super.onCreate(savedInstanceState);

		playerListener = new PlayerListener();
		playerView = (MyExoPlayerView) findViewById(R.id.video_view);
		controlView = (PlayerControlView) findViewById(R.id.controls);

		playerView.setControlListener(this);
		playerView.setCenterViews(findViewById(R.id.rootView));
		
		// The custom factory always builds a PlaybackViewModel; the ViewModel survives
		// configuration changes, so the saved position does too.
		viewModel = new ViewModelProvider(this,
				new ViewModelFactory()).get(PlaybackViewModel.class);

		mediaUri = null;
		Intent intent = getIntent();
		if (intent != null)
		{
			mediaUri = intent.getData();
		}

		toolbar.setBackgroundColor(Color.TRANSPARENT);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The toolbar is pushed down by the status bar height because the translucent status bar
		// overlaps the top of the layout.
		params.setMargins(0, getStatusBarHeight(), 0, 0);
		toolbar.setLayoutParams(params);
		
		WindowManager.LayoutParams attributes = getWindow().getAttributes();
		// On API 28 and above, the video may extend into the display cutout on the short edges.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		getWindow().setAttributes(attributes);


		scheduleHideControls();

		applyWindowInsets();
	}
	
	
	@Override
	public void onSwipe(boolean runningOnRightToLeftLayout, int scrollDirection) {
		
	}


	/**
	 * MyExoPlayerView handles vertical drags (brightness, volume) itself and passes none here.
	 */
	@Override
	public void onVerticalScroll(float percentage, int leftRight) {
	}


	@Override
	public void onDoubleTap(MotionEvent event) {
		if (playerView == null)
		{
			return;
		}

		// MyExoPlayerView forwards only double taps from its outer thirds; here the left half
		// seeks back 10000 ms and the right half forward, so at width 1080 a tap at x=200 seeks
		// back.
		if (event.getX() < playerView.getWidth() / 2.0)
		{
			player.seekTo(player.getCurrentPosition() - 10000);
		} else
		{
			player.seekTo(player.getCurrentPosition() + 10000);
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}

	}


	/**
	 * Below API 24 the activity is not visible while paused, so the player is released here; from
	 * 24 on it can stay visible in multi-window, so release waits for onStop.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
		if (Util.SDK_INT < 24)
		{
			releasePlayer();
		}


	}


	@Override
	public void onResume()
	{
		super.onResume();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// On API 24 and above, onStart has already created the player, so this branch only
		// rebuilds it when player is null.
		if (Util.SDK_INT < 24 || player == null)
		{
			preparePlayer();
			
			
		}
		

	}


	@Override
	public void onStart()
	{
		super.onStart();
		if (Util.SDK_INT >= 24)
		{
			preparePlayer();
		}
		
		

	}


	@Override
	public void onStop()
	{
		super.onStop();
		if (Util.SDK_INT >= 24)
		{
			releasePlayer();
		}
	}


	void createPlayer()
	{
		// Buffers at least 15 s and at most 50 s, starts playback once 1.5 s is buffered and
		// resumes after a rebuffer once 2 s is buffered.
		DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(15 * 1000,
				50 * 1000,
				1500,
				2000).build();

		player =
				new SimpleExoPlayer.Builder(this).setLoadControl(loadControl)
						.build();
	}

	private class PlayerListener implements Player.Listener
	{
		@Override
		public void onPlayerStateChanged(boolean playWhenReady,
				int playbackState)
		{
		}
	}
	
	public static class PlaybackViewModel extends ViewModel
	{
		/**
		 * Playback position in milliseconds, written by releasePlayer and read by preparePlayer.
		 */
		long position;
	}

	public class ViewModelFactory implements ViewModelProvider.Factory
	{

		@Override
		public <T extends ViewModel> T create(
				Class<T> modelClass)
		{
			return (T) new PlaybackViewModel();
		}

	}
}
