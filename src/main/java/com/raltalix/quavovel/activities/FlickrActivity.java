/*
 * Shows a grid of photos found by a Flickr search for the object's account and optional tags. A
 * background thread downloads the JSON and builds the large-image URL of each photo. It then hands
 * the photo array to the grid adapter on the UI thread. Tapping a photo opens ImageViewActivity
 * with that photo's URL and the whole URL list.
 */
package com.raltalix.quavovel.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.adapters.FlickrListContentAdapter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlickrActivity extends DeaActivity {

    private List<String> mImageUrls;

    /**
     * Joins the lines of the buffer without separators, so line breaks are dropped. Decoding uses
     * the platform's default charset.
     */
    private static String byteToString(byte[] buf) throws Exception {
        StringBuffer sb = new StringBuffer();
        BufferedReader in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buf)));
        String line;
        while ((line = in.readLine()) != null) {
            sb.append(line);
        }

        return sb.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.com_raltalix_flickr);

        mImageUrls = new ArrayList<String>();

        // Falls back to 0 when the intent carries no id.
        long id = this.getIntent().getLongExtra("id", 0);

        Map<String, Object> obj = ApplicationData.findOggetto(id);
        // The NSID and optional TAGS values are appended as they are, and the search asks for up
        // to 100 photos as plain JSON.
        String tmp = "https://api.flickr.com/services/rest/?method=flickr.photos.search&api_key=YOUR_FLICKR_API_KEY&user_id="
                + obj.get("NSID");
        if (obj.get("TAGS") != null) {
            tmp += "&tags=" + obj.get("TAGS");
        }
        tmp += "&per_page=100&format=json&nojsoncallback=1";

        final String url = tmp;

        final GridView gallery = (GridView)findViewById(R.id.gallery);

        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                try {
                    JSONObject p = (JSONObject)adapter.getItemAtPosition(position);
                    // Builds the same "_b" URL from the tapped photo's farm, server, id and secret
                    // as the background loop does. Any error is only printed.
                    String urlPhoto = "https://farm" + p.get("farm") + ".static.flickr.com/" + p.get("server") + "/" + p.get("id") + "_" + p.get("secret") + "_b.jpg";
                    Intent i = new Intent(FlickrActivity.this, ImageViewActivity.class);
                    i.putExtra("image", urlPhoto);

                    String[] urls = mImageUrls.toArray(new String[0]);
                    i.putExtra("urls", urls);

                    FlickrActivity.this.startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        final ProgressDialog pd = ProgressDialog.show(this, this.getString(R.string.app_name), this.getString(R.string.download_data));

        // Downloads the search result and reads photos.photo. The dialog is dismissed whether
        // parsing succeeds or throws.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] buf = IoUtils.readRemoteFile(url);

                    JSONArray photos = new JSONObject(byteToString(buf)).getJSONObject("photos").getJSONArray("photo");

                    for (int i = 0; i < photos.length(); i++) {
                        JSONObject p = photos.getJSONObject(i);
                        String urlPhoto = "https://farm" + p.get("farm") + ".static.flickr.com/" + p.get("server") + "/" + p.get("id") + "_" + p.get("secret") + "_b.jpg";
                        // The list is filled before the adapter is set, so by the time a photo can
                        // be tapped it holds every URL.
                        mImageUrls.add(urlPhoto);
                    }

                    final FlickrListContentAdapter adapter = new FlickrListContentAdapter(FlickrActivity.this, photos);
                    FlickrActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gallery.setAdapter(adapter);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }

                pd.dismiss();
            }
        });

        t.start();

    }

}
