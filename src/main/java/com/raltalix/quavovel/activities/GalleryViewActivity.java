package com.raltalix.quavovel.activities;

/**
 * A repository image under its title (MediaActivity: extras "pathImage", "titolo"), shown by the
 * zoomable image viewer.
 */
public class GalleryViewActivity extends ImageViewActivity {

    @Override
    protected String getImmagine() {
        // Without "pathImage" this is null, and without "urls" the pager has no pages.
        return getIntent().getStringExtra("pathImage");
    }

    @Override
    protected String getTitolo() {
        return getIntent().getStringExtra("titolo");
    }
}
