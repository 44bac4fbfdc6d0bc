// Stand-in for the library com.github.ogapants:playercontrolview (PlayerControlView), which no
// registry serves: only the members the viewer calls. It keeps the shown/hidden state, tells its
// listener, and hands the video view a MediaController that forwards to it.
package com.github.ogapants.playercontrolview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;

public class PlayerControlView extends FrameLayout {
    public interface OnVisibilityChangedListener {
        void onShown(PlayerControlView view);

        void onHidden(PlayerControlView view);
    }

    boolean alwaysShow;
    private boolean showing;
    private MediaController.MediaPlayerControl player;
    private OnVisibilityChangedListener onVisibilityChangedListener;

    public PlayerControlView(Context context) {
        super(context);
        hide();
    }

    public void setAlwaysShow(boolean alwaysShow) {
        this.alwaysShow = alwaysShow;
    }

    public void setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        this.onVisibilityChangedListener = listener;
    }

    public void show() {
        showing = true;
        if (onVisibilityChangedListener != null)
            onVisibilityChangedListener.onShown(this);
        setVisibility(VISIBLE);
    }

    public void hide() {
        showing = false;
        if (onVisibilityChangedListener != null)
            onVisibilityChangedListener.onHidden(this);
        setVisibility(GONE);
    }

    public boolean isShowing() {
        return showing;
    }

    /** Adds the controls along the bottom of rootView. */
    public void attach(ViewGroup rootView) {
        rootView.removeView(this);
        if (rootView instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rootView.addView(this, params);
        } else {
            rootView.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM));
        }
    }

    public MediaController getMediaControllerWrapper() {
        final PlayerControlView view = this;
        return new MediaController(getContext()) {
            @Override
            public void setMediaPlayer(MediaPlayerControl p) {
                player = p;
            }

            @Override
            public void setAnchorView(View anchor) {
                if (anchor instanceof ViewGroup)
                    view.attach((ViewGroup) anchor);
            }

            @Override
            public void show() {
                view.show();
            }

            @Override
            public void show(int timeout) {
                // The timeout is ignored, so the controls stay shown until hide is called, whereas
                // MediaController.show(int) hides them again after that many milliseconds.
                view.show();
            }

            @Override
            public boolean isShowing() {
                return view.isShowing();
            }

            @Override
            public void hide() {
                if (!view.alwaysShow)
                    view.hide();
            }

            @Override
            public void setEnabled(boolean enabled) {
                view.setEnabled(enabled);
            }
        };
    }
}
