/*
 * Shows the fragment's video controls once the media player reports that the first video frame has
 * started rendering.
 */
package app.dialogs;

import android.media.MediaPlayer;

class VideoInfoListener implements MediaPlayer.OnInfoListener {
    final ImageViewerFragment fragment;

    VideoInfoListener(ImageViewerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            fragment.videoView.showController();
        }

        // Returning false reports the info event as not handled.
        return false;
    }
}
