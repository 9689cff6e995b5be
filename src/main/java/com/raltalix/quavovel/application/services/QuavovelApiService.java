/*
 * Retrofit interface for two server calls: adding a wall post with an image and sending a push
 * from the app.
 */
package com.raltalix.quavovel.application.services;

import com.raltalix.quavovel.domain.models.BeaconPushMessage;
import com.raltalix.quavovel.domain.models.BeaconPushMessageResponse;
import com.raltalix.quavovel.domain.models.WallPost;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface QuavovelApiService {
    /**
     * The leading slash makes Retrofit resolve each path from the host root of the base URL,
     * dropping any base path.
     */
    @POST("/api/Social/Post.ashx?m=addPostWithImage")
    Call<ServiceResponse<WallPost>> addPostWithImage(@Body WallPost post);

    /**
     * Event id, user id, language and SP go as query parameters, and the message goes as the
     * request body.
     */
    @POST("/Pushes/SendPushFromApp.ashx")
    Call<BeaconPushMessageResponse> sendPush(@Query("IdEvento") long idEvento, @Query("QUAVOVEL_LOGGED_USER_ID") long userId, @Query("LINGUA") String language, @Query("SP") int sp, @Body BeaconPushMessage message);
}
