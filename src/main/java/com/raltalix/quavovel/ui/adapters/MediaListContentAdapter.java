/*
 * Draws media rows from maps, choosing a font-icon glyph from the "tipo" entry and the presence of
 * video, img and pdf keys. It also sets the name text, the theme cell background and the theme
 * text colour.
 */
package com.raltalix.quavovel.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;

import java.util.List;
import java.util.Map;

/**
 * 
 * Simple adapter per la lista dei media
 * 
 */
public class MediaListContentAdapter extends SimpleAdapter {

	private Context context;
	private int layout;

	public MediaListContentAdapter(Context context, int resource,
			List<Map<String, Object>> data, String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
		this.layout = resource;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row view is inflated on every call
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(layout, parent, false);

		Map<String, Object> item = (Map<String, Object>) getItem(position);

		// Every item must hold a Character under "tipo"; a missing entry or another type throws
		// here.
		char tipo = ((Character) item.get("tipo")).charValue();

		TextAwesome iv = (TextAwesome) view.findViewById(R.id.ivMediaIcon);
		
		// For 'd', the PDF glyph is the default. A video key overrides it, and an img key without
		// a pdf key overrides both. With video and img present and no pdf, the row shows the image
		// glyph. Any other tipo shows a folder.
		if (tipo == 'd') {
			iv.setText(R.string.fa_file_pdf_o);
			
			if (item.get("video") != null)
				iv.setText(R.string.fa_file_video_o);
			
			if (item.get("img") != null && item.get("pdf") == null)
				iv.setText(R.string.fa_file_image_o);

		}
		else {
			iv.setText(R.string.fa_folder_o);
		}

		TextView tv = (TextView) view.findViewById(R.id.tvDescrizioneMedia);
		tv.setText((String) item.get("Nome"));

		Drawable gd = ThemeSettings.Cell.getBackgroundDrawable();
		// Below API 23 the older setBackgroundDrawable call is used; from 23 on, setBackground is
		// used.
		if (Build.VERSION.SDK_INT < 23) {
			view.setBackgroundDrawable(gd);
		}
		else {
			view.setBackground(gd);
		}
		
		
		// Applied last, so every text in the row, including the icon glyph, takes the theme cell
		// colour.
		Utility.setViewGroupTextColor((ViewGroup) view, ThemeSettings.Cell.textColor());

        return view;
	}
}
