/*
 * Loads three typefaces from the application's assets on first request and caches each one in a
 * static field for reuse.
 */
package com.raltalix.quavovel;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.raltalix.quavovel.domain.models.ApplicationData;

public final class FontSettings {
    private static Typeface mFontNormal = null;
    private static Typeface mFontBold = null;
    private static Typeface mFontAwesome = null;

    /**
     * Needs ApplicationData.APPLICATION, which Quavovel sets in onCreate.
     */
    private static AssetManager getAssets() {
        return ApplicationData.APPLICATION.getAssets();
    }

    /**
     * Any failure, such as a missing asset, yields null; the cache then stays null, so each later
     * getter call tries the load again.
     */
    private static Typeface getFont(String fontPath) {
        Typeface t = null;
        try {
            t = Typeface.createFromAsset(getAssets(), fontPath);
        } catch (Throwable e) {
        }
        return t;
    }

    public static Typeface getFontNormal() {
        if (mFontNormal == null) {
            mFontNormal = getFont("Helvetica.ttf");
        }
        return mFontNormal;
    }
    public static Typeface getFontBold() {
        if (mFontBold == null)
            mFontBold = getFont("HelveticaBold.ttf");
        return mFontBold;
    }
    public static Typeface getFontAwesome() {
        if (mFontAwesome == null)
            mFontAwesome = getFont("fontawesome-webfont.ttf");
        return mFontAwesome;
    }
}
