/*
 * Holds a wall post, three ids and an image URL, each field marked with Gson's Expose, and sends
 * it to the server through the API service's addPostWithImage call.
 */
package com.raltalix.quavovel.domain.models;

import com.google.gson.annotations.Expose;
import com.raltalix.quavovel.application.services.ServiceFactory;
import com.raltalix.quavovel.application.services.ServiceResponse;
import com.raltalix.quavovel.synchro.AsyncCallback;

import retrofit2.Call;
import retrofit2.Response;

public class WallPost {

    @Expose
    private long ID_W;

    @Expose
    private long ID_U;

    @Expose
    private long ID_E;

    @Expose
    private String URL;


    public long getID_W() {
        return ID_W;
    }

    public void setID_W(long ID_W) {
        this.ID_W = ID_W;
    }

    public long getID_U() {
        return ID_U;
    }

    public void setID_U(long ID_U) {
        this.ID_U = ID_U;
    }

    public long getID_E() {
        return ID_E;
    }

    public void setID_E(long ID_E) {
        this.ID_E = ID_E;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    /**
     * Blocks the calling thread, since Retrofit's execute runs the request synchronously, so it
     * must not run on the main thread. The callback gets true when the response body has no error,
     * otherwise false; any exception, including the one from reading error on a null body after an
     * unsuccessful response, goes to notifyError.
     */
    public void saveAsync(final AsyncCallback<Boolean> complete) {
        try {
            Call<ServiceResponse<WallPost>> call = ServiceFactory.getApiService().addPostWithImage(this);

            Response<ServiceResponse<WallPost>> response = call.execute();
            ServiceResponse<WallPost> sr = response.body();

            complete.notifyComplete(sr.error == null);
        }
        catch (Exception exc) {
            complete.notifyError(exc);
        }

    }
}
