// Stand-in for the AWS SDK's com.amazonaws.auth.CognitoCachingCredentialsProvider (Cognito, an AWS
// server, is not reachable here): keeps the identity pool and region it was made for.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {

    private final String identityPoolId;
    private final Regions region;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.identityPoolId = identityPoolId;
        this.region = region;
    }
}
