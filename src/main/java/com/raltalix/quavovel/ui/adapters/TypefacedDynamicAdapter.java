/*
 * Lays out generic rows stored as string-to-object maps, where extra keys suffixed "@@titolo",
 * "@@type", "@@invisible" and "@@preview" steer how each field is shown. getView reorders a row's
 * keys so title fields come first, then fills the title and subtitle containers of a recycled row,
 * loads an image for IMMAGINE fields, or renders a centred header for rows carrying "gruppo". The
 * full list lives in data while getCount and getItem read filteredData; DynamicFilter rebuilds
 * filteredData from data, and deleteItem removes from both. imageVisible is fixed at construction
 * from all rows, so every row reserves the image slot alike.
 */
package com.raltalix.quavovel.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.synchro.PositionPreserveMap;
import com.raltalix.quavovel.ui.components.fontawesome.DrawableAwesome;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TypefacedDynamicAdapter extends
        ArrayAdapter<Map<String, Object>> {

    private Context context;
    private List<Map<String, Object>> data;
    /**
     * Rows currently shown; starts as the same list object as data and becomes a separate list
     * once a filter publishes.
     */
    private List<Map<String, Object>> filteredData;
    /**
     * True when any row had a value exactly equal to "IMMAGINE" at construction; rows added later
     * do not change it.
     */
    private boolean imageVisible;
    /**
     * Reset to true on each getView call and cleared once the row's IMMAGINE field is reached;
     * while true, a placeholder icon is drawn.
     */
    private boolean hasImageDefault;

    public TypefacedDynamicAdapter(Context context,
            List<Map<String, Object>> data, Handler handler) {
        super(context, R.layout.com_raltalix_dynamic_row_layout,
                data);
        this.context = context;
        this.data = data;
        this.filteredData = data;
        imageVisible = false;
        for (Map<String, Object> map : data) {
            // values().contains uses equals, so this match is case-sensitive, unlike the
            // equalsIgnoreCase check of the type in getView.
            if (map.values().contains("IMMAGINE")) {
                imageVisible = true;
                break;
            }
        }
    }

    //metodo per eliminare un item tramite id
    public void deleteItem(String id) {
        Map<String, Object> delete = null;
        for (Map<String, Object> map : filteredData) {
            // Ids are compared as strings, so id "42" matches an Id of Long 42 because "" + 42L is
            // "42"; the "fabipdf" value is tried as an alternative, and only the first match is
            // removed.
            if (id.equalsIgnoreCase("" + map.get("Id")) || id.equalsIgnoreCase("" + map.get("fabipdf"))) {
                delete = map;
                break;
            }
        }
        if (delete != null) {
            // Until a filter has run, both fields hold the same list, so the second remove finds
            // nothing; afterwards it removes from the full list too. No change notification is
            // sent here.
            filteredData.remove(delete);
            data.remove(delete);
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        ViewHolder holder;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.com_raltalix_dynamic_row_layout,
                    parent, false);
            holder = new ViewHolder();
            view.setTag(holder);

            holder.ivFrecciaLista = (TextAwesome) view
                    .findViewById(R.id.ivFrecciaLista);
            holder.ivDinamicRow = (ImageView) view
                    .findViewById(R.id.ivDinamicRow);
            holder.llDynamicRow = ((LinearLayout) view
                    .findViewById(R.id.llDynamicRow));
            holder.llDynamicRowSubtitle = (LinearLayout) view
                    .findViewById(R.id.llDynamicRowSubtitle);
            holder.llDynamicRowTitle = (LinearLayout) view
                    .findViewById(R.id.llDynamicRowTitle);
            holder.rlDynamicRow = (RelativeLayout) view
                    .findViewById(R.id.rlivDinamicRow);
        } else {
            holder = (ViewHolder) view.getTag();
            // Clearing llDynamicRow also detaches the title and subtitle containers, since a
            // header row adds its text directly there; they are put back in title-then-subtitle
            // order, and the image is reset to the wait drawable.
            holder.llDynamicRow.removeAllViews();
            holder.llDynamicRowTitle.removeAllViews();
            holder.llDynamicRowSubtitle.removeAllViews();
            holder.llDynamicRow.addView(holder.llDynamicRowTitle);
            holder.llDynamicRow.addView(holder.llDynamicRowSubtitle);
            holder.ivDinamicRow.setImageResource(R.drawable.wait);
            // A group row hid the arrow and centred the content.
            holder.ivFrecciaLista.setVisibility(View.VISIBLE);
            holder.llDynamicRow.setGravity(Gravity.CENTER_VERTICAL);
        }
        // Per-row defaults: the image slot stays hidden until a field turns it on.
        hasImageDefault = true;
        holder.ivDinamicRow.setVisibility(View.GONE);
        holder.rlDynamicRow.setVisibility(View.GONE);

        Map<String, Object> oggetto = getItem(position);
        // Keys with a "@@titolo" companion are copied into the new map first and all others after,
        // so the field loop below fills the title before the subtitle.
        Map<String, Object> titlesFirst = new PositionPreserveMap<String, Object>();
        for (String key : oggetto.keySet()) {
            if (oggetto.containsKey(key + "@@titolo")) {
                titlesFirst.put(key, oggetto.get(key));
            }
        }
        for (String key : oggetto.keySet()) {
            if (!titlesFirst.containsKey(key))
                titlesFirst.put(key, oggetto.get(key));
        }
        oggetto = titlesFirst;

        // The theme text colour goes first, so the event-222 white below overrides it.
        Utility.setViewGroupTextColor((ViewGroup) view, ThemeSettings.Cell.textColor());
        // A row with a single key shows one label: the "gruppo" value, or else the label (or the
        // description when the label is null) of the object type found through the row's Id. For
        // {Id=7} it looks up object 7, reads its IdTipoOggetto and shows that type's label; any
        // failure in the lookup leaves the text empty.
        if (oggetto.keySet().size() == 1) {
            TextView tv = new TextView(view.getContext());
            if (oggetto.get("gruppo") == null) {
                try {
                    Long idOggetto = (Long) oggetto.get("Id");
                    Map<String, Object> map = ApplicationData.findOggetto(idOggetto);
                    TipoOggetto to = ApplicationData.findTipoOggetto((Long) map.get("IdTipoOggetto"));
                    String label = to.getLabel();
                    if (label == null)
                        label = to.getDescrizione();
                    tv.setText(label);
                } catch (Exception e) {
                }
            } else {
                tv.setText("" + oggetto.get("gruppo"));
            }
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.LEFT;
            // 5 scaled by Utility.getDensity, for example 10 pixels when it returns 2.
            lp.rightMargin = (int) (5 * Utility.getDensity(null));
            tv.setLayoutParams(lp);
            tv.setTextAppearance(view.getContext(), R.style.FontTextLista);

            tv.setTextColor(ThemeSettings.Cell.textColor());
            // gestione caso specifico
            if (ApplicationData.ID_EVENTO() == 222) {
                int color = Color.WHITE;
                try {
                    tv.setTextColor(color);
                    holder.ivFrecciaLista.setTextColor(color);
                } catch (Exception e) {
                }
            }
            holder.llDynamicRowTitle.addView(tv);

        } else {
            for (String key : oggetto.keySet()) {

                // Each remaining key adds to the row; "Id" and metadata keys containing "@@" are
                // never displayed themselves.
                if (key.equals("Id"))
                    continue;

                if (key.contains("@@"))
                    continue;

                // A key marked "@@invisible" is hidden unless it also has "@@preview": "Nome" with
                // "Nome@@invisible" but no "Nome@@preview" is skipped.
                if (oggetto.keySet().contains(key + "@@invisible") && !oggetto.keySet().contains(key + "@@preview"))
                    continue;
                // A row holding "gruppo" becomes a centred header on its first displayable key and
                // returns at once; returning here skips the theme background below, so headers
                // stay transparent.
                if (oggetto.get("gruppo") != null) {
                    TextView tv = new TextView(view.getContext());
                    tv.setTextAppearance(view.getContext(), R.style.FontTextTitolo);
                    LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    lp.topMargin = (int) (5 * Utility.getDensity(null));
                    tv.setGravity(Gravity.CENTER);
                    lp.gravity = Gravity.CENTER;
                    tv.setLayoutParams(lp);
                    tv.setText((String) oggetto.get("gruppo"));
                    holder.llDynamicRow.addView(tv);
                    holder.llDynamicRow.setGravity(Gravity.CENTER);
                    holder.llDynamicRow.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                    holder.ivFrecciaLista.setVisibility(View.GONE);
                    holder.rlDynamicRow.setVisibility(View.GONE);
                    view.setBackgroundColor(view.getResources().getColor(
                            android.R.color.transparent));
                    view.getLayoutParams().height = LayoutParams.WRAP_CONTENT;

                    Utility.setViewGroupTextColor((ViewGroup) view, ThemeSettings.Cell.textColor());

                    return view;
                }
                // Layout params are created only when the container has none, centring it
                // vertically in the RelativeLayout.
                if (holder.llDynamicRow.getLayoutParams() == null) {
                    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    holder.llDynamicRow.setGravity(Gravity.CENTER_VERTICAL);
                    rlp.addRule(RelativeLayout.CENTER_VERTICAL);
                    holder.llDynamicRow.setLayoutParams(rlp);
                }
                String type = (String) oggetto.get(key + "@@type");

                // Every row shows the image slot when any row has an image; whether the slot holds
                // a loaded image or the placeholder is settled per field below.
                if (imageVisible) {
                    view.findViewById(R.id.rlivDinamicRow).setVisibility(View.VISIBLE);
                    holder.ivDinamicRow.setVisibility(View.VISIBLE);
                } else
                    view.findViewById(R.id.rlivDinamicRow).setVisibility(View.GONE);

                // IMMAGINE fields go through Utility.drawableUrl and ImageLoader; if building the
                // URL or starting the load throws, a picture icon 40 scaled by density is shown
                // instead.
                if ("IMMAGINE".equalsIgnoreCase(type)) {
                    // Per il logo
                    try {
                        String logoUrl = Utility.drawableUrl(oggetto.get(key).toString(), 1);
                        ImageLoader.getInstance().displayImage(logoUrl, holder.ivDinamicRow);
                    } catch (Exception e) {
                        DrawableAwesome da = new DrawableAwesome.Builder(getContext(), R.string.fa_picture_o)
                                .setSize(Math.round(40 * Utility.getDensity(null)))
                                .setColor(ThemeSettings.Cell.textColorAlpha()).build();
                        holder.ivDinamicRow.setImageDrawable(da);
                    }
                    // Clearing the flag stops the placeholder below from replacing the loaded
                    // image on later keys.
                    hasImageDefault = false;

                }
                else {
                    TextView tv = new TextView(view.getContext());
                    LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    lp.gravity = Gravity.CENTER_VERTICAL;
                    lp.rightMargin = (int) (5 * Utility.getDensity(null));
                    tv.setLayoutParams(lp);
                    String text = oggetto.get(key).toString();
                    if ("DATA".equalsIgnoreCase(type)) {
                        // DATA fields must hold a java.util.Date; they are shown in the locale's
                        // date format, without the time.
                        text = DateFormat.getDateFormat(view.getContext()).format((Date) oggetto.get(key));
                    }
                    tv.setText(text + " ");
                    // Only the first title field gets its own TextView; later ones are appended to
                    // it after a space. With titles "abc" and "xyz" the text goes "abc " and then
                    // "abc  xyz ", since each field already ends in a space. Subtitle fields merge
                    // the same way in their own container.
                    if (oggetto.containsKey(key + "@@titolo")) {
                        if (holder.llDynamicRowTitle.getChildCount() > 0) {
                            TextView tv0 = (TextView) holder.llDynamicRowTitle.getChildAt(0);
                            tv0.setText(tv0.getText() + " " + tv.getText());
                        } else {

                            // Under event 304 the title keeps the TextView's default appearance
                            // instead of FontTextLista.
                            if (ApplicationData.ID_EVENTO() != 304)
                                tv.setTextAppearance(view.getContext(),
                                        R.style.FontTextLista);
                            holder.llDynamicRowTitle.addView(tv);
                        }
                    } else {
                        if (holder.llDynamicRowSubtitle.getChildCount() > 0) {
                            TextView tv0 = (TextView) holder.llDynamicRowSubtitle.getChildAt(0);
                            tv0.setText(tv0.getText() + " " + tv.getText());
                        } else {
                            tv.setTextAppearance(view.getContext(), R.style.FontText);
                            holder.llDynamicRowSubtitle.addView(tv);
                        }

                    }
                    // Set after the merge; when the field was merged, tv is never attached and
                    // only its text was used.
                    tv.setTextColor(ThemeSettings.Cell.textColor());
                    // gestione caso specifico
                    if(ApplicationData.ID_EVENTO() == 222)
                    {
                        int color = Color.WHITE;
                        try {
                            tv.setTextColor(color);

                            holder.ivFrecciaLista.setTextColor(color);
                        }catch (Exception e)
                        {}
                    }
                }

                //gestione logo di default a sinistra
                if (imageVisible && hasImageDefault)
                {
                    // Drawn after every key while no IMMAGINE field has been seen, so keys before
                    // the image key get the placeholder, and the image key's load then takes over.
                    holder.ivDinamicRow.setVisibility(View.VISIBLE);
                    DrawableAwesome da = new DrawableAwesome.Builder(getContext(), R.string.fa_picture_o)
                            .setSize(Math.round(40 * Utility.getDensity(null)))
                            .setColor(ThemeSettings.Cell.textColorAlpha()).build();
                    holder.ivDinamicRow.setImageDrawable(da);
                }
            }
        }

        // Only non-header rows reach this; it also replaces the transparent background a recycled
        // header view had.
        Drawable gd = ThemeSettings.Cell.getBackgroundDrawable();
        if(Build.VERSION.SDK_INT >= 23)
        {
            view.setBackground(gd);
        }
        else
        {
            view.setBackgroundDrawable(gd);
        }

        return view;
    }

    /**
     * Child views looked up once at inflation and kept in the row's tag for reuse.
     */
    class ViewHolder {
        RelativeLayout rlDynamicRow;
        LinearLayout llDynamicRow;
        LinearLayout llDynamicRowTitle;
        LinearLayout llDynamicRowSubtitle;
        ImageView ivDinamicRow;
        TextAwesome ivFrecciaLista;
    }

    @Override
    public Map<String, Object> getItem(int position) {
        // Positions index the filtered list, so getView shows only the rows the last filter kept.
        return filteredData.get(position);
    }

    @Override
    public int getCount() {
        return filteredData.size();
    }

    @Override
    public Filter getFilter() {
        // A new filter per call; every instance reads the shared data list and replaces
        // filteredData when it publishes.
        return new DynamicFilter();
    }

    class DynamicFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
            // A row is kept when it has a "gruppo" key or any value whose text contains the
            // constraint, ignoring case: "ero" keeps a row holding "Verona". An empty constraint
            // keeps every row that has at least one value, and a row with no values is never kept,
            // since the check runs inside the values loop.
            for (Map<String, Object> map : data) {
                for (Object obj : map.values()) {
                    if (map.containsKey("gruppo") || (obj.toString()
                            .toLowerCase()
                            .contains(constraint.toString().toLowerCase()))) {
                        result.add(map);
                        break;
                    }
                }
            }
            results.count = result.size();
            results.values = result;
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // The new list replaces filteredData outright and the view is refreshed; data itself
            // is left unchanged.
            filteredData = (List<Map<String, Object>>) results.values;
            notifyDataSetChanged();

        }

    }

}
