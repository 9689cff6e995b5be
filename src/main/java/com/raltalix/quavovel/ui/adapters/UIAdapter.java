/*
 * Holds the Activity in mActivity for subclass use and offers enable, visibility and style hooks
 * whose bodies here are empty.
 */
package com.raltalix.quavovel.ui.adapters;

import android.app.Activity;

public class UIAdapter {

    protected Activity mActivity;

    public UIAdapter(Activity activity) {
        mActivity = activity;
    }

    public void setViewsEnabled() {
    }

    public void setViewsVisible(boolean isNewUser) {
    }

    public void setStyle(String fillColorHex, String textColorHex) {
    }
}
