/*
 * Records check-in and check-out movements for a session and event user, sending them to the web
 * API when the device is online and keeping a local copy in the database either way. Offline,
 * setMovement stores a PendingCheckIn and updates the local CarriedOutCheckIn itself.
 * executeInBackground later posts each queued PendingCheckIn and removes it once the server
 * accepts it or reports it as already registered. getLastMovement reads the latest movement from
 * the server and upserts it locally, or reads the local record when offline. Every public call
 * runs on a new thread and reports to its handler from that thread.
 */
package com.raltalix.quavovel.domain.services;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.raltalix.quavovel.application.DatabaseHelper;
import com.raltalix.quavovel.application.TaskCompleteHandler;
import com.raltalix.quavovel.application.services.BackgroundService;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.CarriedOutCheckIn;
import com.raltalix.quavovel.domain.models.Evento;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.PendingCheckIn;
import com.raltalix.quavovel.domain.models.SessioneCheckin;
import com.raltalix.quavovel.gateways.WebApiGateway;
import com.raltalix.quavovel.synchro.IoUtils;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CheckInService extends DomainService<CarriedOutCheckIn> implements BackgroundService.IBackgroundServiceTask {
    
	public CheckInService(Context appCtx) {
		super(CarriedOutCheckIn.class, appCtx);
	}
	
	@Override
	protected Map<String, Object> getQueryParams() {
		Map<String, Object> extraParams = new HashMap<String, Object>();
		// Passes the current user id to the inherited download as IdEvtUser, so the export request
		// is filtered by that user.
		extraParams.put("IdEvtUser", ApplicationData.ID_USER());
		return extraParams;
	}
	
	public void setMovement(final long idSession, final long idEvtUser, final String qrCode, final CarriedOutCheckIn.Source movementSource, final boolean isCheckIn, final TaskCompleteHandler<JsonElement> handler) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// The pending record captures the arguments plus the current time; online it is
				// the request body, offline it is what gets queued for executeInBackground.
				PendingCheckIn data = new PendingCheckIn();
				data.setbCheckIn(isCheckIn);
				data.setMovementType(movementSource.getValue());
				data.setQrCode(qrCode);
				data.setIdSessione(idSession);
				data.setIdEvtUser(idEvtUser);
				data.setData(new Date());
				
				try {
					DatabaseHelper dbHelper = getQuavovelContext().getDbHelper();
					Map<String, Object> findParams = new HashMap<String, Object>();
					
					JsonElement res = null;
					if (IoUtils.isNetworkConnected(getApplicationContext())) {
						Evento evt = ApplicationData.evento();
						String authKey = WebApiGateway.getBasicAuthKey(evt.getQuavovelAppKey(), evt.getQuavovelClientKey());
						res = WebApiGateway.post(authKey, "CheckIn/setMovement", data, new TypeToken<JsonElement>(){});
						CarriedOutCheckIn mov = WebApiGateway.gson().fromJson(res.getAsJsonObject().get("Movement"), CarriedOutCheckIn.class);
						
						findParams.put("IdSessione", mov.getIdSessione());
						findParams.put("IdEvtUser", mov.getIdEvtUser());
						
						// Deletes every local record for that session and user before adding the
						// server's copy, so this path leaves exactly one local movement for the
						// pair.
						List<CarriedOutCheckIn> carriedOutCheckInList = dbHelper.find(CarriedOutCheckIn.class, findParams);
						if (!carriedOutCheckInList.isEmpty())
							dbHelper.deleteAllItems(CarriedOutCheckIn.class, carriedOutCheckInList);
						dbHelper.add(mov);
						
					} else {
						// Queued for executeInBackground, which posts it when a connection is
						// available.
						dbHelper.add(data);
						
						JsonObject jo = new JsonObject();
						long idUser = 0;
						// A beacon movement belongs to the logged-in user, so the full user is
						// attached to the result. Otherwise the user id is the last
						// underscore-separated segment of the QR code, e.g. "A_B_42" gives 42; a
						// null code or a non-numeric last segment throws and ends in notifyError.
						if (movementSource == CarriedOutCheckIn.Source.BEACON) {
							EvtUser evtUser = ApplicationData.USER_FULL();
							jo.add("EvtUser", WebApiGateway.gson().toJsonTree(evtUser));
							idUser = evtUser.getId();
						} else {
							String[] qrCodeComp = qrCode.split("_");
							idUser = Long.parseLong(qrCodeComp[qrCodeComp.length - 1]);
						}

						SessioneCheckin sessioneCheckin = ApplicationData.findSessioneCheckin(idSession);
						jo.add("Sessione", WebApiGateway.gson().toJsonTree(sessioneCheckin));
						// Local lookup keys are IdSessione and IdEvtUser, the same ones the online
						// path uses before deleting.
						findParams.put("IdSessione", sessioneCheckin.getId());
						findParams.put("IdEvtUser", idUser);
						
						CarriedOutCheckIn carriedOutCheckIn = dbHelper.findFirst(CarriedOutCheckIn.class, findParams);
						// With no local record yet, the movement starts a new one that fills only
						// the in side or only the out side.
						if (carriedOutCheckIn == null) {
							carriedOutCheckIn = new CarriedOutCheckIn();
							carriedOutCheckIn.setIdSessione(idSession);
							carriedOutCheckIn.setIdEvtUser(idUser);
							if (isCheckIn) {
								carriedOutCheckIn.setDataIn(data.getData());
								carriedOutCheckIn.setIdTipoSessioneIn(movementSource.getValue());
							} else {
								carriedOutCheckIn.setDataOut(data.getData());
								carriedOutCheckIn.setIdTipoSessioneOut(movementSource.getValue());
							}
							dbHelper.add(carriedOutCheckIn);
						} else {
							// A new check-in overwrites DataOut with the date parsed from this
							// fixed literal, so an earlier check-out time does not remain on the
							// record; a check-out keeps the existing DataIn.
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
							Date dataCmp = dateFormat.parse("0001-01-01T00:00:00");
							
							if (isCheckIn) {
								carriedOutCheckIn.setDataIn(data.getData());
								carriedOutCheckIn.setDataOut(dataCmp);
								carriedOutCheckIn.setIdTipoSessioneIn(movementSource.getValue());
							} else {
								carriedOutCheckIn.setDataOut(data.getData());
								carriedOutCheckIn.setIdTipoSessioneOut(movementSource.getValue());
							}
							dbHelper.update(carriedOutCheckIn);
						}
						
						// Uses the same Movement member that the online path reads from the server
						// response, so callers can read the result the same way in both cases.
						jo.add("Movement", WebApiGateway.gson().toJsonTree(carriedOutCheckIn));
						res = jo;
					}
					
					// notifyComplete runs after either notifySuccess or notifyError, on this
					// worker thread.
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
	
	public void getLastMovement(final long idSession, final long idEvtUser, final TaskCompleteHandler<CarriedOutCheckIn> handler) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					DatabaseHelper dbHelper = getQuavovelContext().getDbHelper();
					
					CarriedOutCheckIn res = null;
					Map<String, Object> findParams = new HashMap<String, Object>();

					if (IoUtils.isNetworkConnected(getApplicationContext())) {
						Evento evt = ApplicationData.evento();
						String authKey = WebApiGateway.getBasicAuthKey(evt.getQuavovelAppKey(), evt.getQuavovelClientKey());
						// The web call is keyed by IdSession, while the local lookups use
						// IdSessione.
						findParams.put("IdSession", idSession);
						findParams.put("IdEvtUser", idEvtUser);
						
						res = WebApiGateway.get(authKey, "CheckIn/getLastMovement", findParams, new TypeToken<CarriedOutCheckIn>(){});
						
						// A record already stored under the returned Id is updated; otherwise the
						// record is added.
						if (res != null) {
							findParams.clear();
							findParams.put("Id", res.getId());
							CarriedOutCheckIn result = dbHelper.findFirst(CarriedOutCheckIn.class, findParams);
							if (result == null) {
								dbHelper.add(res);
							} else {
								dbHelper.update(res);
							}
						}
					} else {
						findParams.clear();
						findParams.put("IdSessione", idSession);
						findParams.put("IdEvtUser", idEvtUser);
						// Offline the result is the first matching local row, or null if there is
						// none, and null is still passed to notifySuccess.
						res = dbHelper.findFirst(CarriedOutCheckIn.class, findParams);
					}
					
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
	 * Implementazione di IBackgroundServiceTask
	 */
	@Override
	public Thread executeInBackground() {
		Thread execThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Offline it does nothing, and the queue is kept for a later run.
				if (IoUtils.isNetworkConnected(getApplicationContext())) {
					try {
						Evento evt = ApplicationData.evento();
						String authKey = WebApiGateway.getBasicAuthKey(evt.getQuavovelAppKey(), evt.getQuavovelClientKey());
						DatabaseHelper dbHelper = getQuavovelContext().getDbHelper();
						List<PendingCheckIn> pendingCheckInList = dbHelper.getAll(PendingCheckIn.class);
						// Sorting by ascending Id replays queued movements in Id order; comparing
						// with < and > yields -1, 0 or 1 without narrowing a long difference to
						// int.
						Collections.sort(pendingCheckInList, new Comparator<PendingCheckIn>() {
							@Override
							public int compare(PendingCheckIn item1,PendingCheckIn item2) {
								return (item1.getId() > item2.getId()) ? 1 : (item1.getId() < item2.getId()) ? -1 : 0;
							}
						});
						
						for (PendingCheckIn item : pendingCheckInList) {
							// Each item has its own try, so one failure does not stop the rest. A
							// failed item stays queued unless the server says it is already
							// registered, in which case it is dropped so it is not resent on every
							// run.
							try {
								WebApiGateway.post(authKey, "CheckIn/setMovement", item, new TypeToken<JsonElement>(){});
								dbHelper.delete(item);
							} catch (Exception e) {
								if (e instanceof WebApiGateway.WebApiError) {
									String message = ((WebApiGateway.WebApiError) e).getErrorMessage();
									if ("movement already registered".equalsIgnoreCase(message)) {
										dbHelper.delete(item);
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		execThread.start();
		// The thread is already started when returned, so the caller can join or inspect it but
		// must not start it again.
		return execThread;
	}
}
