package com.evsario.photo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.MediaController;

import app.ui.widget.GestureDetector2;

import java.io.IOException;
import java.util.Map;

/**
 * A TextureView that plays one video through MediaPlayer and can be driven by a MediaController.
 * playState is the state the player is actually in. targetState is the state the caller asked for.
 * Calls made before the player is prepared are only recorded, in targetState and seekWhenReady,
 * and are applied in onPrepared.
 */
public class TextureVideoView extends TextureView implements MediaController.MediaPlayerControl {
    private Uri videoUri;
    private Map headers;

    private int audioSessionId;
    private MediaController mediaController;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnPreparedListener preparedListener;
    private int bufferPercent;
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnInfoListener infoListener;
    /**
     * Position in ms to seek to once the player can seek. 0 means no pending seek, so a seek to 0
     * made before prepare is not kept.
     */
    private int seekWhenReady;
    private boolean pauseAllowed;
    private boolean seekBackAllowed;
    private boolean seekForwardAllowed;
    private GestureDetector2 gestureDetector;

    private int startDelay = 200;

    // All possible internal states
    private int playState = STATE_IDLE;
    /**
     * IDLE, PREPARING and ERROR block calls into the player (see isInPlaybackState). PREPARED,
     * PLAYING, PAUSED and COMPLETED allow them.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_COMPLETED = 5;
    private static final int STATE_ERROR = -1;

    private int targetState = STATE_IDLE;

    // Essential TextureView fields
    private Surface surface = null;
    /**
     * Null while no video is open. openVideo replaces it each time it runs.
     */
    public MediaPlayer mediaPlayer = null;

    private boolean audioFocusEnabled = true;

    public TextureVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initVideoView(context);
    }

    // Initialization of TextureVideoPlayer
    public TextureVideoView(Context context, AttributeSet attrs, int defStyle) {
        // Let the TextureVideoPlayer do all the hard work for us
        super(context, attrs, defStyle);
        videoWidth = 0;
        videoHeight = 0;

        // The listener is also kept in surfaceListener. Nothing can be opened until a Surface
        // exists, so a URI set before the texture is available is only stored, and the open
        // happens here.
        setSurfaceTextureListener(surfaceListener = new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // When the surface is ready, create our own surface, which is easier to
                // work with
                surface = new Surface(surfaceTexture);

                openVideo();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // When the underlying surface is destroyed, release the player, surface
                // and everything else
                if (surface != null) {
                    surface.release();
                    surface = null;
                }
                // true also resets targetState, so when the texture comes back the video reopens
                // but does not start by itself. seekWhenReady is left as it is.
                releasePlayer(true);
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                // Oh lala, something has changed, if we're in playback state we might have
                // to alter playback position. This could happen if the user changes
                // orientation and we need to make sure everything turns out just right
                boolean isInPlayback = targetState == STATE_PLAYING;

                // If the screen changed to a new size we need to CHANGE!
                boolean validDimensions = width > 0 && height > 0;

                // Shall we seek?
                if (mediaPlayer != null && isInPlayback && validDimensions) {
                    if (seekWhenReady != 0) {
                        seekTo(seekWhenReady);
                    }

                    start();
                }
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                // Don't need this
            }
        });

        // Make sure the TextureView can receive both focus and touch events
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        playState = STATE_IDLE;
        targetState = STATE_IDLE;

        initVideoView(context);

    }

    private void openVideo() {
        // Needs both a URI and a Surface. Whichever of setVideoUri or the texture callback comes
        // second does the open.
        if (videoUri == null || surface == null) {
            return;
        }

        // false keeps targetState, so a start() made before the open still fires in onPrepared.
        releasePlayer(false);
        // Focus is requested with a null listener, so losing focus is never reported back to this
        // view.
        if (audioFocusEnabled) {
            AudioManager am = (AudioManager) getContext().getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);

            // Request audio focus for playback
            am.requestAudioFocus(null,
                                 // Use the music stream.
                                 AudioManager.STREAM_MUSIC,
                                 // Request permanent focus.
                                 AudioManager.AUDIOFOCUS_GAIN);
        }
        try {
            mediaPlayer = new MediaPlayer();

            // Keeps one audio session across reopens. An id handed out earlier by
            // getAudioSessionId is applied to this player. On the first open the id is taken from
            // the new player.
            if (audioSessionId != 0) {
                mediaPlayer.setAudioSessionId(audioSessionId);
            } else {
                audioSessionId = mediaPlayer.getAudioSessionId();
            }

            mediaPlayer.setOnPreparedListener(preparedInternalListener);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
            mediaPlayer.setOnCompletionListener(completionInternalListener);
            mediaPlayer.setOnErrorListener(errorInternalListener);
            mediaPlayer.setOnInfoListener(infoInternalListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);

            // Cleared before the new source, then updated by bufferingListener.
            bufferPercent = 0;
            // headers is null when set through setVideoUri.
            mediaPlayer.setDataSource(getContext().getApplicationContext(), videoUri, headers);
            mediaPlayer.setSurface(surface);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            // Returns at once. Until onPrepared runs, playState stays PREPARING and start/seekTo
            // only record the request.
            mediaPlayer.prepareAsync();

            // We are not ready for playback just yet but we can't be sure of
            // Let's tell the controller................
            playState = STATE_PREPARING;

            // Yes, do it now!
            attachController();
        } catch (IOException ex) {
            Log.w("TextureVideoView", "Unable to open content: " + videoUri, ex);
            // Errors while opening take the same route as errors reported by the player, so the
            // external listener or the dialog handles them.
            playState = STATE_ERROR;
            targetState = STATE_ERROR;
            errorInternalListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        } catch (IllegalArgumentException ex) {
            Log.w("TextureVideoView", "Unable to open content: " + videoUri, ex);
            playState = STATE_ERROR;
            targetState = STATE_ERROR;
            errorInternalListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
    }

    // Release the media player in any state
    private void releasePlayer(boolean release) {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            playState = STATE_IDLE;
            if (release) {
                targetState = STATE_IDLE;
            }

            if (audioFocusEnabled) {
                AudioManager am = (AudioManager) getContext().getApplicationContext()
                    .getSystemService(Context.AUDIO_SERVICE);
                am.abandonAudioFocus(null);
            }
        }
    }
    // Some internal variables needed for the TextureView
    private int videoWidth;
    private int videoHeight;

    /**
     * The sizes are read back from the player rather than taken from the arguments. Sizing the
     * texture buffers to the video and requesting layout lets onMeasure redo the aspect ratio.
     */
    MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();

            // If any of the sizes are 0, the video cant be played (yet)
            if (videoWidth != 0 && videoHeight != 0) {
                // Make sure the surface knows how large the video is
                getSurfaceTexture().setDefaultBufferSize(videoWidth, videoHeight);
                requestLayout();
            }
        }
    };

    // Two more internal listners
    MediaPlayer.OnPreparedListener preparedInternalListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            // All three capabilities are turned on unconditionally once prepared.
            playState = STATE_PREPARED;
            pauseAllowed = seekBackAllowed = seekForwardAllowed = true;

            // Let's see if someone external needs to know that we are prepared

            if (preparedListener != null) {
                // Runs before the pending seek and start. Since playState is already PREPARED, a
                // start() or seekTo() called from here acts at once.
                preparedListener.onPrepared(mediaPlayer);
            }

            // As we are prepared we'd like to enable the controller

            if (mediaController != null) {
                mediaController.setEnabled(true);
            }

            // It's nice to know how large the video is
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();

            // Would someone like us to seek to a specific position when ready?
            int seekToPosition = seekWhenReady;
            if (seekToPosition != 0)
                seekTo(seekToPosition);

            // If any of the sizes are 0, the video cant be played (yet)
            if (videoWidth != 0 && videoHeight != 0) {
                // Make sure the surface knows how large the video is
                getSurfaceTexture().setDefaultBufferSize(videoWidth, videoHeight);

                // Start the video if there is a request from the user
                if (targetState == STATE_PLAYING) {
                    start();
                } else if (!isPlaying() && (seekToPosition != 0 || getCurrentPosition() > 0)) {
                    // The controller is left as it is
                }
            } else {
                // We don't know the size of the video, but we can go ahead and
                // honour the user wish to start playback
                if (targetState == STATE_PLAYING) {
                    start();
                }
            }
        }
    };

    private MediaPlayer.OnCompletionListener completionInternalListener = new MediaPlayer.OnCompletionListener() {
        // The video is finished
        public void onCompletion(MediaPlayer mp) {
            // COMPLETED still counts as a playback state, so a later start() calls
            // mediaPlayer.start() directly.
            playState = STATE_COMPLETED;
            targetState = STATE_COMPLETED;

            // If someone wants to know the video has finished, them tell them.
            if (completionListener != null) {
                completionListener.onCompletion(mediaPlayer);
            }
        }
    };

    private MediaPlayer.OnInfoListener infoInternalListener = new MediaPlayer.OnInfoListener() {
        public boolean onInfo(MediaPlayer mp, int arg1, int arg2) {

            // If anyone is watching, send info about us
            if (infoListener != null) {
                infoListener.onInfo(mp, arg1, arg2);
            }

            // Info events are always reported as handled, whatever the external listener returns.
            return true;
        }
    };

    private MediaPlayer.OnErrorListener errorInternalListener = new MediaPlayer.OnErrorListener() {
        // Do something about the error!
        public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
           android.util.Log.d("TextureVideoView", "Error: " + framework_err + "," + impl_err);
            playState = STATE_ERROR;
            targetState = STATE_ERROR;

            // Stop the controller if there is any
            if (mediaController != null) {
                mediaController.hide();
            }

            // If there is an error listener, call it. Maybe it can handle this?
            if (errorListener != null) {
                if (errorListener.onError(mediaPlayer, framework_err, impl_err)) {
                    return true;
                }
            }

            if (getWindowToken() != null) {
                getContext().getResources();
                final int messageId = framework_err == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK ?
                                      android.R.string.VideoView_error_text_invalid_progressive_playback :
                                      android.R.string.VideoView_error_text_unknown;

                new AlertDialog.Builder(getContext())
                    .setMessage(messageId)
                    .setPositiveButton(android.R.string.VideoView_error_button,
                                       new DialogInterface.OnClickListener() {
                    // Completion is reported from the dialog button because returning true from
                    // onError means the player will not report it.
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // If we get here, there is no onerror listener, so
                        // at least inform them that the video is over
                        if (completionListener != null) {
                            completionListener.onCompletion(mediaPlayer);
                        }
                    }
                })
                .setCancelable(false)
                .show();
            }

            // Marks the error as handled, so MediaPlayer does not go on to call onCompletion.
            return true;
        }
    };

    private MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            // Percent of the stream buffered, 0 to 100.
            bufferPercent = percent;
        }
    };

    /**
     * The old controller is hidden before being replaced. Attaching only takes effect once a
     * player exists; openVideo attaches it otherwise.
     */
    public void setMediaController(MediaController controller) {
        if (mediaController != null) {
            mediaController.hide();
        }

        mediaController = controller;
        attachController();
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    // For those who like to see what's going on under the hood
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        infoListener = listener;
    }

    // Usage of audio focus support
    public void setAudioFocusEnabled(boolean enabled) {
        audioFocusEnabled = enabled;
    }

    // Convenience method
    public void setVideoPath(String path) {
        setVideoUri(Uri.parse(path));
    }

    // For setting the video URI, and perhaps some headers
    public void setVideoUri(Uri uri) {
        setVideoUriWithHeaders(uri, null);
    }

    // For those of you with special needs
    public void setVideoUriWithHeaders(Uri uri, Map headers) {
        videoUri = uri;
        this.headers = headers;
        // A new source drops any pending seek from the previous video. targetState is kept, so an
        // earlier start() still applies.
        seekWhenReady = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    // Allow outsiders to play around with the controller
    public void showController() {
        // Requires a controller set through setMediaController.
        mediaController.show();
    }

    // Here follows various mediaplayer controls some of which are replicated on
    // the controller
    public boolean canPause() {
        return pauseAllowed;
    }

    public boolean canSeekBackward() {
        return seekBackAllowed;
    }

    public boolean canSeekForward() {
        return seekForwardAllowed;
    }

    /**
     * With no session yet, a throwaway player is created only to allocate an id and is released at
     * once. openVideo later applies this id to the real player.
     */
    public int getAudioSessionId() {
        if (audioSessionId == 0) {
            MediaPlayer foo = new MediaPlayer();
            audioSessionId = foo.getAudioSessionId();
            foo.release();
        }
        return audioSessionId;
    }

    /**
     * Returns 0 while no player exists, even if an old percentage is still stored.
     */
    public int getBufferPercentage() {
        if (mediaPlayer != null) {
            return bufferPercent;
        }

        return 0;
    }

    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return mediaPlayer.getCurrentPosition();
        }

        return 0;
    }

    /**
     * -1 means the duration is not known yet.
     */
    public int getDuration() {
        if (isInPlaybackState()) {
            return mediaPlayer.getDuration();
        }

        return -1;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(TextureVideoView.class.getName());
    }

    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {

        // Exceptions from the superclass are printed and swallowed, leaving the class name unset.
        try {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setClassName(TextureVideoView.class.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // This is for those of us who like to press buttons
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // We don't handle Back, Menu or Volume (obviously)
        boolean isKeyCodeSupported = keyCode != KeyEvent.KEYCODE_BACK &&
                                     keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
                                     keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
                                     keyCode != KeyEvent.KEYCODE_VOLUME_MUTE &&
                                     keyCode != KeyEvent.KEYCODE_MENU &&
                                     keyCode != KeyEvent.KEYCODE_CALL &&
                                     keyCode != KeyEvent.KEYCODE_ENDCALL;

        // If the keycode is valid, and there is a controller (more or less a
        // channel leading to the controller) than start doing stuff with the
        // keys the user presses.
        if (isInPlaybackState() && isKeyCodeSupported && mediaController != null) {

            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                    keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (mediaPlayer.isPlaying()) {
                    pause();
                    mediaController.show();
                } else {
                    start();
                    mediaController.hide();
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                if (!mediaPlayer.isPlaying()) {
                    start();
                    mediaController.hide();
                }

                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                if (mediaPlayer.isPlaying()) {
                    pause();
                    mediaController.show();
                }

                return true;
            } else {
                // Any other key shows or hides the controller and is still passed on to super
                // below.
                toggleController();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    // This is to get the variables for our controller right
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Let's report some kind of bogophysics about the size of the video
        int finalWidth = View.getDefaultSize(videoWidth, widthMeasureSpec);
        int finalHeight = View.getDefaultSize(videoHeight, heightMeasureSpec);

        // If we know the sizes
        if (videoWidth > 0 && videoHeight > 0) {
            // We probably should do some more calculations to get the size right
            // It'll probably work out nicely
            int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

            if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY) {
                // We have no choice but to use the sizes specified
                finalWidth = widthSpecSize;
                finalHeight = heightSpecSize;

                // Shrink one side to keep the video's aspect ratio
                if (videoWidth * finalHeight < finalWidth * videoHeight) {
                    finalWidth = finalHeight * videoWidth / videoHeight;
                } else if (videoWidth * finalHeight > finalWidth * videoHeight) {
                    finalHeight = finalWidth * videoHeight / videoWidth;
                }
            } else if (widthSpecMode == MeasureSpec.EXACTLY) {
                // If there is only the width, then adjust the height
                finalWidth = widthSpecSize;
                // Example: exact width 720 for a 1920x1080 video gives height 720*1080/1920 = 405.
                finalHeight = finalWidth * videoHeight / videoWidth;

                if (heightSpecMode == MeasureSpec.AT_MOST // Cap the height at the available space
                        && finalHeight > heightSpecSize) {
                    finalHeight = heightSpecSize;
                }
            } else if (heightSpecMode == MeasureSpec.EXACTLY) {
                // Or we might have just the height, so adjust the width
                finalHeight = heightSpecSize;
                finalWidth = finalHeight * videoWidth / videoHeight;

                if (widthSpecMode == MeasureSpec.AT_MOST && finalWidth > widthSpecSize) {
                    // Cap the width at the available space
                    finalWidth = widthSpecSize;
                }
            } else // We have neither the height, nor the width
            {
                // Starts from the native size, shrinks to the height bound, then to the width
                // bound, keeping the ratio. Example: a 1920x1080 video with at most 1080x1920
                // keeps height 1080, then width becomes 1080 and height 1080*1080/1920 = 607.
                finalWidth = videoWidth;
                finalHeight = videoHeight;

                // Adjust to the available height
                if (heightSpecMode == MeasureSpec.AT_MOST && finalHeight > heightSpecSize) {
                    finalHeight = heightSpecSize;
                    finalWidth = finalHeight * videoWidth / videoHeight;
                }

                // Adjust to the available width
                if (widthSpecMode == MeasureSpec.AT_MOST && finalWidth > widthSpecSize) {
                    finalWidth = widthSpecSize;
                    finalHeight = finalWidth * videoHeight / videoWidth;
                }
            }
        }

        setMeasuredDimension(finalWidth, finalHeight);
    }

    // Another way to trigger the controller to do something is with the touch
    // screen
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always consumes the event so the detector sees the whole gesture, including long press.
        gestureDetector.onTouchEvent(event);

        return true;
    }

    // And yet another way to trigger the controller, but nowhere as pleasurable
    // as using the keys
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        if (isInPlaybackState() && mediaController != null) {
            toggleController();
        }

        // Returns false so the trackball event still reaches other handlers.
        return false;
    }

    /**
     * targetState changes even before prepare, so a prepare that finishes later does not start
     * playback.
     */
    public void pause() {
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playState = STATE_PAUSED;
        }
        targetState = STATE_PAUSED;
    }

    // The seek gets a bit complicated as we have to handle the case that the
    // content isn't ready yet
    public void seekTo(int millis) {
        // Before prepare the position is stored instead and applied in onPrepared or on a surface
        // size change.
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(millis);
            seekWhenReady = 0;
        } else {
            seekWhenReady = millis;
        }
    }

    /**
     * Before prepare this only records the request. onPrepared or the surface size callback calls
     * it again.
     */
    public void start() {
        if (isInPlaybackState()) {
            mediaPlayer.start();
            playState = STATE_PLAYING;
        }
        targetState = STATE_PLAYING;
    }

    // Convenience method for checking the state
    private boolean isInPlaybackState() {
        return mediaPlayer != null && playState != STATE_ERROR &&
               playState != STATE_IDLE && playState != STATE_PREPARING;
    }

    // Utility method to show or hide the media controller
    private void toggleController() {
        // Callers must have a controller set.
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.show();
        }
    }

    // Set up a channel for the controller
    private void attachController() {
        if (mediaPlayer != null && mediaController != null) {
            // The controller is now able to control this one
            mediaController.setMediaPlayer(this);

            // If it has a parent we must use that
            View anchorHouse = getParent() instanceof View ? (View)getParent() : this;

            // Connect the controller to the house!
            mediaController.setAnchorView(anchorHouse);

            // Finally, enable its buttons
            mediaController.setEnabled(isInPlaybackState());
        }
    }

    TextureView.SurfaceTextureListener surfaceListener;

    public void initVideoView(Context context) {
        // onTouchEvent relies on this detector being set.
        gestureDetector = new GestureDetector2(context, new TextureVideoGestureListener());
    }

    public boolean isPaused() {
        return playState == STATE_PAUSED;
    }

    class TextureVideoGestureListener extends GestureDetector2.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent event) {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            // The flag is flipped and saved before the intent goes out, so anything reacting to it
            // reads the new value.
            AppGlobals.mediaViewerFullScreen = !AppGlobals.mediaViewerFullScreen;
            PreferencesWriter.saveMediaViewerFullScreen(AppGlobals.appContext);
            Intent intent = new Intent("com.evsario.photo.longPressInImageViewer");
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(AppGlobals.appContext).sendBroadcast(intent);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            if (mediaController != null) {
                toggleController();
            }
            return true;
        }
    }
}
