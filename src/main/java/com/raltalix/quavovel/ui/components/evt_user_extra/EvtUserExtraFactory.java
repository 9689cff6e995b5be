/*
 * Picks which user-extra editor view to build for one profile field from the parameter's type, and
 * returns null when the field should not appear. Each supported type maps to one view class, and
 * every class receives the same context, extra and parameters.
 */
package com.raltalix.quavovel.ui.components.evt_user_extra;

import android.content.Context;
import android.view.View;

import com.raltalix.quavovel.domain.models.EvtUserExtra;
import com.raltalix.quavovel.domain.models.ParametriEvtUser;

public final class EvtUserExtraFactory {

    public static View createView(Context ctx, ParametriEvtUser parametriEvtUser, EvtUserExtra evtUserExtra) throws Exception {
        View result = null;


        // A field is shown only when canShow is set and there is either no extra, a non-empty
        // value, or edit permission. For example, canShow true with an empty value and canEdit
        // false yields null, so callers must handle a null result.
        if (parametriEvtUser.isCanShow() && (evtUserExtra == null || !evtUserExtra.getValue().isEmpty() || parametriEvtUser.isCanEdit())) {
            switch (parametriEvtUser.getTipo()) {
                case String:
                    result = new UserExtraStringView(ctx, evtUserExtra, parametriEvtUser);
                    break;
                case TextArea:
                    result = new UserExtraTextView(ctx, evtUserExtra, parametriEvtUser);
                    break;
                case DateTime:
                    result = new UserExtraDateTimeView(ctx, evtUserExtra, parametriEvtUser);
                    break;
                case List:
                    result = new UserExtraListView(ctx, evtUserExtra, parametriEvtUser);
                    break;
                case Url:
                    result = new UserExtraUrlView(ctx, evtUserExtra, parametriEvtUser);
                    break;
                case Boolean:
                    result = new UserExtraBooleanView(ctx, evtUserExtra, parametriEvtUser);
                    break;
                default:
                    throw new Exception("Unknown type");
            }
        }

        return result;
    }
}
