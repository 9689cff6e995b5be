// Stand-in for the Facebook SDK's com.facebook.FacebookSdk (sign-in service, not reachable here).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
        // Nothing to load: the stand-in keeps its state in memory.
    }
}
