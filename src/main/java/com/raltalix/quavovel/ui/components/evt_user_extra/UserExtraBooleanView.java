/*
 * Shows a yes/no field as a horizontal row with the label on the left and a small square checkbox
 * on the right, and stores the answer as S or N. It replaces the inherited init, so the base text
 * editor is never built. It draws its own check mark, and updateStateChecked swaps that icon
 * whenever the state changes.
 */
package com.raltalix.quavovel.ui.components.evt_user_extra;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.EvtUserExtra;
import com.raltalix.quavovel.domain.models.ParametriEvtUser;
import com.raltalix.quavovel.ui.components.fontawesome.DrawableAwesome;

public class UserExtraBooleanView extends UserExtraStringView {
    private CheckBox checkBox;
    /**
     * Holds the checked state. It has no initializer because init runs from the superclass
     * constructor before this class's field initializers, and an initializer would reset the
     * value.
     */
    private boolean value;

    public UserExtraBooleanView(Context context) {
        super(context);
    }

    public UserExtraBooleanView(Context context, EvtUserExtra evtUserExtra, ParametriEvtUser parametriEvtUser) {
        super(context, evtUserExtra, parametriEvtUser);
    }

    public UserExtraBooleanView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void init() {
        // Only S, in either case, counts as checked; N, an empty string or any other text reads as
        // unchecked.
        value = value().equalsIgnoreCase("S");

        float density = Utility.getDensity(null);
        int orientation = HORIZONTAL;
        int w = LayoutParams.MATCH_PARENT;
        int h = LayoutParams.WRAP_CONTENT;
        int mTop = Math.round(10.0f * density);
        int padding = Math.round(5.0f * density);

        LinearLayout.LayoutParams thisLayoutParams = new LinearLayout.LayoutParams(w, h);
        thisLayoutParams.setMargins(0, mTop, 0, 0);
        // Zero width with weight 1 lets the label take all the space that the fixed-size checkbox
        // leaves.
        LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(0, h);
        labelLayoutParams.weight = 1;
        labelLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        int size = Math.round(20.f * density);
        LinearLayout.LayoutParams checkLayoutParams = new LinearLayout.LayoutParams(size, size);
        checkLayoutParams.gravity = Gravity.CENTER_VERTICAL;

        setOrientation(orientation);
        setLayoutParams(thisLayoutParams);
        setPadding(padding, padding, padding, padding);

        TextView label = new TextView(getContext());
        label.setText(label());
        label.setLayoutParams(labelLayoutParams);

        checkBox = new CheckBox(getContext());
        checkBox.setChecked(value);
        checkBox.setLayoutParams(checkLayoutParams);
        updateStateChecked();

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setStroke(4, ThemeSettings.Cell.textColor());
        checkBox.setBackground(shape);

        // Without edit permission no listener is attached, so toggling the box never writes to the
        // model.
        if (editable()) {
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The field must be updated before updateStateChecked runs, because that
                    // method reads it to pick the icon.
                    value = isChecked;
                    setValue(isChecked ? "S" : "N");
                    updateStateChecked();
                }
            });
        }

        addView(label);
        addView(checkBox);

        setBackground(ThemeSettings.Cell.getBackgroundDrawable());
        Utility.setViewGroupTextColor(this, ThemeSettings.Cell.textColor());
    }

    /**
     * Swaps the checkbox's button drawable: a check icon when value is true, otherwise a
     * transparent drawable, so only the stroked border of the box stays visible.
     */
    private void updateStateChecked() {
        Drawable check;
        if (value) {
            // The icon is sized against the box: at density 2 it is 14 px inside a 40 px box.
            int size = Math.round(7 * Utility.getDensity(null));
            check = new DrawableAwesome.Builder(getContext(), R.string.fa_check)
                    .setSize(size)
                    .setColor(ThemeSettings.Cell.textColor())
                    .build();
        } else {
            check = new ColorDrawable(Color.TRANSPARENT);
        }


        checkBox.setButtonDrawable(check);
    }


}
