/*
 * Plays the file named by the videoPath extra in a VideoView with standard media controls.
 * Playback starts as soon as the activity is created.
 */
package com.velderex.machine.view;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.velderex.machine.R;

/**
 * 播放录制的视频，路径由 videoPath 传入
 */
public class PlayVideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_video);
        VideoView videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(getIntent().getStringExtra("videoPath"));
        videoView.start();
    }
}
