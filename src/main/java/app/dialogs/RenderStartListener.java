/*
 * Shows the fragment's video controller when the player reports that the first video frame has
 * rendered, and returns false to mark the event unhandled.
 */
package app.dialogs;

import android.media.MediaPlayer;

class RenderStartListener implements MediaPlayer.OnInfoListener {
    final ImageViewerFragment fragment;

    RenderStartListener(ImageViewerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            fragment.videoView.showController();
        }
        return false;
    }
}
