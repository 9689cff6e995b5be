// Stand-in for the Facebook SDK's com.facebook.AccessToken: the token of the signed-in account,
// which lets the Graph stand-in read that account's profile.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {

    /**
     * The token is held in memory only, unlike the SDK, which caches it.
     */
    private static volatile AccessToken current;

    final JSONObject profilo;

    public AccessToken(JSONObject profilo) {
        this.profilo = profilo;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }
}
