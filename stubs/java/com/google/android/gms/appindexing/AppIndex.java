// Stand-in for Play services' com.google.android.gms.appindexing.AppIndex (App Indexing needs Play
// services, not on this device).
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

public final class AppIndex {

    public static final Api API = new Api("AppIndex.API");
    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    private AppIndex() {
    }
}
