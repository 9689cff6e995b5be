/*
 * Shows Evento rows, each with an optional remote icon, the default-language name, a date range
 * with the place, and a rounded background tinted by ApplicationData.ID_CLIENTE(). The constructor
 * keeps a private copy of every event in data, while getCount and getItem read filtered, which is
 * the list the ArrayAdapter also holds. The filter matches data by case-insensitive substring of
 * the name, and publishResults rewrites filtered in place before notifying the list. Whether the
 * icon column shows is decided once at construction and applies to every row.
 */
package com.raltalix.quavovel.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.Evento;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter per la lista degli eventi
 */
public class EventiContentAdapter extends ArrayAdapter<Evento> {

	
	private Context context;
	private int layout;

	private boolean imageVisible;

	/**
	 * Formats with the full month name in the default locale, and is shared by every row this
	 * adapter draws.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");

	class ViewHolder {
		ImageView ivImage;
		View ivFreccia;
		View rlivDinamicRow;
		TextView tvTitolo;
		TextView tvTesto;
	}
	
	private List<Evento> data;
	private List<Evento> filtered;

	public EventiContentAdapter(Context appContext, int textViewResourceId, List<Evento> data) {
		super(appContext, textViewResourceId, data == null ? new ArrayList<Evento>() : data);
		this.context = appContext;
		this.layout = textViewResourceId;

		// A null list becomes empty here, as it did for the superclass.
		if (data == null)
			data = new ArrayList<Evento>();
		
		// One event with a non-blank icon is enough to show the image column for all rows,
		// including rows without an icon, which get the launcher icon. Later filtering does not
		// recompute this.
		for (Evento evento : data) {
			if (evento.getIconaEvento() != null && evento.getIconaEvento().trim().length() > 0) {
				imageVisible = true;
				break;
			}
		}
		
		// data keeps a private copy for filtering, while filtered is the same list the
		// ArrayAdapter was given (for a null list, another empty one), so filter results
		// rewrite it in place.
		this.data = new ArrayList<Evento>();
		this.data.addAll(data);
		this.filtered = data;
	}

	@Override
	public int getCount() {
		return filtered.size();
	}

    @Override
    public Evento getItem(int position) {
        return filtered.get(position);
    }

    @Override
    public long getItemId(int position) {
        Evento item = getItem(position);
        return item.getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
        // Check if an existing view is being reused, otherwise inflate the view
    	
    	View view = convertView;

    	ViewHolder holder;
        
        if (view == null) { 
        	// A new row is inflated only when there is no view to recycle; the holder is tagged so
        	// later recycles skip the findViewById lookups.
        	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	view = inflater.inflate(layout, parent, false);
        	holder = new ViewHolder();
        	view.setTag(holder);

        	holder.ivImage = (ImageView) view.findViewById(R.id.ivImage);
        	holder.ivFreccia = view.findViewById(R.id.ivFreccia);
            holder.rlivDinamicRow = view.findViewById(R.id.rlivDinamicRow);
            
            holder.tvTitolo = (TextView) view.findViewById(R.id.tvTitolo);
            holder.tvTesto = (TextView) view.findViewById(R.id.tvTesto);
        } else {
        	holder = (ViewHolder) view.getTag();
        	// A recycled row first gets the wait placeholder, so the previous row's icon does not
        	// show while the new one loads.
        	holder.ivImage.setImageResource(R.drawable.wait);
        }

        Evento item = getItem(position);

        try {
	        // Any exception while resolving or requesting the icon falls back to the launcher
	        // icon, the same as an empty icon name.
	        if (item.getIconaEvento() != null && item.getIconaEvento().trim().length() > 0) {
	            
	        	String url = Utility.drawableUrl(item.getIconaEvento(), 1);
	
	        	ImageLoader.getInstance().displayImage(url, holder.ivImage, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						Log.d("IMAGE_LOADER", "started" + " " + imageUri);
					}
	
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						Log.d("IMAGE_LOADER", "failed" + " " + imageUri + "\n" + failReason);
					}
	
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						Log.d("IMAGE_LOADER", "complete" + " " + imageUri);
					}
	
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						Log.d("IMAGE_LOADER", "cancelled" + " " + imageUri);
					}
				});
	        }
	        else {
	        	holder.ivImage.setImageResource(R.drawable.ic_launcher);
	        }
        }
        catch (Exception ex) {
        	ex.printStackTrace();
        	holder.ivImage.setImageResource(R.drawable.ic_launcher);
        }

        holder.tvTitolo.setText(item.getDenominazioneConLinguaDefault());
        
        // TESTO INFO EVENTO
        
        String info = sdf.format(item.getDataEvento());
        
        // The end date is appended only when it is strictly after the start, so an event whose end
        // equals its start shows a single date.
        if (item.getDataFineEvento() != null && item.getDataFineEvento().after(item.getDataEvento())) {
            info += " - " + sdf.format(item.getDataFineEvento());
        }
        
        if (item.getEventPlaceDescription() != null) {
        	info += "\n" + item.getEventPlaceDescription();
        }
        
        holder.tvTesto.setText(info);

        final GradientDrawable gd = new GradientDrawable();
        // Seven density-independent units become pixels; at density 2 the radius is 14 px. The
        // cast requires the adapter to be built with an Activity context.
        gd.setCornerRadius(Utility.getDensity((Activity) context) * 7);
        // Clients 37 and 136 share a translucent blue, and client 25 gets a translucent green, all
        // at alpha 25 of 255. Every other client gets an opaque light cyan.
        if (ApplicationData.ID_CLIENTE() == 37)
        	gd.setColor(Color.argb(25, 24, 78, 162)); 
        else if (ApplicationData.ID_CLIENTE() == 25)
        	gd.setColor(Color.argb(25, 0, 144, 54));
        else if (ApplicationData.ID_CLIENTE() == 136)
        	gd.setColor(Color.argb(25, 24, 78, 162));
        else
        	gd.setColor(Color.argb(255, 224, 255, 255 ));
        
        // View.setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
        	view.setBackground(gd);
        }
        else {
        	view.setBackgroundDrawable(gd);
        }
        
        if (imageVisible) {
        	holder.ivImage.setVisibility(View.VISIBLE);
        }
        else {
        	holder.ivImage.setVisibility(View.GONE);
        }
        
        holder.ivFreccia.setVisibility(View.VISIBLE);
        
        // Only client 79 has every TextView in the row recoloured after the other values are set.
        if (ApplicationData.ID_CLIENTE() == 79) {
        	setRowTextColor((ViewGroup) view, context);
        }
        
        return(view);
	}
	
	@Override
	public Filter getFilter() {
		return new Filter() {
			
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
                @SuppressWarnings("unchecked")
				List<Evento> res = (List<Evento>) results.values;

                // Clearing both filtered and the adapter empties the shared list before the
                // results are copied back in. A null result, from a null constraint, leaves the
                // list empty.
                EventiContentAdapter.this.filtered.clear();
                EventiContentAdapter.this.clear();

                if (res != null && res.size() > 0) {
                	EventiContentAdapter.this.filtered.addAll(res);
                }
                
                EventiContentAdapter.this.notifyDataSetChanged();
            }
			
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults fr = new FilterResults();
                // With a null constraint, values stays null and count stays 0. With an empty
                // constraint, the full data copy is returned without being scanned.
                if (constraint != null) {
                	
                	List<Evento> res = new ArrayList<Evento>();
                	
                	if (constraint.length() == 0) {
                		res = EventiContentAdapter.this.data;
                	}
                	else {
	                	for (Evento e :  EventiContentAdapter.this.data) {
	                		if (e.getDenominazioneConLinguaDefault().toLowerCase().contains(constraint.toString().toLowerCase())) {
	                			res.add(e);
	                		}
	                	}
                	}

                    fr.count = res.size();
                    fr.values = res;
                }
                return fr;
			}
		};
	}

    /**
     * Walks the row's view tree depth first and sets one fixed colour on every TextView at any
     * depth. It returns with no change when act is null.
     */
    private void setRowTextColor(ViewGroup mContainer, Context act) {

        if (act == null)
        	return;
        
        Typeface mFont = Typeface.createFromAsset(act.getAssets(), "Helvetica__.ttf");

        if (mContainer == null || mFont == null)
        	return;
        
        final int mCount = mContainer.getChildCount();

        // Loop through all of the children.
        for (int i = 0; i < mCount; ++i) {
            final View mChild = mContainer.getChildAt(i);
            if (mChild instanceof TextView) {
                // Set the text color if it is a TextView.
                TextView tv = ((TextView) mChild);
                tv.setTextColor(Color.parseColor("#9A7D3A"));
            }
            else if (mChild instanceof ViewGroup) {
                // Recursively attempt another ViewGroup.
                setRowTextColor((ViewGroup) mChild, act);
            }
        }
    }
}
