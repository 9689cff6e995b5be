// Stand-in for the Facebook SDK's com.facebook.share.widget.ShareDialog (Facebook's share screen,
// not reachable here): every share succeeds, and the result reaches the host activity's
// onActivityResult, as from Facebook's share activity.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog {

    public enum Mode {
        AUTOMATIC
    }

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.SHARE_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK) {
                            callback.onSuccess(new Sharer.Result());
                        } else {
                            callback.onCancel();
                        }
                    }
                });
    }

    /**
     * The SDK opens Facebook's share screen and can report cancel or error, but this stub shows
     * nothing, ignores content and mode, and always reports success.
     */
    public void show(ShareContent content, Mode mode) {
        CallbackManagerImpl.consegnaRisultato(activity, CallbackManagerImpl.SHARE_REQUEST_CODE, Activity.RESULT_OK);
    }
}
