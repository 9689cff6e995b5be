package com.raltalix.quavovel.ui.components.fontawesome;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.raltalix.quavovel.FontSettings;

/**
 * Button whose text is a FontAwesome glyph string, drawn with the FontAwesome font.
 */
public class ButtonAwesome extends Button {

    /**
     * Only the layout-inflation constructor exists; there is no Context-only one for building it
     * in code.
     */
    public ButtonAwesome(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(FontSettings.getFontAwesome());
    }
}
