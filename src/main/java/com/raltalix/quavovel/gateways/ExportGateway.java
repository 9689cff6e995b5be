/*
 * Fetches one export and maps its XML to objects. The type's simple name selects the export, the
 * extra parameters go into the query string, and the whole body is read into memory before
 * parsing.
 */
package com.raltalix.quavovel.gateways;

import com.garvezo.pushnotifications.OkHttpUtils;
import com.raltalix.quavovel.ConfigConstants;
import com.raltalix.quavovel.XmlParseUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

/**
 * Static form of Gateway.export for the domain services: the export of the class's simple name,
 * read without cache with the given headers, parsed by XmlParseUtil.
 */
public final class ExportGateway {

    private ExportGateway() {
    }

    public static <T> List<T> export(Class<T> type, Map<String, String> headers, Map<String, Object> extraParams) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        // A null map adds no parameters; each value goes through String.valueOf, so a null value
        // becomes the text "null".
        if (extraParams != null) {
            for (Map.Entry<String, Object> e : extraParams.entrySet())
                params.put(e.getKey(), String.valueOf(e.getValue()));
        }
        String url = Gateway.buildExportUrl(ConfigConstants.RELEASE_PARSER_ENGINE, type.getSimpleName(), params);

        Response response = OkHttpUtils.httpGet(headers, url);
        // A missing or non-2xx reply ends in an IOException naming the URL; when there is a
        // response, it is closed first.
        if (response == null || !response.isSuccessful()) {
            if (response != null)
                response.close();
            throw new IOException("Export failed: " + url);
        }
        return XmlParseUtil.parseList(type, new ByteArrayInputStream(response.body().bytes()));
    }
}
