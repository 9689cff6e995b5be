package com.raltalix.quavovel.domain.services;

import android.content.Context;

import com.raltalix.quavovel.application.DatabaseHelper;
import com.raltalix.quavovel.application.IQuavovelContext;
import com.raltalix.quavovel.application.TaskCompleteHandler;
import com.raltalix.quavovel.domain.models.CacheControl;
import com.raltalix.quavovel.gateways.ExportGateway;
import com.raltalix.quavovel.synchro.IoUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base for services that load one entity type T from the web export and cache it in the local
 * database. It registers itself for database create and upgrade events on construction.
 */
public abstract class DomainService<T> implements IDomainService, DatabaseHelper.EventHandler {
	private Context appContext;
	private Class<T> type;
	
	public DomainService(Class<T> type, Context appCtx) {
		// Stores only the application context so a passed Activity is not retained. That context
		// must implement IQuavovelContext, or the cast in getQuavovelContext fails.
		this.appContext = appCtx.getApplicationContext();
		this.type = type;
		getQuavovelContext().getDbHelper().registerHandler(this);
	}

	protected final Context getApplicationContext() {
		return this.appContext;
	}
	
	protected final IQuavovelContext getQuavovelContext() {
		return (IQuavovelContext) getApplicationContext();
	}
	
	/*
	 * Restituisce eventuali query params da passare allo scaricamento
	 * del dato dal web
	 */
	protected Map<String, Object> getQueryParams() throws Exception {
		return null;
	}
	
	/*
	 * Restituisce un oggetto CacheControl se il dato di cui si sta facendo
	 * il caricamento beneficia della cache
	 */
	protected CacheControl getCacheResultObject() throws Exception {
		return null;
	}
	
	/*
	 * Carica il dato in maniera sincrona 
	 */
	public final List<T> load() throws Exception {
		List<T> res;
		if (IoUtils.isNetworkConnected()) {
			DatabaseHelper dbHelper = getQuavovelContext().getDbHelper();
			CacheControl cacheControl = getCacheResultObject();
			
			// Downloads when the table doesn't exist yet, when the subclass gives no cache
			// control, or when the cache says not to use it. Otherwise it reads the database.
			if (!dbHelper.tableExists(this.type) || cacheControl == null || !cacheControl.isUseCache()) {
				res = downloadData();
				// An empty or null download leaves the table untouched and is returned as is. Only
				// a non-empty result replaces the table and refreshes the cache timestamp.
				if (res != null && !res.isEmpty()) {
					saveToDb(res, true);
					if (cacheControl != null)
						getQuavovelContext().getDomainService(CacheControlService.class).aggiornaCache(cacheControl);
					sort(res);
				}
			} else {
				res = loadFromDb(this.type);
			}
		} else {
			res = loadFromDb(this.type);
		}
		return res;
	}

	/*
	 * Scarica il dato istanziando il servizio di export dei dati dal web
	 */
	protected List<T> downloadData() throws Exception {
		String cookie = getQuavovelContext().getPrefHelper().authCookie();
		Map<String, String> headers = new HashMap<String, String>();
		headers.put ("Cookie", cookie);
		Map<String, Object> extraParams = getQueryParams();
		return ExportGateway.export(this.type, headers, extraParams);
	}

	/*
	 * Salva il dato su database
	 */
	protected void saveToDb(List<T> data, boolean emptyBeforeSave) throws Exception {
		DatabaseHelper dbHelper = getQuavovelContext().getDbHelper();
		// With emptyBeforeSave true, the table is fully replaced. With false, the rows are
		// appended.
		if (emptyBeforeSave)
			dbHelper.deleteAll(this.type);			
		dbHelper.addAll(this.type, data);
	}
	
	/*
	 * Carica il dato da database
	 */
	protected List<T> loadFromDb(Class<T> type) throws Exception {
		List<T> res = getQuavovelContext().getDbHelper().getAll(type);
		sort(res);
		return res;
	}
	
	/*
	 * Cerca il dato da database in base a certi parametri
	 */
	protected List<T> findInDb(Map<String, Object> findParams) throws Exception {
		DatabaseHelper dbHelper = getQuavovelContext().getDbHelper();
		List<T> res = dbHelper.find(type, findParams);
		sort(res);
		return res;
	}
	
	/*
	 * Consente l'ordinamento dei dati scaricati.
	 */
	protected void sort(List<T> data) {
	}
	
	/*
	 * Carica il dato in maniera asincrona lanciandolo in un thread autonomo
	 */
	public final void load(final TaskCompleteHandler<List<T>> handler) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<T> res = load();
					handler.notifySuccess(res);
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
	 * Cerca il dato in maniera sincrona.
	 * La ricerca viene fatta prima da database e, se non vengono restituiti dati
	 * e non si è offline, nuovamente da WebService
	 */
	public List<T> find(Map<String, Object> findParams) throws Exception {
		List<T> result = findInDb(findParams);
		if (result.isEmpty() && IoUtils.isNetworkConnected())
			result = findOnLine(findParams);
		return result;
	}
	
	private List<T> findOnLine(Map<String, Object> findParams) throws Exception {
		String cookie = getQuavovelContext().getPrefHelper().authCookie();
		Map<String, String> headers = new HashMap<String, String>();
		headers.put ("Cookie", cookie);
		List<T> list = ExportGateway.export(this.type, headers, findParams);
		if (!list.isEmpty())
			saveToDb(list, false);
		return list;
	}
	
	/**
	 * findParams is captured by the worker thread, so the caller must not change the map until the
	 * handler completes.
	 */
	public final void find(Map<String, Object> findParams, final TaskCompleteHandler<List<T>> handler) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<T> res = find(findParams);
					handler.notifySuccess(res);
				} catch (Exception e) {
					handler.notifyError(e);
				} finally {
					handler.notifyComplete();
				}
			}
		});
		t.start();
	}

	@Override
	public void onDbCreate() {
	}

	@Override
	public void onDbUpgrade(int oldVersion, int newVersion) {
	}
}
