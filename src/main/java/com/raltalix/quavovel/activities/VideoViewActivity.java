package com.raltalix.quavovel.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;

/**
 * Plays a video of an object or of the document repository (extra "pathVideo": URL or path on
 * the document host) under its title ("titolo").
 */
public class VideoViewActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_videoview);

        String titolo = getIntent().getStringExtra("titolo");
        if (titolo != null && titolo.trim().length() > 0) {
            TextView tvTitolo = (TextView) findViewById(R.id.tvTitoloList);
            tvTitolo.setText(titolo);
            tvTitolo.setTag("@@titolo");
            tvTitolo.setVisibility(View.VISIBLE);
        }
        Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);

        VideoView vv = (VideoView) findViewById(R.id.vvVideo);
        MediaController mc = new MediaController(this);
        mc.setAnchorView(vv);
        vv.setMediaController(mc);
        vv.setVideoPath(PdfViewerActivity.urlDocumento(getIntent().getStringExtra("pathVideo")));
        vv.start();
    }
}
