/*
 * Checks whether a newer client build is published and opens its installation page.
 * checkForUpdates runs on its own thread and passes the first exported EventoVersioneApp, or null,
 * to the handler. openDownloadPage builds the page URL from the current event and the installed
 * version name, then starts a viewing activity.
 */
package com.raltalix.quavovel.domain.services;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.raltalix.quavovel.application.TaskCompleteHandler;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.EventoVersioneApp;
import com.raltalix.quavovel.gateways.ExportGateway;
import com.raltalix.quavovel.synchro.IoUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventoVersioneAppService extends DomainService<EventoVersioneApp> {
	public EventoVersioneAppService(Context appCtx) {
		super(EventoVersioneApp.class, appCtx);
	}

	/*
	 * Verifica se esistono aggiornamenti per il client
	 */
	public void checkForUpdates(final TaskCompleteHandler<EventoVersioneApp> handler) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Runs before the request; anything it throws goes to notifyError, as do
					// export failures.
					IoUtils.checkInternetConnection(getApplicationContext());
					String cookie = getQuavovelContext().getPrefHelper().authCookie();
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("Cookie", cookie);
					List<EventoVersioneApp> list = ExportGateway.export(EventoVersioneApp.class, headers, null);
					
					if (list != null && !list.isEmpty()) {
						handler.notifySuccess(list.get(0));
					} else {
						handler.notifySuccess(null);
					}
				} catch (Exception e) {
					handler.notifyError(e);
				} finally {
					handler.notifyComplete();
				}
			}
		});
		t.start();
	}
	
	/*
	 * Apre la pagina per il download degli aggiornamenti
	 */
	public void openDownloadPage() {
		try {
			PackageManager manager = getApplicationContext().getPackageManager();
			PackageInfo info = manager.getPackageInfo(getApplicationContext().getPackageName(), 0);
			String url = ApplicationData.evento().getUrlInstallationPage();
			// An existing query string gets the parameters appended with &, e.g. "p?x=1" becomes
			// "p?x=1&QUAVOVEL_UPDATE=2.0&QUAVOVEL_OS=ANDROID". Otherwise the event id is added
			// first as the i parameter.
			if (url.contains("?")) {
				url = url + "&QUAVOVEL_UPDATE=" + info.versionName + "&QUAVOVEL_OS=ANDROID";
			} else {
				url = url + "?i=" + ApplicationData.ID_EVENTO() + "&QUAVOVEL_UPDATE=" + info.versionName + "&QUAVOVEL_OS=ANDROID";
			}
			
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// Required because the activity is started from the application context rather than
			// from an Activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(i);
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	/**
	 * Each call constructs a new service outside the factory's cache, and each construction
	 * registers another handler with the database helper.
	 */
	public static EventoVersioneAppService instance(Context appCtx){
		return new EventoVersioneAppService(appCtx);
	}
}
