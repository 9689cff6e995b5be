/*
 * Shows images in a ViewPager of ZoomImageView pages, each loaded through ImageLoader after its
 * path goes through uri. The page list is the "urls" extra, with the image from getImmagine put in
 * front when it is not already in the list, and the pager opens on that image. getImmagine and
 * getTitolo are hooks that subclasses such as GalleryViewActivity override to read other extras.
 */
package com.raltalix.quavovel.activities;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.ui.components.imagezoom.ZoomImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Full-screen zoomable image (extra "image": URL, CMS path or local file); with "urls" the user
 * swipes through those images, starting at "image".
 */
public class ImageViewActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_imageview);

        mostraTitolo(getTitolo());

        String immagine = getImmagine();
        final List<String> immagini = new ArrayList<String>();
        String[] urls = getIntent().getStringArrayExtra("urls");
        if (urls != null)
            immagini.addAll(Arrays.asList(urls));
        // For example, urls [a, b, c] with image b keeps the list and opens at index 1, while
        // image d gives [d, a, b, c] and opens at 0; with no urls, the single image is the only
        // page.
        if (immagine != null && !immagini.contains(immagine))
            immagini.add(0, immagine);

        ViewPager vp = (ViewPager) findViewById(R.id.vpImmagini);
        vp.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return immagini.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as its key, so an identity
                // comparison is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ZoomImageView iv = new ZoomImageView(ImageViewActivity.this);
                container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ImageLoader.getInstance().displayImage(uri(immagini.get(position)), iv);
                return iv;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Every page is built fresh in instantiateItem, so removing its view is the only
                // cleanup needed.
                container.removeView((View) object);
            }
        });
        if (immagine != null)
            vp.setCurrentItem(immagini.indexOf(immagine));
    }

    /** The image opened first. */
    protected String getImmagine() {
        return getIntent().getStringExtra("image");
    }

    /** Title above the image, none here. */
    protected String getTitolo() {
        return null;
    }

    /** Local files as file:// URIs, CMS paths on the content host, URLs as they are. */
    private static String uri(String path) {
        if (path.startsWith("/"))
            return "file://" + path;
        return Utility.drawableUrl(path);
    }
}
