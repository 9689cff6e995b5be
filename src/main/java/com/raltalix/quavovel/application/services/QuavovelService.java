/*
 * Declares the remote event service's HTTP endpoints as a Retrofit interface, so each method
 * returns a Call that does nothing until executed or enqueued. Every method except login sends the
 * caller's session string as a raw Cookie header, so a cookie has to be obtained before the other
 * calls are useful. Most responses are wrapped in ServiceResponse, but sendStats, sendRates and
 * saveSessionToMyAgenda deserialize the body directly.
 */
package com.raltalix.quavovel.application.services;

import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;
import com.raltalix.quavovel.domain.models.QuavovelQuery;
import com.raltalix.quavovel.domain.models.QuavovelQueryResult;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.EvtUserAgenda;
import com.raltalix.quavovel.domain.models.EvtUserChat;
import com.raltalix.quavovel.domain.models.ScambioBiglietti;
import com.raltalix.quavovel.domain.models.Statistica;
import com.raltalix.quavovel.domain.models.Valutazione;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface QuavovelService {

    /**
     * The credentials travel as URL query parameters. Because the path starts with a slash,
     * Retrofit resolves it from the host root instead of appending it to the base URL's path.
     */
    @GET("/login.ashx?m=login")
    Call<ServiceResponse<String>> login(
            @Query("User") String user,
            @Query("Pass") String password
    );

    /**
     * With no leading slash, this path is resolved relative to the base URL, unlike the
     * slash-prefixed endpoints; V=5 is fixed for every call.
     */
    @GET("Auth.ashx?V=5")
    Call<ServiceResponse<EvtUser>> authenticateUser(
            @Header("Cookie") String cookie,
            @Query("IDEvento") long eventId,
            @Query("user") String user,
            @Query("password") String password,
            @Query("UDID") String udid
    );
    @GET("/api/EvtUtenti.ashx?m=get")
    Call<ServiceResponse<EvtUser>> getUser(
            @Header("Cookie") String cookie,
            @Query("ID_U") String user,
            @Query("ID_E") long eventId
    );
    @POST("/api/EvtUtenti.ashx?UPDATE=1&m=save")
    Call<ServiceResponse<EvtUser>> saveUser(
            @Header("Cookie") String cookie,
            @Body EvtUser user
    );
    /**
     * Takes an untyped map rather than EvtUser, so the request body holds whatever keys the caller
     * puts in it.
     */
    @POST("/api/EvtUtenti.ashx?UPDATE=1&m=saveExtraParameters")
    Call<ServiceResponse<EvtUser>> saveUserExtra(
            @Header("Cookie") String cookie,
            @Body LinkedTreeMap params
    );
    @POST("ExportJson.ashx")
    Call<ServiceResponse<QuavovelQueryResult>> executeQuery(
            @Header("Cookie") String cookie,
            @Query("IdEvento") long eventId,
            @Body QuavovelQuery query);


    @POST("Leads/Handle.ashx?m=Add")
    Call<ServiceResponse<MyContactSendResponse>> sendContact(
            @Header("Cookie") String cookie,
            @Body LinkedTreeMap params
    );
    @POST("Leads/Handle.ashx?m=Delete")
    Call<ServiceResponse<Boolean>> deleteContact(
            @Header("Cookie") String cookie,
            @Body LinkedTreeMap params
    );

    @POST("/api/setStatistiche.ashx")
    Call<Object> sendStats(
            @Header("Cookie") String cookie,
            @Body List<Statistica> params
    );
    @POST("/api/setRatings.ashx")
    Call<Object> sendRates(
            @Header("Cookie") String cookie,
            @Body List<Valutazione> params
    );
    @POST("/api/EvtUserMyAgenda.ashx?m=save")
    Call<EvtUserAgenda> saveSessionToMyAgenda(
            @Header("Cookie") String cookie,
            @Body EvtUserAgenda params
    );
    /**
     * Although this is a POST, both identifiers go as query parameters and there is no body.
     */
    @POST("/api/EvtUserMyAgenda.ashx?m=delete")
    Call<ServiceResponse<Object>> removeSessionFromMyAgenda(
            @Header("Cookie") String cookie,
            @Query("IdAgenda") long idAgenda,
            @Query("IdEvtUser") long idUser
    );

    /**
     * Payload of sendContact: Gson fills these fields from the JSON keys Scambio and UtenteLetto.
     */
    class MyContactSendResponse {
        @SerializedName("Scambio")
        public ScambioBiglietti contact;
        @SerializedName("UtenteLetto")
        public EvtUserChat evtUser;
    }
}
