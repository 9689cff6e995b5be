/*
 * Synchronous client for a JSON web API, plus helpers for auth and device headers and a response
 * body that reports download progress. get and post fetch the shared ApiRequest proxy from api(),
 * which lazily builds Retrofit with the lazily built shared Gson, attach five headers taken from
 * ApplicationData and Build, and run the call on the calling thread. The reply is an ApiResponse
 * envelope: a server error in it is thrown, otherwise its Data tree is converted to the caller's
 * TypeToken type with the same Gson. ProgressResponseBody wraps an OkHttp body so each read
 * reports cumulative bytes to a ProgressListener.
 */
package com.raltalix.quavovel.gateways;

import android.os.Build;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.raltalix.quavovel.domain.models.ApplicationData;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public class WebApiGateway
{
    /**
     * Date pattern for the shared Gson, which also serves as Retrofit's converter, so it applies
     * to request bodies, replies and error bodies alike; it carries whole seconds and no time
     * zone.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * These three are built on first use and then reused for the life of the process.
     */
    private static Gson gson = null;
    private static OkHttpClient httpClient = null;
    private static ApiRequest apiClient = null;

    private static OkHttpClient http()
    {
        if (httpClient == null)
            httpClient = new OkHttpClient();

        return httpClient;
    }

    /**
     * Prints progress to standard output and prints the length line only on the first update.
     * Multiplying before dividing keeps integer division from truncating to 0, e.g. 512 of 2048
     * bytes gives 51200/2048 = 25, printed as "25% done". A length of -1 means unknown, and then
     * no percentage is printed.
     */
    static ProgressListener progressListener = new ProgressListener()
    {
        boolean firstUpdate = true;

        @Override
        public void update(long bytesRead, long contentLength, boolean done) {
            if (done) {
                System.out.println("completed");
            } else {
                if (firstUpdate) {
                    firstUpdate = false;
                    if (contentLength == -1) {
                        System.out.println("content-length: unknown");
                    } else {
                        System.out.format("content-length: %d\n", contentLength);
                    }
                }

                System.out.println(bytesRead);

                if (contentLength != -1) {
                    System.out.format("%d%% done\n", (100 * bytesRead) / contentLength);
                }
            }
        }
    };

    /**
     * Builds the Retrofit proxy once. Its Gson converter is the same instance returned by gson(),
     * and each call's path is resolved relative to the fixed base URL.
     */
    private static ApiRequest api()
    {
        if (apiClient == null)
        {
            Retrofit retrofit = new Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create(gson()))
                    .baseUrl("https://webapi.sample-backend.example/api/")
                                    .build();

            apiClient = retrofit.create(ApiRequest.class);
        }

        return apiClient;
    }

    public static Gson gson()
    {
        if (gson == null)
        {
            GsonBuilder b = new GsonBuilder();
            b.setDateFormat(DATE_FORMAT);
            gson = b.create();
        }

        return gson;
    }

    /**
     * Both calls send the same five headers. The path argument is inserted into the relative URL;
     * GET adds the map as query parameters, and POST sends the object as a Gson-serialized JSON
     * body.
     */
    interface ApiRequest
    {
        @GET("{path}")
        Call<ApiResponse> get(@Header("X-APP") String appData,
                              @Header("X-IDEVTUSER") long idUser,
                              @Header("X-UUID") String deviceUUID,
                              @Header("X-DEVICE") String deviceInfo,
                              @Header("Authorization") String userAuth,
                              @Path(value = "path") String path,
                              @QueryMap Map<String, Object> queryParams );

        @POST("{path}")
        Call<ApiResponse> post(@Header("X-APP") String appData,
                               @Header("X-IDEVTUSER") long idUser,
                               @Header("X-UUID") String deviceUUID,
                               @Header("X-DEVICE") String deviceInfo,
                               @Header("Authorization") String userAuth,
                               @Path(value = "path") String path,
                               @Body Object body);
    }

    /**
     * Filled by Gson from the envelope's Exception object, so Code and Message must match the JSON
     * keys exactly because no naming policy is set. getErrorMessage returns the server text, which
     * the inherited getMessage does not return.
     */
    public class WebApiError extends Exception
    {
        private int Code;

        private String Message;

        public String getErrorMessage()
        {
            return Message;
        }
    }

    /**
     * Reply envelope: a non-null Exception marks a server error, and Data keeps the payload as a
     * raw JSON tree until the caller's type is known.
     */
    class ApiResponse
    {
        private WebApiError Exception;
        private JsonElement Data;

        /**
         * Hands the tree back unchanged when JsonElement itself is requested; otherwise it writes
         * the tree to a string and parses it into the target type, e.g. a List of models for a
         * TypeToken of that list.
         */
        private <T> T deserialize(Type type)
        {
            return JsonElement.class.equals(type) ? (T)Data : WebApiGateway.gson().fromJson(Data.toString(), type);
        }
    }

    /**
     * Runs synchronously on the calling thread. A server-reported error is rethrown as the
     * exception. Retrofit gives a null body for a non-2xx status, so the error body is read
     * instead.
     */
    public static <T> T get(String userAuth, String path, Map<String, Object> queryParams, TypeToken<T> resType) throws Exception
    {
        // Header values are read fresh on every call, so changes to the user, event or device id
        // show up on the next request.
        Call call = api().get(getAppData(), ApplicationData.ID_USER(), ApplicationData.DEVICE_ID(), getDeviceInfo(), userAuth, path, queryParams);
        Response<ApiResponse> response = call.execute();
        // Error replies are parsed into the same envelope so the server's error object can be
        // thrown below; an empty body on either branch leaves ar null.
        ApiResponse ar = response.isSuccessful() ? response.body() : gson().fromJson(response.errorBody().charStream(), ApiResponse.class);

        if (ar == null)
            throw new IOException("HTTP " + response.code());
        // A server error is thrown even when the HTTP status was 2xx.
        if (ar.Exception != null)
            throw ar.Exception;

        return ar.deserialize(resType.getType());
    }

    /**
     * Same flow as get, except that data is sent as the JSON body instead of query parameters.
     */
    public static <T> T post(String userAuth, String path, Object data, TypeToken<T> resType) throws Exception
    {
        Call call = api().post(getAppData(), ApplicationData.ID_USER(), ApplicationData.DEVICE_ID(), getDeviceInfo(), userAuth, path, data);
        Response<ApiResponse> response = call.execute();
        ApiResponse ar = response.isSuccessful() ? response.body() : gson().fromJson(response.errorBody().charStream(), ApiResponse.class);

        if (ar == null)
            throw new IOException("HTTP " + response.code());
        if (ar.Exception != null)
            throw ar.Exception;

        return ar.deserialize(resType.getType());
    }

    /**
     * Builds an HTTP Basic value from "user:password" encoded in Base64; NO_WRAP keeps line breaks
     * out of the header. getBytes uses the platform default charset. Example: "a" and "b" become
     * "a:b", giving "Basic YTpi".
     */
    public static String getBasicAuthKey(String userId, String password)
    {
        final String credentials = userId + ":" + password;
        return "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Value for the X-APP header: current event id and full app version.
     */
    public static String getAppData()
    {
        return ("Evento: " + ApplicationData.ID_EVENTO()) + " - Versione APP: " + ApplicationData.APP_FULL_VERSION;
    }

    public static String getDeviceInfo()
    {
        // Value for the X-DEVICE header: manufacturer, model, Android release and SDK level, all
        // upper-cased.
        return (Build.MANUFACTURER + "/" + Build.MODEL + "/Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")").toUpperCase();
    }

    interface ProgressListener {
        void update(long bytesRead, long contentLength, boolean done);
    }

    /**
     * Passes content type and length through to the wrapped body and routes reading through a
     * counting source.
     */
    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody responseBody;
        private final ProgressListener progressListener;
        private BufferedSource bufferedSource;

        ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        @Override public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override public long contentLength() {
            return responseBody.contentLength();
        }

        @Override public BufferedSource source() {
            if (bufferedSource == null) {
                // The wrapped source is cached because the running total lives in the forwarder;
                // wrapping again would restart the count at zero.
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // Sends done=true only on the final -1 read; the length passed on may itself
                    // be -1 when the server gave none.
                    progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }
}
