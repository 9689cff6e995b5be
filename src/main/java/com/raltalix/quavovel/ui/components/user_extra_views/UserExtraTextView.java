/*
 * Multi-line version of the string field: the parent's init turns single-line mode on, and the
 * model-taking constructor then turns it off again, so this call must come after super.
 */
package com.raltalix.quavovel.ui.components.user_extra_views;

import android.content.Context;
import android.util.AttributeSet;

import com.raltalix.quavovel.domain.models.EvtUserExtraView;

public class UserExtraTextView extends UserExtraStringView {

    public UserExtraTextView(Context context) {
        super(context);
    }

    public UserExtraTextView(Context context, EvtUserExtraView evtUserExtraView) {
        super(context, evtUserExtraView);
        setSingleLine(false);
    }

    public UserExtraTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
}
