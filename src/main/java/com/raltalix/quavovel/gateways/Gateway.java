/*
 * Downloads typed record lists from the export service. A subclass supplies the export URL and
 * optionally a CacheControl; export fetches the bytes through IoUtils, taking the cached path and
 * updating the cache record when the control allows it, and XmlParseUtil turns the XML into
 * objects of the stored class. The application context is kept so cookies, strings and domain
 * services stay reachable beyond any activity passed in.
 */
package com.raltalix.quavovel.gateways;

import android.content.Context;

import com.raltalix.quavovel.ConfigConstants;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.XmlParseUtil;
import com.raltalix.quavovel.application.IQuavovelContext;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.CacheControl;
import com.raltalix.quavovel.domain.services.CacheControlService;
import com.raltalix.quavovel.synchro.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Gateway<T> {

    private Class<T> type;

    private Context applicationContext;

    Gateway(Context appContext, Class<T> type) {
        // Only the application context is stored, so the casts to IQuavovelContext in export rely
        // on the application object implementing it.
        this.applicationContext = appContext.getApplicationContext();
        this.type = type;
    }

    protected String getCookie() {
        return Utility.loadUserPreference(applicationContext, "AUTH_COOKIE");
    }

    public List<T> get(String... params) throws Exception {
        return export(params);
    }

    /**
     * This method declares its own T, which shadows the class's, so it can parse any class; that
     * class's simple name becomes the Tipo parameter.
     */
    public <T> List<T> export(Class<T> type, Map<String, String> extraParams, CacheControl cacheControl) throws Exception {

        String url = buildExportUrl(ConfigConstants.RELEASE_PARSER_ENGINE, type.getSimpleName(), extraParams);

        byte[] remoteFile;
        if(cacheControl != null && cacheControl.isUseCache()) {
            // The cache record is updated only after getFile returns; if the fetch throws,
            // aggiornaCache is not reached.
            remoteFile = IoUtils.getFile(url);
            ((IQuavovelContext) applicationContext).getDomainService(CacheControlService.class).aggiornaCache(cacheControl);
        }else{
            remoteFile = IoUtils.getFileNoCache(url);
        }
        InputStream is = new ByteArrayInputStream(remoteFile);
        return XmlParseUtil.parseList(type, is);
    }

    public List<T> export(String... params) throws Exception {

        // Checked before getCacheResult, so no domain service is queried while offline.
        if (!IoUtils.isNetworkConnected()) {
            throw new Exception(applicationContext.getString(R.string.download_error));
        }

        CacheControl cacheControl =  getCacheResult();
        byte[] remoteFile;
        if(cacheControl != null && cacheControl.isUseCache()) {
            remoteFile = IoUtils.getFile(getUrl());
            ((IQuavovelContext) applicationContext).getDomainService(CacheControlService.class).aggiornaCache(cacheControl);
        }else{
            remoteFile = IoUtils.getFileNoCache(getUrl());
        }

        InputStream is = new ByteArrayInputStream(remoteFile);
        return XmlParseUtil.parseList(type, is);
    }

    protected static String buildExportUrl(int releaseParserEngine, String tipo, Map<String, String> extraParams) {
        Map<String, String> params = new HashMap<>();
        params.put("TypeDevice", "Android");
        params.put("ReleaseParserEngine", String.valueOf(releaseParserEngine));
        params.put("IdEvento", String.valueOf(ApplicationData.ID_EVENTO()));
        params.put("Lingua", ApplicationData.LINGUA);
        params.put("Tipo", tipo);

        if (extraParams != null) {
            params.putAll(extraParams);
        }

        String strParams = "";
        Set<Map.Entry<String, String>> entries = params.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            String param = entry.getKey() + "=" + entry.getValue();
            strParams += param + "&";
        }
        // Drops the trailing ampersand; params is never empty because five base keys are always
        // set. Parameter order follows the HashMap and is unspecified, e.g.
        // "Tipo=Oggetto&IdEvento=7&...".
        strParams = strParams.substring(0, strParams.length() - 1);
        return "https://export.events.example/Export.ashx?" + strParams;
    }

    protected CacheControl getCacheResult() throws Exception {
        // The default null makes export take the uncached fetch.
        return null;
    }

    protected String getUrl() {
        // Subclasses relying on export(String...) override this; the empty default yields no
        // usable URL.
        return "";
    }

    protected Context getApplicationContext() {
        return applicationContext;
    }
}
