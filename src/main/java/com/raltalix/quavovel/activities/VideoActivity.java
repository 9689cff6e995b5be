package com.raltalix.quavovel.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.raltalix.quavovel.R;

/**
 * Full-screen player of a video or stream (extra "urlVideo": URL, e.g. HLS .m3u8, or local file),
 * with the playback controls unless "SHOW_MEDIA_CONTROLLER" is false.
 */
public class VideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video);

        VideoView vv = (VideoView) findViewById(R.id.vvVideo);
        // Defaults to true, so the controls show unless a caller passes false.
        if (getIntent().getBooleanExtra("SHOW_MEDIA_CONTROLLER", true)) {
            MediaController mc = new MediaController(this);
            mc.setAnchorView(vv);
            vv.setMediaController(mc);
        }
        vv.setVideoPath(getIntent().getStringExtra("urlVideo"));
        // Allowed before the source is prepared: VideoView starts playback once it is ready.
        vv.start();
    }
}
