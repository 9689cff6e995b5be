/*
 * Holds one lazily built Retrofit client for the push and chat web API and declares its endpoints.
 * instance() builds the client on first use, with a Gson converter that parses dates as
 * yyyy-MM-dd'T'HH:mm:ss and a base URL from PushParams, then keeps returning that same object.
 * Every call sends the caller's session cookie as a Cookie header. Paired methods hit the same
 * endpoint and differ only in whether the user is given as a numeric IdUtente or as a device UDID.
 */
package com.garvezo.pushnotifications.services;

import com.garvezo.pushnotifications.dto.PushParams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.util.List;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class PushService {
    private static ApiInterface mInstance = null;

    public static ApiInterface instance() {
        // The host is read only here, on the first call, so a host set in PushParams afterwards
        // never reaches the cached client.
        if(mInstance == null) {
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .create();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(PushParams.instance().getApiHost())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();
            mInstance = retrofit.create(ApiInterface.class);
        }
        return mInstance;
    }

    public interface ApiInterface {
        @GET("GetTotalNumberOfUnreadMessagesForUser.ashx?V=2")
        Call<Object> getTotalNumberOfUnreadMessagesForUser(@Header("Cookie") String cookie, @Query("IdEvento") long idEvento, @Query("UDID") String udid, @Query("LAN") String lan, @Query("Canali") String canali);

        @GET("GetTotalNumberOfUnreadMessagesForUser.ashx?V=2")
        Call<Object> getTotalNumberOfUnreadMessagesForUser(@Header("Cookie") String cookie, @Query("IdEvento") long idEvento, @Query("IdUtente") long idUtente, @Query("LAN") String lan, @Query("Canali") String canali);

        @GET("SetMessageDeleted.ashx")
        Call<Object> setMessageDeletedUtente(@Header("Cookie") String cookie, @Query("ID_P") String id_p, @Query("IdEvento") long idEvento, @Query("IdUtente") long idUtente);

        @GET("SetMessageDeleted.ashx")
        Call<Object> setMessageDeletedUDID(@Header("Cookie") String cookie, @Query("ID_P") String id_p, @Query("IdEvento") long idEvento, @Query("UDID") String udid);

        @GET("SetMessageRead.ashx")
        Call<Void> setPushMessageAsRead(@Header("Cookie") String cookie, @Query("IdEvento") long idEvento, @Query("IdMessaggio") String messageId, @Query("IdUtente") long idUtente);

        @GET("SetMessageRead.ashx")
        Call<Void> setPushMessageAsRead(@Header("Cookie") String cookie, @Query("IdEvento") long idEvento, @Query("IdMessaggio") String messageId, @Query("UDID") String udid);

        /**
         * CHAT METHODS
         */
        @GET("GetNumberOfUnreadMessagesForUser.ashx")
        Call<Integer> getChatMessagesPendingCount(@Header("Cookie") String cookie, @Query("IdEvento") long idEvento, @Query("ID_RECIPIENT") long idRecipient, @Query("ID_SENDER") long idSender);

        @GET("GetRecentChats.ashx?V=3")
        Call<List<RecentChatItem>> getRecentChats(@Header("Cookie") String cookie, @Query("IdEvento") long idEvento, @Query("ID_USER") long idUserLoggato);

        /**
         * Unlike the other endpoints this one is a POST, yet the message id still travels as a
         * query parameter rather than in a body.
         */
        @POST("SetMessageAsRead.ashx")
        Call<Void> setChatMessageAsRead(@Header("Cookie") String cookie, @Query("IdMessaggio") String idMessage);

        @GET("SetChatStatus.ashx")
        Call<Integer> setChatStatus(@Header("Cookie") String cookie, @Query("IdEvento") long idEvento, @Query("IdUtente") long idUtente, @Query("ENABLE") boolean enable);
    }

    /**
     * Element of the getRecentChats response list; Gson fills nIdUser from the JSON field of the
     * same name.
     */
    public class RecentChatItem {
        @Expose public long nIdUser;
    }
}
