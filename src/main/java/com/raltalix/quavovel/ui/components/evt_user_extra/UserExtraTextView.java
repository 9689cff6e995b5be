/*
 * Multi-line variant of the string editor, for long text.
 */
package com.raltalix.quavovel.ui.components.evt_user_extra;

import android.content.Context;
import android.util.AttributeSet;

import com.raltalix.quavovel.domain.models.EvtUserExtra;
import com.raltalix.quavovel.domain.models.ParametriEvtUser;

public class UserExtraTextView extends UserExtraStringView {
    public UserExtraTextView(Context context) {
        super(context);
    }

    public UserExtraTextView(Context context, EvtUserExtra evtUserExtra, ParametriEvtUser parametriEvtUser) {
        super(context, evtUserExtra, parametriEvtUser);
        // The base constructor sets single-line mode during init, so it can only be switched off
        // after super returns.
        setSingleLine(false);
    }

    public UserExtraTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
