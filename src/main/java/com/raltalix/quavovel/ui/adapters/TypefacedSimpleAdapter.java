package com.raltalix.quavovel.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;

import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter for rows of com_raltalix_simple_row_layout with the keys of
 * OptionsActivity.OptionsAdapter ("descrizione", "icon", "icon-fa"), drawn the same way: app font,
 * cell background and text colour, the "icon-fa" glyph in ivFaIcon or else the "icon" image.
 */
public class TypefacedSimpleAdapter extends SimpleAdapter {

    public TypefacedSimpleAdapter(Context context, List<? extends Map<String, ?>> data,
                                  int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // SimpleAdapter inflates only when there is no row to reuse; font and background are set
        // then.
        View v = super.getView(position, convertView, parent);
        if (convertView == null) {
            Drawable gd = ThemeSettings.Cell.getBackgroundDrawable();
            // setBackgroundDrawable is the older call for the same thing, used below API level 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                v.setBackground(gd);
            else
                v.setBackgroundDrawable(gd);
            Utility.setAppFont((ViewGroup) v, v.getContext());
        }
        // Hidden on every bind, reused rows included.
        v.findViewById(R.id.ivFrecciaLista).setVisibility(View.GONE);

        // "descrizione" is bound by SimpleAdapter. The "icon-fa" glyph takes priority over the
        // "icon" drawable, which SimpleAdapter writes as a number into ivFaIcon.
        TextAwesome ivFaIcon = (TextAwesome) v.findViewById(R.id.ivFaIcon);
        ImageView ivImage = (ImageView) v.findViewById(R.id.ivSimpleIcon);
        Map<String, ?> item = (Map<String, ?>) getItem(position);
        Object img = item.get("icon");
        // "icon-fa" holds a string resource id such as R.string.fa_user, which setText(int) loads;
        // a value of another type fails this cast.
        Integer iconFa = (Integer) item.get("icon-fa");
        if (iconFa != null) {
            ivFaIcon.setText(iconFa);
            ivFaIcon.setVisibility(View.VISIBLE);
            ivImage.setVisibility(View.GONE);
        } else {
            ivFaIcon.setVisibility(View.GONE);
            // Only an Integer drawable resource id is shown; any other "icon" value hides the
            // image.
            if (img instanceof Integer) {
                ivImage.setImageResource((Integer) img);
                ivImage.setVisibility(View.VISIBLE);
            } else {
                ivImage.setVisibility(View.GONE);
            }
        }

        // Set on every bind, after SimpleAdapter has bound the text.
        Utility.setViewGroupTextColor((ViewGroup) v, ThemeSettings.Cell.textColor());
        return v;
    }
}
