// Stand-in for the Facebook SDK's com.facebook.login.LoginResult: the token of a successful login.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    /**
     * This stub has no getAccessToken, unlike the SDK.
     */
    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }
}
