/*
 * Application class that sets up process-wide state at start and owns the shared database and
 * preferences helpers. onCreate runs its steps in order: device id and global ApplicationData
 * first, then the event restored from preferences, a crash handler that logs and reports errors,
 * the domain service factory and the image loader. The database and preferences helpers are
 * created lazily under their own locks and shared by all callers. Logout clears the privacy flag,
 * stops the background watcher and drops the tables; an event change does the same and also closes
 * the database, so the next access opens a new one.
 */
package com.raltalix.quavovel;

import android.app.Application;
import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.raltalix.quavovel.application.DatabaseHelper;
import com.raltalix.quavovel.application.IQuavovelContext;
import com.raltalix.quavovel.application.services.BackgroundService;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.Evento;
import com.raltalix.quavovel.domain.services.DomainServiceFactory;
import com.raltalix.quavovel.domain.services.IDomainService;
import com.raltalix.quavovel.gateways.WebApiGateway;
import com.raltalix.quavovel.repositories.EventoRepository;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("unused")
public class Quavovel extends Application implements IQuavovelContext {
    private final Object dbHelperLocker = new Object();
    private final Object prefHelperLocker = new Object();
    private DatabaseHelper databaseHelper;
    private Preferences preferencesHelper;
    private BackgroundService.Watcher backgroundWatcher;
    private DomainServiceFactory domainServiceFactory;

    @Override
    public void onCreate() {
        super.onCreate();
       // Runs first because later steps and static helpers such as FontSettings reach the app
       // through ApplicationData.APPLICATION.
       initAppGeneral();
       initEventParams();
       initUncaughtExceptionHandler();
       initDomainServiceFactory();
       initNostraImageLoader();
    }

    private void initAppGeneral() {
        Utility.buildDeviceId(this);
        ApplicationData.APPLICATION = this;
        ApplicationData.FILES_DIR = getFilesDir().toString();
        // Upper-cased language code of the device locale, so it becomes IT.
        ApplicationData.LINGUA = Locale.getDefault().getLanguage().toUpperCase();
        ApplicationData.APP_FULL_VERSION = Utility.getAppFullVersion(this);
    }

    private void initUncaughtExceptionHandler() {
        // Captured before replacement so the crash can still be handed on to the previous handler
        // at the end.
        final Thread.UncaughtExceptionHandler precedente = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                String message;
                StringBuilder builderStackTrace = new StringBuilder();
                // When a cause exists, the report uses the cause's type, message and frames
                // instead of the outer throwable's; only one level is unwrapped.
                if  (throwable.getCause() == null) {
                    message = throwable.getClass().getName() + ": " + throwable.getMessage() + "\r\n";

                    for  (StackTraceElement ste : throwable.getStackTrace()) {
                        builderStackTrace.append("\tin " + ste.getClassName() + "." + ste.getMethodName() + ", riga " + ste.getLineNumber() + "\r\n");
                    }
                } else {
                    message = throwable.getCause().getClass().getName() + ": " + throwable.getCause().getMessage() + "\r\n";

                    for  (StackTraceElement ste : throwable.getCause().getStackTrace()) {
                        builderStackTrace.append("\tin " + ste.getClassName() + "." + ste.getMethodName() + ", riga " + ste.getLineNumber() + "\r\n");
                    }
                }
                // Written to the local log file first, so the crash is kept even if the upload
                // below fails.
                QuavovelLogUtils.trace(getApplicationContext(), message);
                QuavovelLogUtils.trace(getApplicationContext(), builderStackTrace.toString());

                final LinkedTreeMap<String, Object> data = new LinkedTreeMap<String, Object>();
                data.put("Message", message);
                data.put("StackTrace", builderStackTrace.toString());
                data.put("Timestamp", new Date());

                // The upload runs on its own thread because the crashing thread may be the main
                // thread, where Android forbids network calls. It is skipped when no event is
                // loaded, since the auth key comes from the event's app and client keys, and its
                // errors are only printed.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Evento evt = ApplicationData.evento();
                            if(evt != null) {
                                String authKey = WebApiGateway.getBasicAuthKey(evt.getQuavovelAppKey(), evt.getQuavovelClientKey());
                                WebApiGateway.post(authKey, "Logging/logException", data, new TypeToken<JsonElement>() {});
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                t.start();
                // wait for the report to be sent before the process dies
                while (t.isAlive()) {

                }
                // then the handler in place before the app's ends the process (not one set by an
                // earlier onCreate, which would report again)
                if (precedente != null && precedente.getClass() != getClass())
                    precedente.uncaughtException(thread, throwable);
            }
        });
    }

    private void initDomainServiceFactory() {
        domainServiceFactory = new DomainServiceFactory(this);
    }

    private void initNostraImageLoader() {
        // ImageLoader is a process-wide singleton, so it is configured only if it has not been
        // inited yet.
        if (!ImageLoader.getInstance().isInited()) {
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                    .defaultDisplayImageOptions(defaultOptions)
                    .imageDownloader(new MyImageDownloader(this))
                    .build();

            ImageLoader.getInstance().init(config);
        }
    }

    private void initEventParams() {
        // Quavovel launch parameters
        ApplicationData.ID_CLIENTE(getIdCliente());
        // An id above 0 means an event was stored earlier; that event is restored from the
        // repository and the push provider is set up for it.
        long idEvent = getPrefHelper().eventId();
        if (idEvent > 0) {
            ApplicationData.ID_EVENTO(idEvent);
            EventoRepository evtRep = EventoRepository.instance();
            Evento displayedEvent = evtRep.getFirstOrDefault();
            ApplicationData.setEvento(displayedEvent);
            Utility.initPushProvider(this);
        } else {
            // Otherwise the id from getEventId, which here reads the same stored value, is passed
            // on together with this context.
            ApplicationData.ID_EVENTO(this, getEventId());
        }
    }

    @Override
    public void customizeEventParameters() {

    }

    /**
     * Protected, so a subclass can supply a fixed event or customer id instead of the stored one.
     */
    protected long getEventId() {
        return getPrefHelper().eventId();
    }

    protected long getIdCliente() {
        return getPrefHelper().customerId();
    }

    @Override
    public <T> T getDomainService(Class<T> serviceInterface) {
        return domainServiceFactory.getDomainService(serviceInterface);
    }

    @Override
    public Collection<IDomainService> getDomainServiceList() {
        return domainServiceFactory.getDomainServiceList();
    }

    @Override
    public DatabaseHelper getDbHelper() {
        // The lock makes concurrent first calls share one helper; onChangeEventAction nulls the
        // field under the same lock, so the next call opens a new one.
        synchronized (dbHelperLocker) {
            if (databaseHelper == null)
                databaseHelper = new DatabaseHelper(this);
            return databaseHelper;
        }
    }

    @Override
    public Preferences getPrefHelper() {
        synchronized (prefHelperLocker) {
            if (preferencesHelper == null)
                preferencesHelper = new Preferences(this);
            return preferencesHelper;
        }
    }

    @Override
    public void startBackgroundWatcher() {
        // Cleared first, so with the service disabled the field stays null and
        // stopBackgroundWatcher does nothing.
        backgroundWatcher = null;
        if (ConfigConstants.ENABLE_BACKGROUND_SERVICE) {
            backgroundWatcher = new BackgroundService.Watcher();
            backgroundWatcher.startWatch(this);
        }
    }

    @Override
    public void stopBackgroundWatcher() {
        if (backgroundWatcher != null) {
            backgroundWatcher.stopWatch(this);
        }
    }

    @Override
    public void onLogoutAction() {
        // Tables are dropped only when the helper was already built; a database never opened in
        // this run is left alone.
        Preferences.instance(this).privacyAgreed(false);
        stopBackgroundWatcher();
        synchronized (dbHelperLocker) {
            if (databaseHelper != null)
                databaseHelper.dropAllTables();
        }
    }

    @Override
    public void onChangeEventAction() {
        // Reuses the logout steps, then closes the helper and nulls it so that getDbHelper builds
        // a new one.
        onLogoutAction();
        synchronized (dbHelperLocker) {
            if (databaseHelper != null) {
                databaseHelper.close();
                databaseHelper = null;
            }
        }
    }

    private class MyImageDownloader extends BaseImageDownloader {

        MyImageDownloader(Context context) {
            super(context);
        }

        @Override
        protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
            HttpURLConnection connection = super.createConnection(url, extra);
            // The cookie is read from preferences on every connection, so image requests carry the
            // session of whoever is logged in at that moment.
            connection.addRequestProperty("Cookie", getPrefHelper().authCookie());
            return connection;
        }
    }
}
