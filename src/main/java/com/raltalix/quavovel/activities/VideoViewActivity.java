package com.raltalix.quavovel.activities;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.raltalix.quavovel.R;

/**
 * Plays a video of an object or of the document repository (extra "pathVideo": URL or path on
 * the document host) under its title ("titolo").
 */
public class VideoViewActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_videoview);

        mostraTitolo(getIntent().getStringExtra("titolo"));

        VideoView vv = (VideoView) findViewById(R.id.vvVideo);
        MediaController mc = new MediaController(this);
        mc.setAnchorView(vv);
        vv.setMediaController(mc);
        // The same resolution PdfViewerActivity applies to documents turns a repository path into
        // a playable URL.
        vv.setVideoPath(PdfViewerActivity.urlDocumento(getIntent().getStringExtra("pathVideo")));
        vv.start();
    }
}
