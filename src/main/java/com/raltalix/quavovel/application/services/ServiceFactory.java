package com.raltalix.quavovel.application.services;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Lazily built Retrofit clients of the app's server, in the style of PushService.instance().
 */
public final class ServiceFactory {
    /**
     * Retrofit requires the base URL to end in '/'. Endpoint paths are resolved against it.
     */
    private static final String BASE_URL = "https://export.eventhub.example/";

    private static Retrofit retrofit = null;
    private static QuavovelService service = null;
    private static QuavovelApiService apiService = null;

    private ServiceFactory() {
    }

    /**
     * One instance serves both interfaces, so they share the Gson settings and the main-thread
     * callbacks.
     */
    private static Retrofit retrofit() {
        if (retrofit == null) {
            // Dates without zone, e.g. "2018-05-10T09:00:00". Only static fields are skipped, so
            // EvtUser's transient date strings are read from the replies too.
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .excludeFieldsWithModifiers(Modifier.STATIC)
                    .create();

            // enqueue callbacks run on the main thread, as Retrofit does on a device.
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable r) {
                            mainHandler.post(r);
                        }
                    })
                    .build();
        }
        return retrofit;
    }

    public static QuavovelService getService() {
        if (service == null)
            service = retrofit().create(QuavovelService.class);
        return service;
    }

    public static QuavovelApiService getApiService() {
        if (apiService == null)
            apiService = retrofit().create(QuavovelApiService.class);
        return apiService;
    }
}
