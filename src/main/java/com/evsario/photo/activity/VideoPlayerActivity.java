/*
 * Plays one local video file in a screen without the navigation drawer, with a MediaController
 * anchored to the VideoView for playback controls.
 */
package com.evsario.photo.activity;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.evsario.photo.R;

import java.io.File;

public class VideoPlayerActivity extends NavigationDrawerBaseActivity {

    @Override
    public boolean shouldShowNavigationDrawer() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.video_player_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MediaController mc = new MediaController(this);
        VideoView videoView = (VideoView)findViewById(R.id.videoView);
        // Anchoring places the controller's buttons over the video view.
        mc.setAnchorView(videoView);
        Uri uri=Uri.fromFile(new File("/storage/sdcard1/VID_20160521_170336.mp4"));
        videoView.setMediaController(mc);
        videoView.setVideoURI(uri);
        videoView.requestFocus();
        // VideoView holds this start request until the media is prepared, then begins playback.
        videoView.start();
    }
}
