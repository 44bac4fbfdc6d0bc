/*
 * Extends ExoPlayer's PlayerView with touch gestures: pinch zoom between 1x and 8x, one-finger
 * panning while zoomed, double-tap zoom or seek by screen zone, horizontal swipes to seek, and
 * vertical drags for brightness or volume with a centre overlay. onTouchEvent feeds each event to
 * the scale detector, then tracks panning itself, then passes it to a GestureHandler, which calls
 * back into this view's GestureCallback methods. Scale and translation are shared by the pinch,
 * double-tap and pan paths, and every change goes through updateTransform, which clamps them.
 * Single taps and edge double taps are forwarded to controlListener, which the activity sets.
 */
package com.evsario.photo.exoVideoPlayer;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evsario.photo.R;
import com.google.android.exoplayer2.ui.PlayerView;

import gesture.GestureCallback;
import gesture.GestureHandler;

public class MyExoPlayerView extends PlayerView implements GestureCallback
{
	private ScaleGestureDetector scaleDetector;
	/**
	 * Current zoom factor, kept within 1 to 8; every gesture that seeks or adjusts the screen is
	 * disabled while it is above 1.
	 */
	private float scale = 1.0f;
	/**
	 * Offset of the content from its centred position in pixels, clamped so the zoomed content
	 * always covers its frame.
	 */
	private float translateX = 0f;
	private float translateY = 0f;
	/**
	 * Last pointer position, used to turn each ACTION_MOVE into a pan delta.
	 */
	private float lastX = 0f;
	private float lastY = 0f;
	GestureCallback controlListener;
	
	
	// Volume and brightness
	private AudioManager audioManager;
	private int maxVolume;
	View rootView;
	private ProgressBar centerProgress;
	private View centerLayout;
	private ImageView centerBackground;
	private GestureDetector gestureDetector;
	/**
	 * -1 means no vertical drag is in progress; the first adjustment of a drag records the
	 * starting value, and ACTION_UP resets it to -1.
	 */
	private float startBrightness = -1f;
	Activity activity;
	private int startVolume = -1;
	private View contentView;
	
	public MyExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
    	// The context must be an Activity, since the window and system services are reached
    	// through it; any other context makes this cast throw.
    	activity = (Activity) context;

        // Initialize AudioManager
        this.initAudio();

        // Initialize gesture detectors
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }
    
    private void initAudio()
    {
    	audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// The stream's maximum is the scale for volume drags: a full-height drag spans the whole
		// range.
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		gestureDetector = new GestureDetector(activity, new GestureHandler(activity, this));
    }

    public void setControlListener(GestureCallback listener) {
        this.controlListener = listener;
    }
    
    /**
     * Expects the root view to contain the centre overlay views; it hides the overlay at first,
     * and a null root leaves them unset, which turns vertical drags into no-ops.
     */
    public void setCenterViews(View rootView)
	{
		this.rootView=rootView;
		if(this.rootView!=null)
		{
			centerLayout = rootView.findViewById(R.id.layout_center);
			centerLayout.setVisibility(View.GONE);
			centerBackground = (ImageView) rootView.findViewById(R.id.image_center_bg);
			centerProgress = (ProgressBar) rootView.findViewById(R.id.progress_center);
		}
	}
    

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Zooms about the pinch focus so the point under the fingers stays put, then clamps
            // the scale before computing the translation.
            float oldScale = scale;
            scale *= detector.getScaleFactor();
            scale = Math.max(1.0f, Math.min(scale, 8.0f)); // Limit scale range

            float centerX = getCenterX();
            float centerY = getCenterY();

            float deltaX = detector.getFocusX() - centerX - translateX;
            float deltaY = detector.getFocusY() - centerY - translateY;

            // A content point at offset d from the pivot appears at scale*d + translate. For
            // example, going from 1x to 2x with the focus 100 px right of centre gives deltaX 100
            // and translateX -100, and 2*100 - 100 keeps that point at 100.
            translateX += deltaX * (1 - scale / oldScale);
            translateY += deltaY * (1 - scale / oldScale);

            updateTransform();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }
    }

    /**
     * getLeft ignores translationX, so this is the content's untranslated layout centre, which the
     * focus maths adds translateX to.
     */
    private float getCenterX() {
        View contentView = getContentView();
        return contentView.getLeft() + contentView.getWidth() / 2f;
    }

    private float getCenterY() {
        View contentView = getContentView();
        return contentView.getTop() + contentView.getHeight() / 2f;
    }

    /**
     * Same focus-preserving maths as the pinch listener, but jumps to an absolute target scale
     * instead of multiplying.
     */
    private void zoomAt(float targetScale, float focusX, float focusY) {
        float oldScale = scale;
        scale = Math.max(1.0f, Math.min(targetScale, 8.0f));

        float centerX = getCenterX();
        float centerY = getCenterY();

        // Calculate the distance from center to focus point
        float deltaX = focusX - centerX - translateX;
        float deltaY = focusY - centerY - translateY;

        // Adjust translation to zoom towards the focus point
        translateX += deltaX * (1 - scale / oldScale);
        translateY += deltaY * (1 - scale / oldScale);

        updateTransform();
    }

    private void updateTransform() {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return; // View not measured yet
        }

        // Get the view that holds the video content
        View contentView = getContentView();

        // Calculate maximum translations based on the content view dimensions
        float maxTranslateX = (contentView.getWidth() * (scale - 1)) / 2;
        float maxTranslateY = (contentView.getHeight() * (scale - 1)) / 2;

        // Constrain translations
        translateX = Math.max(-maxTranslateX, Math.min(maxTranslateX, translateX));
        translateY = Math.max(-maxTranslateY, Math.min(maxTranslateY, translateY));

        // Apply transformations
        contentView.setPivotX(contentView.getWidth() / 2f);
        contentView.setPivotY(contentView.getHeight() / 2f);
        contentView.setScaleX(scale);
        contentView.setScaleY(scale);
        contentView.setTranslationX(translateX);
        contentView.setTranslationY(translateY);
    }

    /**
     * Looked up once and cached; without the content frame the whole view is transformed.
     */
    private View getContentView() {
        if (contentView == null) {
            // Lazy initialization of content view reference
            contentView = findViewById(com.evsario.photo.R.id.exo_content_frame);
            if (contentView == null) {
                contentView = this; // Fallback to the entire PlayerView
            }
        }
        return contentView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, so its isInProgress state is current for the
        // checks below.
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();

                // While zoomed, the parent must not steal the drag, so a one-finger move pans the
                // video.
                if (scale > 1.0f && getParent() != null)
                {
                	getParent().requestDisallowInterceptTouchEvent(true);
                    
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Pans only with a single finger and no pinch in progress; the last position is
                // updated only when a pan step is applied.
                if (!scaleDetector.isInProgress() && scale > 1.0f && event.getPointerCount() == 1) {
                    float x = event.getX();
                    float y = event.getY();

                    translateX += (x - lastX);
                    translateY += (y - lastY);

                    updateTransform();

                    lastX = x;
                    lastY = y;
                }
                break;
                
            case MotionEvent.ACTION_UP:
            	// Ending the gesture clears the brightness and volume baselines, so the next drag
            	// starts from the current values.
            	startVolume = -1;
            	startBrightness = -1f;
			
            	if(centerLayout!=null)
				{
            		centerLayout.setVisibility(View.GONE);
				}
            	
            	if (getParent() != null)
                {
            		getParent().requestDisallowInterceptTouchEvent(false);
                }
			
            	
			break;
			
            case MotionEvent.ACTION_POINTER_DOWN:
                if (getParent() != null)
                {
                	getParent().requestDisallowInterceptTouchEvent(true);
                }
				break;

            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null)
                {
                	getParent().requestDisallowInterceptTouchEvent(false);
                }
			
                break;
                
            case MotionEvent.ACTION_POINTER_UP:
            	 // Update the starting point for pan
                int newIndex = event.getActionIndex() == 0 ? 1 : 0;
                if (newIndex < event.getPointerCount())
                {
                    lastX = event.getX(newIndex);
                    lastY = event.getY(newIndex);
                }
			break;
				
        }

        
        // Taps and scrolls are not detected during a pinch, so zooming cannot also trigger a seek
        // or a volume change.
        if (!scaleDetector.isInProgress() && gestureDetector != null)
		{
			gestureDetector.onTouchEvent(event);
		}
        return true; // Consume the event
    }
    
    
    /**
     * Sets the transform directly without clamping, since 1x with no offset is always within
     * range; the activity calls this before each new player.
     */
    public void resetZoom() {
        scale = 1.0f;
        translateX = 0f;
        translateY = 0f;
        View contentView = getContentView();
        contentView.setScaleX(1.0f);
        contentView.setScaleY(1.0f);
        contentView.setTranslationX(0f);
        contentView.setTranslationY(0f);
    }

    /**
     * The zones are thirds of the width: at 1080 px, x below 360 or above 720 goes to the
     * listener, and anything between zooms to 2.5x at the tap point.
     */
    @Override
    public void onDoubleTap(MotionEvent event) {
        if (scale > 1.0f) {
            // When zoomed in, double tap should reset zoom to 1.0
            resetZoom();
        } else if (event.getX() < getWidth() / 3f) {
            if (controlListener != null) {
                controlListener.onDoubleTap(event);
            }
        } else if (event.getX() > getWidth() * 2f / 3f) {
            if (controlListener != null) {
                controlListener.onDoubleTap(event);
            }
        } else {
            // When zoomed out, double tap should zoom in to 2.5x
            zoomAt(2.5f, event.getX(), event.getY());
        }
    }

	@Override
	public void onSingleTap() {
		if(controlListener!=null)
		{
			controlListener.onSingleTap();
		}
		
	}


	@Override
	public void onSwipe(boolean up, int step) {
		if (scale > 1.0f) {
	        return;
	    }

	    // Each step moves by duration/3000 ms; for example, a 300000 ms video and step 10 give
	    // +1000 ms, clamped to between 0 and the duration.
	    long c = (long) (getPlayer().getCurrentPosition() + (((float) getPlayer()
				.getDuration()) / 3000f * step));

	    if (c < 0) {
	        c = 0;
	    }
	    if (c > getPlayer().getDuration()) {
	        c = getPlayer().getDuration();
	    }

	    getPlayer().seekTo(c);
	    // The controller is shown so the new position is visible on the time bar.
	    if (!isControllerVisible()) {
	        showController();
	    }
	}


	@Override
	public void onVerticalScroll(float percent, int change) {
		// A change of 1 adjusts brightness and any other value adjusts volume; both are skipped
		// while zoomed or when the overlay was never set up.
		if (scale > 1.0f || centerBackground == null)
	    {
	        return;
	    }
		
		if (change == 1)
		{
			centerBackground.setImageResource(R.drawable.video_bright_bg);
			adjustBrightness(percent);
		} else
		{
			centerBackground.setImageResource(R.drawable.video_volume_bg);
			adjustVolume(percent);
		}
		
	}
	
	
	private void adjustBrightness(float percent) {

		if (centerLayout == null) {
			return;
		}

		if (startBrightness == -1f) {
			// A window screenBrightness of -1 means "use the system value", which the 0.01 check
			// catches, so the system setting (0 to 255) is read and scaled to 0 to 1.
			startBrightness = activity.getWindow().getAttributes().screenBrightness;
			if (startBrightness <= 0.01f) {
				try {
					startBrightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255f;
				} catch (Settings.SettingNotFoundException e) {
					e.printStackTrace();
				}
			}

			// This floor also covers a failed settings read, which would otherwise leave the -1
			// sentinel in place.
			if (startBrightness <= 0.01f) {
				startBrightness = 0.01f;
			}
		}

		centerLayout.setVisibility(View.VISIBLE);
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();

		// The change is relative to the value at the start of the drag: start 0.5 and percent 0.2
		// give 0.7, clamped to 0.01 to 1, and the overlay shows 70.
		float newScreenBrightness = startBrightness + percent;
		lp.screenBrightness = newScreenBrightness;

		if (lp.screenBrightness >= 1f) {
			lp.screenBrightness = 1f;
		} else if (lp.screenBrightness <= 0.01f) {
			lp.screenBrightness = 0.01f;
		}

		activity.getWindow().setAttributes(lp);

		float rec = lp.screenBrightness * 100;

		centerProgress.setProgress((int) rec);
	}
	
	
	private void adjustVolume(float percent) {

		centerLayout.setVisibility(View.VISIBLE);

		if (startVolume == -1) {
			// Read once per drag, so the percent is always relative to the volume when the drag
			// began.
			startVolume = audioManager.getStreamVolume(AudioManager. STREAM_MUSIC);
			if (startVolume < 0)
			{
			    startVolume = 0;
			}
		}

		// For example, max 15, start 5 and percent 0.3 give (int) 4.5 = 4 plus 5 = 9; the flags
		// value 0 sets it without showing the system volume UI, and the overlay shows 9*100/15 =
		// 60.
		int index = (int) (maxVolume * percent) + startVolume;

		if (index > maxVolume) {
			index = maxVolume;
		} else if (index < 0) {
			index = 0;
		}

		// Change volume
		audioManager.setStreamVolume(AudioManager. STREAM_MUSIC, index, 0);

		int progress = index * 100 / maxVolume;

		centerProgress.setProgress(progress);
	}

}
