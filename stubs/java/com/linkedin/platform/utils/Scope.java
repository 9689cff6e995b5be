// Stand-in for the LinkedIn Mobile SDK's com.linkedin.platform.utils.Scope: the permissions asked at
// sign-in.
package com.linkedin.platform.utils;

import android.text.TextUtils;

public class Scope {

    public static final String R_BASICPROFILE = "r_basicprofile";
    public static final String R_EMAILADDRESS = "r_emailaddress";

    private final String permessi;

    private Scope(String permessi) {
        this.permessi = permessi;
    }

    public static Scope build(String... permissions) {
        return new Scope(TextUtils.join(" ", permissions));
    }
}
