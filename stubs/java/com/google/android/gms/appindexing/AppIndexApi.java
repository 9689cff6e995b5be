// Stand-in for Play services' com.google.android.gms.appindexing.AppIndexApi: keeps the actions it is
// told of, started and ended.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public final class AppIndexApi {

    private final List<Action> avviate = new ArrayList<>();
    private final List<Action> terminate = new ArrayList<>();

    AppIndexApi() {
    }

    /**
     * This stub returns no PendingResult, unlike Play services.
     */
    public void start(GoogleApiClient client, Action action) {
        avviate.add(action);
    }

    public void end(GoogleApiClient client, Action action) {
        terminate.add(action);
    }
}
