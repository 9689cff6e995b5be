/*
 * Turns a JSONArray of photo records into ImageViews, each sized to a third of the display width
 * and a sixth of its height. The image address is built from each record's farm, server, id and
 * secret fields and loaded through ImageLoader. getItem returns null and getItemId returns 0 when
 * an entry is not a JSON object.
 */
package com.raltalix.quavovel.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlickrListContentAdapter extends BaseAdapter {

	private Context ctx;
	private JSONArray photos;

	public FlickrListContentAdapter(Context context, JSONArray photos) {
		super();
		ctx = context;
		this.photos = photos;
	}

	@Override
	public int getCount() {
		return photos.length();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled convertView is reused as is; only a fresh view gets the size and scale setup.
		ImageView v = (ImageView) convertView;
		if (v == null) {
			ImageView iv = new ImageView(ctx);
			// The cast requires the adapter to be built with an Activity context.
			Point p = Utility.getDisplaySize((Activity) ctx);
			iv.setMaxWidth(p.x / 3);
			iv.setMinimumWidth(p.x / 3);
			iv.setMaxHeight(p.y / 6);
			iv.setMinimumHeight(p.y / 6);
			iv.setAdjustViewBounds(false);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			v = iv;
		}
		// Setting the placeholder before every load stops a recycled view from showing the
		// previous photo. If any step below throws, the placeholder stays.
		v.setImageResource(R.drawable.wait);
		try {
			JSONObject p = (JSONObject) getItem(position);
			String urlPhoto = "https://farm" + p.get("farm") + ".static.flickr.com/" + p.get("server") + "/" + p.get("id") + "_" + p.get("secret")
					+ "_b.jpg";
			String title = p.getString("title");
			v.setContentDescription(title);

			// EXACTLY has the loader decode each image at the view's target size.
			DisplayImageOptions options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY).build();
			ImageLoader.getInstance().displayImage(urlPhoto, v, options);
		} catch (Exception ex) {
		}
		return v;
	}

	@Override
	public Object getItem(int position) {
		JSONObject jsonObject = null;
		try {
			jsonObject = photos.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	public long getItemId(int position) {
		long l = 0;
		try {
			// A record with no numeric id also yields 0, so ids are not guaranteed to be unique.
			l = photos.getJSONObject(position).getLong("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return l;
	}
}
