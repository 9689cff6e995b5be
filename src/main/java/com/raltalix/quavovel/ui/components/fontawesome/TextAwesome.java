package com.raltalix.quavovel.ui.components.fontawesome;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.raltalix.quavovel.FontSettings;

/**
 * TextView drawn with the FontAwesome font: its text is a glyph string such as R.string.fa_user.
 */
public class TextAwesome extends TextView {

    public TextAwesome(Context context) {
        super(context);
        // Both constructors set the font; without it the glyph codes show as characters of the
        // default typeface.
        setTypeface(FontSettings.getFontAwesome());
    }

    public TextAwesome(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(FontSettings.getFontAwesome());
    }
}
