package com.raltalix.quavovel.domain.models;

import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.application.services.ServiceFactory;
import com.raltalix.quavovel.application.services.ServiceResponse;
import com.raltalix.quavovel.ui.components.QuavovelQueryCallback;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A select on the server's tables (ExportJson.ashx): "select Fields from Table where Where".
 */
public class QuavovelQuery {
    /**
     * This object is itself the request body of executeQuery, so these three fields are what the
     * server receives.
     */
    private String Fields;
    private String Table;
    private String Where;

    public void setFields(String value) {
        Fields = value;
    }

    public void setTable(String value) {
        Table = value;
    }

    public void setWhere(String value) {
        Where = value;
    }

    /**
     * Runs the query for the current event with the user's cookie; the callback runs on the main
     * thread, onComplete only for a reply with status "ok".
     */
    public void executeInBackground(final QuavovelQueryCallback callback) {
        // The cookie is read at each call, so a later login applies to the next query.
        String cookie = Preferences.instance(ApplicationData.APPLICATION).authCookie();
        ServiceFactory.getService().executeQuery(cookie, ApplicationData.ID_EVENTO(), this)
                .enqueue(new Callback<ServiceResponse<QuavovelQueryResult>>() {
                    @Override
                    public void onResponse(Call<ServiceResponse<QuavovelQueryResult>> call, Response<ServiceResponse<QuavovelQueryResult>> response) {
                        ServiceResponse<QuavovelQueryResult> res = response.body();
                        // Retrofit gives a null body for a non-2xx reply, and then the error text
                        // is only the code, e.g. "HTTP 500". An "ok" reply without a result passes
                        // null to onComplete.
                        if (res != null && "ok".equalsIgnoreCase(res.status))
                            callback.onComplete(res.result);
                        else
                            callback.onError(new Exception(res != null ? res.error : "HTTP " + response.code()));
                    }

                    @Override
                    public void onFailure(Call<ServiceResponse<QuavovelQueryResult>> call, Throwable t) {
                        // A Throwable that is not an Exception is wrapped, since onError takes
                        // only Exception.
                        callback.onError(t instanceof Exception ? (Exception) t : new Exception(t));
                    }
                });
    }
}
