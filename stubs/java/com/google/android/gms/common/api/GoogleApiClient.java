// Stand-in for Play services' com.google.android.gms.common.api.GoogleApiClient (Play services are
// not on this device): keeps its services and whether it is connected.
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    private final List<Api> apis;
    private boolean connesso;

    private GoogleApiClient(List<Api> apis) {
        this.apis = apis;
    }

    public void connect() {
        connesso = true;
    }

    public void disconnect() {
        connesso = false;
    }

    public static final class Builder {
        private final List<Api> apis = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            // Builds even with no API added; Play services throws then.
            return new GoogleApiClient(new ArrayList<>(apis));
        }
    }
}
