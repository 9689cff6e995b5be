/*
 * Fetches and updates EvtUser records. get stores the requested user id so getUrl, which takes no
 * arguments, can put it into the export URL. login authenticates through the Retrofit service with
 * the stored auth cookie. saveExtraDati sends only the edited extra fields and, when the server
 * answers with a null-reference error, saves them one at a time through full-user saves.
 */
package com.raltalix.quavovel.gateways;

import android.content.Context;

import com.google.gson.internal.LinkedTreeMap;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.services.QuavovelService;
import com.raltalix.quavovel.application.services.ServiceFactory;
import com.raltalix.quavovel.application.services.ServiceResponse;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.CacheControl;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.EvtUserExtra;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class EvtUserGateway extends Gateway<EvtUser> {

    private String idUser;

    private EvtUserGateway(Context ctx) {
        super(ctx, EvtUser.class);
    }

    @Override
    public List<EvtUser> get(String... params) throws Exception {
        // params[0] is required; calling get with no arguments throws
        // ArrayIndexOutOfBoundsException before any request is made.
        idUser = params[0];
        return super.get(params);
    }

    @Override
    protected CacheControl getCacheResult() throws Exception {
        return super.getCacheResult();
    }

    public EvtUser login(String usr, String pwd, String udid) throws Exception {
        QuavovelService svc = ServiceFactory.getService();

        // execute() is synchronous, so login blocks the calling thread until the response arrives.
        Call<ServiceResponse<EvtUser>> call = svc.authenticateUser(getCookie(), ApplicationData.ID_EVENTO(), usr, pwd, udid);
        retrofit2.Response<ServiceResponse<EvtUser>> response = call.execute();
        ServiceResponse<EvtUser> svcResponse = response.body();
        // A missing body, as Retrofit gives for a non-2xx status, becomes an exception naming the
        // HTTP code; an error text becomes an exception with that text; otherwise result is
        // returned, possibly null.
        if (svcResponse == null)
            throw new Exception("HTTP " + response.code());
        if (svcResponse.error != null) {
            throw new Exception(svcResponse.error);
        }
        return svcResponse.result;
    }

    /**
     * Salva solo gli extra dati dell'utente inviando al ws Json una mappa di campi
     * invece dell'oggetto EvtUser.
     */
    public boolean saveExtraDati(EvtUser evtUser, List<EvtUserExtra> editedCustomFields) throws Exception {
        LinkedTreeMap<String, Object> fields = new LinkedTreeMap<>();
        fields.put("IdEvento", ApplicationData.ID_EVENTO());
        fields.put("User", evtUser.getUser());
        fields.put("Pass", evtUser.getPass());
        fields.put("Id", evtUser.getId());
        fields.put("ExtraDati", editedCustomFields);

        String cookie = Utility.loadUserPreference(getApplicationContext(), "AUTH_COOKIE");

        Call<ServiceResponse<EvtUser>> call = ServiceFactory.getService().saveUserExtra(cookie, fields);
        Response<ServiceResponse<EvtUser>> resp = call.execute();
        ServiceResponse<EvtUser> res = resp.body();

        // On the server's null-reference message each edited field is saved alone: the user's
        // extra list is cleared, refilled with that single field and the whole EvtUser saved. This
        // changes evtUser's extra data in place, and only the last response decides the return
        // value.
        if(res != null && res.error!=null && res.error.toLowerCase().contains("object reference not set to an instance of an object")){
            // una chiamata singola per ogni campo editato.
            for(EvtUserExtra field : editedCustomFields){
                // bug del server (NULL POINTER) con gli ExtraDati singoli
                evtUser.extraDati().clear();
                evtUser.extraDati().add(field);
                res = ServiceFactory.getService().saveUser(cookie, evtUser).execute().body();
            }
        }
        // True only when a response arrived whose status is "ok" in any letter case.
        return res != null && "ok".equalsIgnoreCase(res.status);
    }


    @Override
    protected String getUrl() {
        Map<String, String> extraParams = new HashMap<>();
        extraParams.put("Gruppo", ApplicationData.GROUPS());
        extraParams.put("Id", idUser);
        return buildExportUrl(3, "EvtUser", extraParams);
    }

    public static EvtUserGateway instance(Context ctx) {
        return new EvtUserGateway(ctx);
    }

}
