/*
 * Downloads an event's data from an XML export service, parses it with SAX into model objects or
 * field maps, and stores the results in the static ApplicationData and ConfigConstants holders.
 * Each loader builds an export URL from the event id, language and user groups. It asks
 * CacheControlService whether its section may be served from the local copy, reads through
 * readObjectData or readMapData, and then calls aggiornaCache. downloadAll drives a full refresh:
 * an optional re-login, then parameters and event when requested, then objects on the calling
 * thread, then eight loaders on parallel threads. Objects must be loaded before groups, functions
 * and agendas, and agendas before the personal agenda view, because later loaders look up earlier
 * results in ApplicationData.
 */
package com.raltalix.quavovel.synchro;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import com.raltalix.quavovel.ConfigConstants;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.IQuavovelContext;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.Appuntamento;
import com.raltalix.quavovel.domain.models.Beacon;
import com.raltalix.quavovel.domain.models.CacheControl;
import com.raltalix.quavovel.domain.models.Evento;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.FsEntry;
import com.raltalix.quavovel.domain.models.Funzione;
import com.raltalix.quavovel.domain.models.MyAgendaView;
import com.raltalix.quavovel.domain.models.ParametroEvento;
import com.raltalix.quavovel.domain.models.SessioneCheckin;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.domain.services.CacheControlService;
import com.raltalix.quavovel.domain.services.EvtUserProfileService;
import com.raltalix.quavovel.domain.services.EvtUserService;
import com.raltalix.quavovel.domain.services.ParametriEvtUserService;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ContentDownloader {

	/**
	 * Server-side last-update time per section, as read by readCache from the CacheControl export.
	 * Null means not yet read; downloadAll sets it back to null before and after a refresh, so the
	 * next check goes to the server again.
	 */
	public static Map<CacheControl.Sezione, Date> cache = null;

	/**
	 * No instances; every member is static.
	 */
	private ContentDownloader() {

	}

	/**
	 * Every event-scoped loader calls this to build its URL, so an unset or non-positive event id
	 * makes each of them throw before any download starts.
	 */
	private static long getIdEvento() {
		long id = ApplicationData.ID_EVENTO();
		if (id <= 0) {
			throw new IllegalStateException("Id evento non valido: " + id);
		}
		return id;
	}

	/**
	 * Returns the timestamp for each section named in the CacheControl export, from the stored
	 * copy when locale is true and from the server otherwise. Rows whose Sezione matches no enum
	 * constant are printed and skipped, so the map may hold fewer sections than the export.
	 */
	public static Map<CacheControl.Sezione, Date> readCache(boolean locale) throws Exception {

		// The server's timestamps are memoised in the static field until downloadAll clears them;
		// the local copy, kept from the last download, is read each time.
		if (cache != null && !locale) {
			return cache;
		}

		String url = "https://export.eventhub.example/Export.ashx?TypeDevice=Android&ReleaseParserEngine=3";
		url += "&IdEvento=" + getIdEvento();
		url += "&Tipo=CacheControl";
		url += "&Lingua=IT";

		// Without a network the server can't be asked, so the stored copy is read instead; this
		// also keeps the result out of the memo below.
		if (IoUtils.isNetworkConnected() == false)
			locale = true;

		List<Map<String, Object>> lista = readMapData(url, locale);

		Map<CacheControl.Sezione, Date> map = new HashMap<CacheControl.Sezione, Date>();

		if (lista != null) {
			for (Map<String, Object> obj : lista) {
				String sezione = (String) obj.get("Sezione");
				Date ultAgg = (Date) obj.get("UltimoAggiornamento");

				try {
					// valueOf is case-sensitive and throws for an unknown or null name, and the
					// catch turns that into a skipped row.
					CacheControl.Sezione sez = CacheControl.Sezione.valueOf(CacheControl.Sezione.class, sezione);
					map.put(sez, ultAgg);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		// Only a server answer is memoised; a memoised local map would hide fresher server data
		// until the next downloadAll.
		if (!locale)
			cache = map;
		return map;
	}

	/**
	 * Casts the application context, so the application class must implement IQuavovelContext, or
	 * every loader that asks for a domain service throws ClassCastException.
	 */
	public static IQuavovelContext getDigiContext(Context myContext) {
		return (IQuavovelContext) myContext.getApplicationContext();
	}

	/**
	 * Scarica e cattura i dati remoti.
	 * 
	 * @param myContext
	 *            il contesto dell'applicazione
	 * @param force
	 *            non usato
	 * @param fromInitial
	 *            se true rilegge anche parametri ed evento
	 */
	public static void downloadAll(final Context myContext, boolean force, boolean fromInitial) {

		final IQuavovelContext digiContext = (IQuavovelContext) myContext.getApplicationContext();
		try {
			cache = null;

			// A stored user is logged in again first. A failed login is ignored, and the download
			// goes on regardless.
			EvtUser user = ApplicationData.USER_FULL();

			if (user != null) {
				String username = user.getUser();
				String password = user.getPass();
				// The name "unkwnown" (compared ignoring case) and an empty password both skip the
				// login. A null name or password throws, and the outer catch then ends the whole
				// refresh.
				if (!username.equalsIgnoreCase("unkwnown") && password.length() > 0) {
					EvtUserService service = digiContext.getDomainService(EvtUserService.class);
					try {
						service.login(username, password, Utility.getDeviceId(myContext), true);
					} catch (Exception e) {
						// silently
					}

				}

			}

			// Only an initial load re-reads the event parameters and the event itself. On other
			// refreshes ApplicationData.evento() keeps its earlier value, which readRepository
			// needs for the language list.
			if(fromInitial){
				readParametriEvento(myContext);
				ApplicationData.setEvento(readEvento(myContext));
			}
			
			// Runs on the calling thread and finishes before any worker starts, so findOggetto in
			// the workers sees the new objects.
			ApplicationData.setOggetti(readOggetti(myContext));
			

			// The eight loaders run in parallel after readOggetti, because several of them
			// (agende, gruppi, funzioni) look up objects through ApplicationData.findOggetto and
			// need the objects already loaded; my_agenda_view starts once agende has ended.
			Thread[] threads = new Thread[] { new Thread(new Runnable() {

				@Override
				public void run() {
					// Each worker catches its own exception, so a failing section leaves its
					// ApplicationData value unchanged and doesn't stop the others.
					try {
						ApplicationData.setFunzioni(readFunzioni(myContext));
					} catch (Exception e) {
					}

				}
			}), new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						ApplicationData.setGruppi(readGruppi());
					} catch (Exception e) {
					}

				}
			}), new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						ApplicationData.setRepository(readRepository(myContext));
					} catch (Exception e) {
					}

				}
			}), new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						ApplicationData.setAgende(readAgende(myContext));
					} catch (Exception e) {
					}

				}
			}), new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						ApplicationData.setSessioniCheckin(readSessioniCheckin(myContext));
					} catch (Exception e) {
					}

				}
			}), new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						ApplicationData.setBeacons(readBeacons(myContext));
					} catch (Exception e) {
					}

				}
			}), new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						ApplicationData.setMyAgendaView(readMyAgendaView(myContext));
					} catch (Exception e) {
					}

				}
			}),

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Profile and user parameters load on the same thread, in this order; an
						// error in the first skips the second.
						EvtUserProfileService svc = digiContext.getDomainService(EvtUserProfileService.class);
						svc.load();

						ParametriEvtUserService psvc = digiContext.getDomainService(ParametriEvtUserService.class);
						psvc.load();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}),

			};
			// The names only label the threads. The array order matters because the start loop
			// below refers to threads 3 and 6 by position.
			threads[0].setName("funzioni");
			threads[1].setName("Gruppi");
			threads[2].setName("repository");
			threads[3].setName("agende");
			threads[4].setName("sessioni_checkin");
			threads[5].setName("beacons");
			threads[6].setName("my_agenda_view");
			threads[7].setName("evt_user_profile");

			// Threads 0 to 5 start at once. Before starting 6, the calling thread blocks until
			// agende (index 3) ends, then starts 6 and 7; reordering the array breaks this
			// dependency.
			for (int i = 0; i < threads.length; i++) {
				// my_agenda_view keeps only the appointments it finds in the agenda
				if (i == 6)
					threads[3].join();
				threads[i].start();
			}

			// Polls every 200 ms. Each pass stops at the first live thread, and flag ends false
			// only when a pass finds none alive, so the method returns only after all eight
			// threads have ended.
			boolean flag = true;

			// attende che tutti i thread abbiano terminato
			while (flag) {
				for (int i = 0; i < threads.length; i++) {
					flag = threads[i].isAlive();
					if (flag)
						break;
				}
				Thread.sleep(200);
			}

			// Cleared again so that a readCache call after the refresh fetches current server
			// timestamps instead of ones memoised during the run.
			cache = null;
		} catch (Exception e) {
			// Any failure here, including an interrupt during join or sleep, is only printed; the
			// caller can't tell a partial refresh from a full one.
			e.printStackTrace();
		}
	}

	/**
	 * Lists visible events. It filters by client id when that id is between 1 and 999998, and
	 * keeps only generic-app events when APP_GENERICA is set.
	 */
	public static List<Evento> readEventi() throws Exception {
		String url = "https://export.eventhub.example/"
				+ "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&Tipo=Evento&Visibile=True&Lingua=" + ApplicationData.LINGUA;

		if (ApplicationData.ID_CLIENTE() > 0 && ApplicationData.ID_CLIENTE() < 999999)
			url += "&IdCliente=" + ApplicationData.ID_CLIENTE();
		if (ConfigConstants.APP_GENERICA)
			url += "&VisibleInGenericApp=True";

		Object data = null;

		// Tries the server first, then the local copy if the server read throws. If the result is
		// still null after that, a final server read is made, and its exception reaches the
		// caller.
		try {
			data = readObjectData(new ObjectContentHandler(Evento.class), url, false);
		} catch (Exception e) {
			// download remoto fallito: si prova con la cache
			try {
				data = readObjectData(new ObjectContentHandler(Evento.class), url, true);
			} catch (Exception e1) {
			}

		}

		if (data == null)
			data = readObjectData(new ObjectContentHandler(Evento.class), url, false);

		return (List<Evento>) data;

	}

	/**
	 * Beacons for the event and groups, served locally when CacheControlService reports the beacon
	 * section as current.
	 */
	public static List<Beacon> readBeacons(Context myContext) throws Exception {

		String url = "https://export.eventhub.example/Export.ashx?TypeDevice=Android&ReleaseParserEngine=3";
		url += "&IdEvento=" + getIdEvento();
		url += "&Tipo=Beacon";
		url += "&Lingua=" + ApplicationData.LINGUA;
		url += "&Gruppo=" + ApplicationData.GROUPS();

		CacheControl cache = getDigiContext(myContext).getDomainService(CacheControlService.class).isCacheBeaconOk();

		return (List<Beacon>) readObjectData(new ObjectContentHandler(Beacon.class), url, cache.isUseCache());
	}

	public static List<Appuntamento> readAgende(Context myContext) throws Exception {

		String url = "https://export.eventhub.example/Export.ashx?TypeDevice=Android&ReleaseParserEngine=3";
		url += "&IdEvento=" + getIdEvento();
		url += "&Tipo=Incontro";
		url += "&Lingua=" + ApplicationData.LINGUA;
		url += "&Gruppo=" + ApplicationData.GROUPS();

		CacheControl cache = getDigiContext(myContext).getDomainService(CacheControlService.class).isCacheAgendaOk();

		List<Appuntamento> lista = (List<Appuntamento>) readObjectData(new ObjectContentHandler(Appuntamento.class), url, cache.isUseCache());

		// Linked object ids come as comma-separated text: "12,15" adds the objects with ids 12 and
		// 15 from ApplicationData. An id that isn't a valid long throws and aborts the whole
		// agenda load.
		for (Appuntamento f : lista) {
			if (f.getNumeroOggettiAssociati() > 0) {
				String[] ides = f.getIdOggettiAssociati().split(",");

				for (String id : ides) {
					f.getOggetti().add(ApplicationData.findOggetto(Long.parseLong(id)));
				}
			}
		}

		// Reached only after linking succeeds, so an exception above skips the cache update for
		// this section.
		getDigiContext(myContext).getDomainService(CacheControlService.class).aggiornaCache(cache);

		return lista;

	}

	public static List<SessioneCheckin> readSessioniCheckin(Context myContext) throws Exception {

		String url = "https://export.eventhub.example/Export.ashx?TypeDevice=Android&ReleaseParserEngine=3";
		url += "&IdEvento=" + getIdEvento();
		url += "&Tipo=CheckInSessione";
		url += "&Lingua=" + ApplicationData.LINGUA;
		url += "&Gruppo=" + ApplicationData.GROUPS();

		CacheControl cache = getDigiContext(myContext).getDomainService(CacheControlService.class).isCacheSessioniCheckinOk();

		List<SessioneCheckin> lista = (List<SessioneCheckin>) readObjectData(new ObjectContentHandler(SessioneCheckin.class), url, cache.isUseCache());

		// The beacon flag is set on the first session whose beacon UUID parses. Malformed or
		// missing values throw inside fromString and are passed over; the flag is never cleared
		// here.
		if (lista != null) {
			for (SessioneCheckin s : lista) {
				try {
					UUID id = UUID.fromString(s.getBeaconsUuid());

					if (id != null) {
						ApplicationData.BEACON(true);
						break;
					}
				} catch (Exception e) {
				}
			}
		}

		getDigiContext(myContext).getDomainService(CacheControlService.class).aggiornaCache(cache);

		return lista;

	}

	public static List<MyAgendaView> readMyAgendaView(Context myContext) throws Exception {

		// Without a logged-in user there is no personal agenda, and null is returned rather than
		// an empty list.
		if (ApplicationData.ID_USER() <= 0)
			return null;

		String url = "https://export.eventhub.example/Export.ashx";
		url += "?ReleaseParserEngine=3";
		url += "&IdEvento=" + getIdEvento();
		url += "&Tipo=MyAgendaView";
		url += "&Lingua=" + ApplicationData.LINGUA;
		url += "&IdUtente=" + ApplicationData.ID_USER();

		CacheControl cache = getDigiContext(myContext).getDomainService(CacheControlService.class).isCacheMyAgendaViewOk();

		List<MyAgendaView> lista = (List<MyAgendaView>) readObjectData(new ObjectContentHandler(MyAgendaView.class), url, cache.isUseCache());

		getDigiContext(myContext).getDomainService(CacheControlService.class).aggiornaCache(cache);

		// Walks backwards so that remove(i) doesn't shift entries still to be visited. Entries of
		// type 1 are dropped when their object isn't an appointment in the loaded agenda; other
		// types stay.
		for (int i = lista.size() - 1; i >= 0; i--) {
			if (lista.get(i).getTypeMyAgenda() == 1) {
				Appuntamento app = ApplicationData.findAppuntamentoInAgenda(lista.get(i).getIdObject());
				if (app == null) {
					lista.remove(i);
				}
			}
		}

		return lista;

	}

	/**
	 * Builds the folder tree: each entry whose path equals a parent's physical path (ignoring
	 * case) becomes its child, and the method then recurses into the children just attached. Each
	 * level scans the whole flat list, so the cost grows with entries times tree nodes.
	 */
	private static void aggiungiFigli(List<FsEntry> entries, List<FsEntry> padri) {

		for (FsEntry padre : padri) {
			for (FsEntry figlio : entries) {
				if (figlio.getPath().equalsIgnoreCase(padre.getPathFisico())) {
					padre.getEntries().add(figlio);
				}
			}
			aggiungiFigli(entries, padre.getEntries());
		}

	}

	public static List<FsEntry> readRepository(Context myContext) throws Exception {
		CacheControl cache = getDigiContext(myContext).getDomainService(CacheControlService.class).isCacheRepositoryOk();

		String url = "https://export.eventhub.example/Export.ashx?TypeDevice=Android&ReleaseParserEngine=3";

		url += "&IdEvento=" + getIdEvento();
		url += "&Tipo=Repository";
		url += "&Lingua=" + ApplicationData.LINGUA;
		url += "&Gruppo=" + ApplicationData.GROUPS();

		List<FsEntry> lista = (List<FsEntry>) readObjectData(new ObjectContentHandler(FsEntry.class), url, cache.isUseCache());

		// Roots are entries whose path ends with "/<event id>/<language>", so event 42 in language
		// IT gives "/42/IT". When the event's language list doesn't contain the current language,
		// the first listed one is used; contains is a substring test on the comma-separated text.
		String pathBase = "/" + getIdEvento() + "/";
		// Needs the event already in ApplicationData, which readEvento sets during an initial
		// download.
		String lingue = ApplicationData.evento().getLanguages();

		if (lingue.contains(ApplicationData.LINGUA))
			pathBase += ApplicationData.LINGUA;
		else
			pathBase += lingue.split(",")[0];

		List<FsEntry> padri = new ArrayList<FsEntry>();

		for (FsEntry fs : lista) {
			if (fs.getPath().toLowerCase().endsWith(pathBase.toLowerCase()))
				padri.add(fs);
		}

		aggiungiFigli(lista, padri);

		getDigiContext(myContext).getDomainService(CacheControlService.class).aggiornaCache(cache);

		// Only the roots are returned; every other entry is reached through getEntries, and
		// entries under no root are dropped.
		return padri;

	};

	/**
	 * Downloads the event sized for the screen, then makes sure its splash, header and background
	 * images exist locally.
	 */
	public static Evento readEvento(Context myContext) throws Exception {
		Evento result = null;
		String url = "https://export.eventhub.example/Export.ashx?TypeDevice=Android&ReleaseParserEngine=3";
		url += "&IdEvento=" + getIdEvento();
		url += "&Tipo=Evento";
		url += "&Lingua=" + ApplicationData.LINGUA;

		// 800x1280 is used when the display size can't be read.
		Point size = new Point();
		size.x = 800;
		size.y = 1280;
		
		try {  
			size  = Utility.getDisplaySize(null);
		} catch (Exception e1) {
		}
		
		 
		url += "&DEVICEWIDTH=" + size.x;
		url += "&DEVICEHEIGHT=" + size.y;

		CacheControl[] caches;

		caches = getDigiContext(myContext).getDomainService(CacheControlService.class).isCacheEventoOk();

		// The event is served locally only if every section it covers is current; an empty array
		// leaves this true.
		boolean cache = true;

		for (CacheControl cr : caches) {
			cache = cache && cr.isUseCache();
		}

		Object obj = readObjectData(new ObjectContentHandler(Evento.class), url, cache);

		List<Evento> lista;
		Evento evento;
		boolean loc = false;
		if (obj != null) {
			lista = (List<Evento>) obj;
			// Only the first event is used, and an empty list throws here.
			evento = lista.get(0);
			result = evento;
			// After a server read, only the images of stale sections are fetched again. Each
			// section has its own try, so one failing image doesn't block the others.
			if (!cache) {

				for (CacheControl cr : caches) {
					if (cr.isUseCache() == false)
						switch (cr.getSezione()) {

						case SplashScreen:
							try {
								Log.d("QUAVOVEL-INIT", "LEGGO LO SPLASH " + evento.getSplashscreen());
								Utility.createDrawable(evento.getSplashscreen());
							} catch (Exception e) {
								Log.d("QUAVOVEL-INIT", "LEGGO LO SPLASH", e);
							}
							break;
						case Header:
							try {
								if (!evento.getHeader1().isEmpty()) {
									Log.d("QUAVOVEL-INIT", "LEGGO L'HEADER " + evento.getHeader1());
									Utility.createDrawable(evento.getHeader1());
									if (evento.getHeaderInterne() != null && evento.getHeaderInterne().trim().length() > 0) {
										Log.d("QUAVOVEL-INIT", "LEGGO L'HEADER INTERNO " + evento.getHeaderInterne());
										Utility.createDrawable(evento.getHeaderInterne());
									}
								}
							} catch (Exception e) {
								Log.d("QUAVOVEL-INIT", "LEGGO L'HEADER", e);
							}
							break;
						case Sfondo:
							try {
								Log.d("QUAVOVEL-INIT", "LEGGO LO SFONDO " + evento.getSfondo());
								Utility.createDrawable(evento.getSfondo(), 2);

								if (evento.getSfondoInterne() != null && evento.getSfondoInterne().trim().length() > 0) {
									Log.d("QUAVOVEL-INIT", "LEGGO SFONDO INTERNO " + evento.getSfondoInterne());
									Utility.createDrawable(evento.getSfondoInterne(), 2);
								}
							} catch (Exception e) {
								Log.d("QUAVOVEL-INIT", "LEGGO LO SFONDO", e);
							}
							break;
						default:
							break;
						}
				}

			} else {
				// After a local read, each image is looked up in the URL cache and created only if
				// missing. One try covers them all, so the first failure skips the remaining
				// images.
				try {
					loc = IoUtils.isUrlInCache(Utility.drawableUrl(evento.getSplashscreen()));
					Log.d("QUAVOVEL-INIT", "CONTROLLO SE HO LO SPLASH IN LOCALE: " + loc);
					if (!loc) {
						Utility.createDrawable(evento.getSplashscreen());
					}

					loc = IoUtils.isUrlInCache(Utility.drawableUrl(evento.getHeader1()));
					Log.d("QUAVOVEL-INIT", "CONTROLLO SE HO HEADER IN LOCALE: " + loc);
					if (!loc) {
						Utility.createDrawable(evento.getHeader1());
					}

					if (evento.getHeaderInterne() != null && evento.getHeaderInterne().trim().length() > 0) {
						loc = IoUtils.isUrlInCache(Utility.drawableUrl(evento.getHeaderInterne()));
						Log.d("QUAVOVEL-INIT", "CONTROLLO SE HO HEADR INTERNE IN LOCALE: " + loc);
						if (!loc) {
							Utility.createDrawable(evento.getHeaderInterne());
						}

					}

					loc = IoUtils.isUrlInCache(Utility.drawableUrl(evento.getSfondo(), 2));
					Log.d("QUAVOVEL-INIT", "CONTROLLO SE HO SFONDO IN LOCALE: " + loc);
					if (!loc) {
						Utility.createDrawable(evento.getSfondo(), 2);
					}

					if (evento.getSfondoInterne() != null && evento.getSfondoInterne().trim().length() > 0) {
						loc = IoUtils.isUrlInCache(Utility.drawableUrl(evento.getSfondoInterne(), 2));
						Log.d("QUAVOVEL-INIT", "CONTROLLO SE HO SFONDO INTERNE IN LOCALE: " + loc);
						if (!loc) {
							Utility.createDrawable(evento.getSfondoInterne(), 2);
						}
					}
				} catch (Exception e) {
					Log.d("QUAVOVEL-INIT", "LEGGO LO SPLASH", e);
				}

			}

			// Section timestamps are updated only when an event was returned; a null result leaves
			// them unchanged.
			getDigiContext(myContext).getDomainService(CacheControlService.class).aggiornaCache(caches);

			// ASK_PWD follows the event's private flag, so a public event clears a request left by
			// an earlier one.
			ConfigConstants.ASK_PWD = evento.isEventoPrivato();

		}

		return result;

	}

	/**
	 * Looks up an event by its code, always from the server. Unlike the context version, it
	 * doesn't catch a display-size failure and fetches no images.
	 */
	public static Evento readEvento(String code) throws Exception {

		Map<String, String> extras = new HashMap<String, String>();
		extras.put("Codice", code);

		String url = Utility.buildExportUrl(3, "Evento", extras);

		Point size = Utility.getDisplaySize(null);

		url += "&DEVICEWIDTH=" + size.x;
		url += "&DEVICEHEIGHT=" + size.y;

		List<Evento> lista = (List<Evento>) readObjectData(new ObjectContentHandler(Evento.class), url, false);

		// Throws when no event matches the code.
		return lista.get(0);

	}

	/**
	 * Reads the event's key/value parameters and maps each known key onto a ConfigConstants field.
	 */
	public static List<ParametroEvento> readParametriEvento(Context myContext) throws Exception {

		String url = Utility.buildExportUrl(3, "ParametriEvento", null);

		CacheControl cachePar;
		CacheControl[] cacheEvt;

		cachePar = getDigiContext(myContext).getDomainService(CacheControlService.class).isCacheParametriOk();
		cacheEvt = getDigiContext(myContext).getDomainService(CacheControlService.class).isCacheEventoOk();

		// Parameters come from the local copy only when their own section and every event section
		// are current.
		boolean locale = cachePar.isUseCache();

		for (CacheControl cr : cacheEvt) {
			locale = locale && cr.isUseCache();
		}

		List<ParametroEvento> parametri = (List<ParametroEvento>) readObjectData(new ObjectContentHandler(ParametroEvento.class), url, locale);

		// Defaults are restored first, so a key missing from this download takes its default
		// instead of a value left from a previous event.
		ConfigConstants.reset();

		// Keys match ignoring case, and unknown keys are ignored. Boolean keys become true only
		// for the text "true" in any case. When a key repeats, the last one wins; because
		// MULTIEVENT writes EVENTO_SINGOLO inverted, the later of EVENTO_SINGOLO and MULTIEVENT
		// decides that field.
		for (ParametroEvento p : parametri) {

			if (p.getKey().equalsIgnoreCase("EVENT_CODE")) {
				ConfigConstants.EVENT_CODE = p.getValue().equalsIgnoreCase("true");
			} else if (p.getKey().equalsIgnoreCase("CHECK_UPDATE")) {
				ConfigConstants.CHECK_UPDATE = p.getValue().equalsIgnoreCase("true");
			}

			else if (p.getKey().equalsIgnoreCase("APP_GENERICA")) {
				ConfigConstants.APP_GENERICA = p.getValue().equalsIgnoreCase("true");

			} else if (p.getKey().equalsIgnoreCase("EVENTO_SINGOLO")) {
				ConfigConstants.EVENTO_SINGOLO = p.getValue().equalsIgnoreCase("true");

			} else if (p.getKey().equalsIgnoreCase("SHAREONFACEBOOKENABLED")) {
				ConfigConstants.FACEBOOK = p.getValue().equalsIgnoreCase("true");
			} else if (p.getKey().equalsIgnoreCase("PDFVIEWERCANSENDMAIL")) {
				ConfigConstants.SHARE_PDF = p.getValue().equalsIgnoreCase("true");
			} else if (p.getKey().equalsIgnoreCase("SHOW_WAIT")) {
				ConfigConstants.SHOW_WAIT = p.getValue().equalsIgnoreCase("true");
			} else if (p.getKey().equalsIgnoreCase("SHOW_SPLASH")) {
				ConfigConstants.SHOW_SPLASH = p.getValue().equalsIgnoreCase("true");
			} else if (p.getKey().equalsIgnoreCase("EVENTI_LIST_ASC")) {
				ConfigConstants.EVENTI_LIST_ASC = p.getValue().equalsIgnoreCase("true");
			} else if (p.getKey().equalsIgnoreCase("CANCREATENEWUSERS")) {
				ConfigConstants.ALLOW_NEW_USER = p.getValue().equalsIgnoreCase("true");
			} else if (p.getKey().equalsIgnoreCase("USESOCIALLOGIN")) {
				ConfigConstants.USE_SOCIAL_LOGIN = p.getValue().equalsIgnoreCase("true");
			} else if (p.getKey().equalsIgnoreCase("CANUSERLOGIN")) {
				ConfigConstants.CAN_USER_LOGIN = p.getValue().equalsIgnoreCase("true");
			}

			else if (p.getKey().equalsIgnoreCase("USEQRCODELOGIN")) {
				ConfigConstants.USE_QRCODE_LOGIN = p.getValue().equalsIgnoreCase("true");
			}

			else if (p.getKey().equalsIgnoreCase("NETWORKING")) {
				ConfigConstants.NETWORKING = p.getValue().equalsIgnoreCase("true");
			}

			else if (p.getKey().equalsIgnoreCase("USEBOOKMARKS")) {
				ConfigConstants.BOOKMARKS = p.getValue().equalsIgnoreCase("true");
			}

			else if (p.getKey().equalsIgnoreCase("CENTERHOMEBUTTONS")) {
				ConfigConstants.CENTER_HOME_BUTTONS = p.getValue().equalsIgnoreCase("true");
			}

			else if (p.getKey().equalsIgnoreCase("CANSKIPAUTHENTICATION")) {
				ConfigConstants.CAN_SKIP_AUTHENTICATION = p.getValue().equalsIgnoreCase("true");
			}

			else if (p.getKey().equalsIgnoreCase("APPSTORE_ANDROID")) {
				ConfigConstants.PLAY_STORE = p.getValue().equalsIgnoreCase("true");
			}

			else if (p.getKey().equalsIgnoreCase("USE_YOUTUBE_QUAVOVEL_SERVICE")) {
				ConfigConstants.USE_YOUTUBE_QUAVOVEL_SERVICE = p.getValue().equalsIgnoreCase("true");
			}

			else if (p.getKey().equalsIgnoreCase("MULTIEVENT")) {
				ConfigConstants.EVENTO_SINGOLO = !p.getValue().equalsIgnoreCase("true");
			}

			else if (p.getKey().equalsIgnoreCase("CANDOWNLOADALLDOCUMENTS") || p.getKey().equalsIgnoreCase("DOWNLOADALLDOCUMENT")) {
				ConfigConstants.CAN_DOWNLOAD_ALL_DOCUMENTS = p.getValue().equalsIgnoreCase("true");
			}

			else if (p.getKey().equalsIgnoreCase("ALLOWCONTENTRATING")) {
				ConfigConstants.ALLOW_CONTENT_RATING = p.getValue().equalsIgnoreCase("true");
			}

			else if (p.getKey().equalsIgnoreCase("TORCH_FREQUENCY")) {
				try {
					// Given in seconds and stored in milliseconds, so "1.5" gives 1500. An
					// unparsable value leaves the field as reset set it.
					ConfigConstants.TORCH_FREQUENCY = (long) (Double.parseDouble(p.getValue()) * 1000);
				} catch (Exception e) {
				}
			}

			else if (p.getKey().equalsIgnoreCase("POLLING_FREQUENCY")) {
				try {
					ConfigConstants.POLLING_FREQUENCY = (long) (Double.parseDouble(p.getValue()) * 1000);
				} catch (Exception e) {
				}
			}

			else if (p.getKey().equalsIgnoreCase("FLASH_TEXT")) {
				ConfigConstants.FLASH_TEXT = p.getValue();
			}

			else if (p.getKey().equalsIgnoreCase("FLASH_ON_TIME")) {
				try {
					ConfigConstants.FLASH_ON_TIME = (long) (Double.parseDouble(p.getValue()) * 1000);
				} catch (Exception e) {
					
				}
			}
			
			else if (p.getKey().equalsIgnoreCase("BUTTON_ACTIVATION_DATE")) {
				try {
					// The value must read year-month-day, a literal T, then hours, minutes and
					// seconds, taken in the device's default time zone. On a parse failure the
					// field isn't changed.
					ConfigConstants.BUTTON_ACTIVATION_DATE = new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ss").parse(p.getValue());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			else if (p.getKey().equalsIgnoreCase("GRUPPO_0_ID")) {
				try {
					// An id, so "2" gives 2; unparsable values fall back to 13758.
					ConfigConstants.GRUPPO_0_ID = (long) Double.parseDouble(p.getValue());
				} catch (Exception e) {
					ConfigConstants.GRUPPO_0_ID = 13758L;
				}
			}

			else if (p.getKey().equalsIgnoreCase("MAX_RATING")) {
				try {
					// Must be a whole number: "5.0" fails Long.parseLong and falls back to 5.
					ConfigConstants.MAX_RATING = Long.parseLong(p.getValue());
				} catch (Exception e) {
					ConfigConstants.MAX_RATING = 5;
				}
			}
			
			else if (p.getKey().equalsIgnoreCase("PROFILE_EDITABLE")) {
				try {
					// parseBoolean doesn't throw; null or any text other than "true" gives false.
					ConfigConstants.PROFILE_EDITABLE = Boolean.parseBoolean(p.getValue());
				} catch (Exception e) {
				}
			}
			
			else if (p.getKey().equalsIgnoreCase("APP_TOPBAR_TITLE")) {
				ConfigConstants.APP_TOPBAR_TITLE = p.getValue();
			}
			
			else if (p.getKey().equalsIgnoreCase("SIDE_MENU_SHOW_PROFILE")) {
				try {
					ConfigConstants.SIDE_MENU_SHOW_PROFILE = Boolean.parseBoolean(p.getValue());
				} catch (Exception e) {
				}
			} else if (p.getKey().equalsIgnoreCase("SIDE_MENU_SHOW_MESSAGE")) {
				try {
					ConfigConstants.SIDE_MENU_SHOW_MESSAGE = Boolean.parseBoolean(p.getValue());
				} catch (Exception e) {
				}
			} else if (p.getKey().equalsIgnoreCase("SIDE_MENU_SHOW_MYAGENDA")) {
				try {
					ConfigConstants.SIDE_MENU_SHOW_MYAGENDA = Boolean.parseBoolean(p.getValue());
				} catch (Exception e) {
				}
			} else if (p.getKey().equalsIgnoreCase("SIDE_MENU_SHOW_MYQRCODE")) {
				try {
					ConfigConstants.SIDE_MENU_SHOW_MYQRCODE = Boolean.parseBoolean(p.getValue());
				} catch (Exception e) {
				}
			}  else if (p.getKey().equalsIgnoreCase("ALLOW_PROFILE_COMPLETION")) {
				try {
					ConfigConstants.ALLOW_PROFILE_COMPLETION = Boolean.parseBoolean(p.getValue());
				} catch (Exception e) {
				}
			} else if (p.getKey().equalsIgnoreCase("LEAD_RETRIEVAL")) {
				try {
					ConfigConstants.LEAD_RETRIEVAL = Boolean.parseBoolean(p.getValue());
				} catch (Exception e) {
				}
			} else if (p.getKey().equalsIgnoreCase("LOGIN_WITH_PASSWORD")) {
				try {
					ConfigConstants.LOGIN_WITH_PASSWORD = Boolean.parseBoolean(p.getValue());
				} catch (Exception e) {
				}
			} else if (p.getKey().equalsIgnoreCase("PROFILEPICTURE_EDITABLE")) {
				try {
					ConfigConstants.ALLOW_EDIT_PROFILE_PICTURE = Boolean.parseBoolean(p.getValue());
				} catch (Exception e) {
				}
			} else if (p.getKey().equalsIgnoreCase("SOCIAL_FILTER_POSTS")) {
				try {
					ConfigConstants.SOCIAL_FILTER_POSTS = Boolean.parseBoolean(p.getValue());
				} catch (Exception e) {
				}
			}
			
			else if (p.getKey().equalsIgnoreCase("PRIVACY_TEXT")) {
				try {
					ConfigConstants.PRIVACY_TEXT = p.getValue().toString();
				} catch (Exception e) {
				}
			}
			
		}
		
		// A missing title becomes an empty string, so readers need no null check.
		if (null == ConfigConstants.APP_TOPBAR_TITLE) {
			ConfigConstants.APP_TOPBAR_TITLE = "";
		}

		// Event 464 always allows editing the profile picture, whatever its parameter says.
		if (ApplicationData.ID_EVENTO() == 464L) {
			ConfigConstants.ALLOW_EDIT_PROFILE_PICTURE = true;
		}
		
		// The application's hook runs last, so its changes override every value set above.
		IQuavovelContext app = (IQuavovelContext) ApplicationData.APPLICATION;
		if (app != null) {
			app.customizeEventParameters();
		}
		
		return parametri;

	}

	/**
	 * Loads the function buttons and the object types linked to each one; both downloads use the
	 * button section's cache flag.
	 */
	public static List<Funzione> readFunzioni(Context myContext) throws Exception {
		String url = "https://export.eventhub.example/Export.ashx?TypeDevice=Android&ReleaseParserEngine=3";
		url += "&IdEvento=" + getIdEvento();
		url += "&Tipo=Funzione";
		url += "&Lingua=" + ApplicationData.LINGUA;
		url += "&Gruppo=" + ApplicationData.GROUPS();

		CacheControl cache = getDigiContext(myContext).getDomainService(CacheControlService.class).isCacheTastiOk();

		Object obj = readObjectData(new ObjectContentHandler(Funzione.class), url, cache.isUseCache());
		List<Funzione> funzioni = (List<Funzione>) obj;

		url = "https://export.eventhub.example/Export.ashx?TypeDevice=Android&ReleaseParserEngine=3";
		url += "&IdEvento=" + getIdEvento();
		url += "&Tipo=AssFunzioniTipoOggetto";
		url += "&Lingua=" + ApplicationData.LINGUA;
		url += "&Gruppo=" + ApplicationData.GROUPS();

		obj = readObjectData(new ObjectContentHandler(TipoOggetto.class), url, cache.isUseCache());
		List<TipoOggetto> assFunzioniTo = (List<TipoOggetto>) obj;

		List<Funzione> remove = new ArrayList<Funzione>();
		// Functions with no image are dropped. For the others, a linked type is attached if it has
		// objects or its base type is agenda or Repository (ignoring case). associaOggetti is the
		// first operand, so every linked type gets its objects stored even when it isn't attached.
		for (Funzione f : funzioni) {
			if (f.getImmagine() == null || f.getImmagine().trim().length() == 0)
				remove.add(f);
			else {
				List<TipoOggetto> res = new ArrayList<TipoOggetto>();
				for (TipoOggetto to : assFunzioniTo) {
					if (to.getIdFunzione() == f.getId())
						res.add(to);
				}
				for (TipoOggetto m : res) {
					if (associaOggetti(m) > 0 || m.getTipoBaseTipoOggetto().equalsIgnoreCase("agenda") || m.getTipoBaseTipoOggetto().equalsIgnoreCase("Repository")) {
						f.getTipiOggetto().add(m);
					}
				}
			}
		}
		// Removal happens after the loop because removing inside the for-each would throw
		// ConcurrentModificationException.
		funzioni.removeAll(remove);

		getDigiContext(myContext).getDomainService(CacheControlService.class).aggiornaCache(cache);

		return funzioni;

	}

	/**
	 * Reads a single object type by id, trying the local copy first, and returns null when none
	 * comes back.
	 */
	public static TipoOggetto readTipoOggetto(long id) throws Exception {

		String url = "https://export.eventhub.example/Export.ashx?TypeDevice=Android&ReleaseParserEngine=3";
		url += "&IdEvento=" + getIdEvento();
		url += "&Tipo=TipoOggetto";
		url += "&Lingua=" + ApplicationData.LINGUA;
		url += "&Id=" + id;
		url += "&Gruppo=" + ApplicationData.GROUPS();

		List<TipoOggetto> tipoOggetti = (List<TipoOggetto>) readObjectData(new ObjectContentHandler(TipoOggetto.class), url, true);

		for (TipoOggetto f : tipoOggetti) {

			f.setIdTipoOggetto(f.getId());
			// The description holds a name and a base type split at the last "@": "Sala@agenda"
			// gives name "Sala" and base "agenda". A description without "@" makes substring
			// throw.
			f.setNomeTipoOggetto(f.getDescrizione().substring(0, f.getDescrizione().lastIndexOf("@")));
			f.setTipoBaseTipoOggetto(f.getDescrizione().substring(f.getDescrizione().lastIndexOf("@") + 1));
			associaOggetti(f);
		}

		return tipoOggetti.size() > 0 ? tipoOggetti.get(0) : null;

	}

	/**
	 * Downloads every visible object as a field map and unpacks any zip archive linked from it.
	 */
	public static List<Map<String, Object>> readOggetti(Context myContext) throws Exception {

		String url = "https://export.eventhub.example/Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&Visibile=True&VisibleInGenericApp=True";
		url += "&IdEvento=" + getIdEvento();
		url += "&Tipo=Oggetto";
		url += "&Lingua=" + ApplicationData.LINGUA;
		url += "&Gruppo=" + ApplicationData.GROUPS();

		CacheControl cache = getDigiContext(myContext).getDomainService(CacheControlService.class).isCacheContenutiOk();

		List<Map<String, Object>> res = readMapData(url, cache.isUseCache());

		if (res != null) {
			// controllo che non ci siano zip da scaricare/unzippare
			for (Map<String, Object> o : res) {
				for (String key : o.keySet()) {
					if (key.equalsIgnoreCase("url") || key.equalsIgnoreCase("Archivio Web")) {
						String urlValue = (String) o.get(key);
						String zip = (String) o.get("Archivio Web");
						if (zip == null && urlValue.toLowerCase().endsWith("zip"))
							zip = urlValue;

						if (zip != null) {
							IoUtils.unzipAndSave("" + o.get("Id"), zip);
							break;
						}

					}

					String val = "" + o.get(key);

					if (val.toLowerCase().startsWith("http") && val.toLowerCase().endsWith("zip")) {
						IoUtils.unzipAndSave("" + o.get("Id"), val);
						break;
					}
				}
			}

			// Recorded only when the download gave a result.
			getDigiContext(myContext).getDomainService(CacheControlService.class).aggiornaCache(cache);
		}

		return res;

	}

	/**
	 * Stores on the type the objects ApplicationData finds for it and returns their count, so the
	 * objects must already be loaded.
	 */
	public static int associaOggetti(TipoOggetto tipoOggetto) throws Exception {

		List<Map<String, Object>> res = ApplicationData.findOggetto(tipoOggetto);

		tipoOggetto.setOggetti(res);

		return res.size();
	}

	/**
	 * Loads all object types for the event and groups, always trying the local copy first, and
	 * attaches each type's objects.
	 */
	public static List<TipoOggetto> readGruppi() throws Exception {

		// Index of the type being processed, logged if anything fails; -1 means the failure came
		// before the loop.
		int count = -1;
		List<TipoOggetto> tipoOggetti = null;
		try {
			String url = "https://export.eventhub.example/Export.ashx?TypeDevice=Android&ReleaseParserEngine=3";
			url += "&IdEvento=" + getIdEvento();
			url += "&Tipo=TipoOggetto";
			url += "&Lingua=" + ApplicationData.LINGUA;

			url += "&Gruppo=" + ApplicationData.GROUPS();

			Object obj = readObjectData(new ObjectContentHandler(TipoOggetto.class), url, true);
			tipoOggetti = (List<TipoOggetto>) obj;

			// Reset before the loop, then set when any type tagged CREDITS (ignoring case) has at
			// least one object.
			ConfigConstants.CREDITS = false;

			for (TipoOggetto f : tipoOggetti) {
				count++;

				// Types without a description get no name, base type or objects.
				if (f.getDescrizione() != null) {
					f.setIdTipoOggetto(f.getId());
					f.setNomeTipoOggetto(f.getDescrizione().substring(0, f.getDescrizione().lastIndexOf("@")));
					f.setTipoBaseTipoOggetto(f.getDescrizione().substring(f.getDescrizione().lastIndexOf("@") + 1));
					associaOggetti(f);
					// controllo se ho i credits
					if ("CREDITS".equalsIgnoreCase(f.getTag()) && f.getOggetti() != null && f.getOggetti().size() > 0)
						ConfigConstants.CREDITS = true;
				}

			}

		} catch (Throwable t) {
			// Throwable is caught, so the method returns the list as far as it was processed, or
			// null if nothing was read.
			Log.d("AT-GRUPPI", String.valueOf(count));
			t.printStackTrace();
		}

		return tipoOggetti;

	}

	/**
	 * Sends the password change as query parameters and returns the server's raw reply, decoded
	 * with the platform charset, or null if the request fails.
	 */
	public static Object changePassword(long idUser, String oldP, String newP) {
		String url = "https://export.eventhub.example/api/EvtUtenti.ashx?m=passwordChange";
		url += "&ID_U=" + idUser;
		url += "&OP=" + encodeParam(oldP);
		url += "&NP=" + encodeParam(newP);

		String s = null;
		try {

			byte[] res = IoUtils.getFileNoCache(url);
			s = new String(res);
		} catch (Exception e) {
		}

		return s;

	}

	/**
	 * Encodes a query value as UTF-8, and null is sent as the text "null". Every Java platform
	 * must support UTF-8, so the fallback to the raw value isn't reached in practice.
	 */
	private static String encodeParam(String value) {
		if (value == null)
			return "null";
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Plain holder for a login result: groups, password expiry, account end date, user name and
	 * user id.
	 */
	public static class AuthRes {
		private String groups;
		private Date scadenzaPassword;
		private Date cessazioneUtente;
		private String user;
		private long idUser;

		public AuthRes(String groups, Date scadenzaPassword, Date cessazioneUtente, String user, long id) {
			super();
			this.groups = groups;
			this.scadenzaPassword = scadenzaPassword;
			this.cessazioneUtente = cessazioneUtente;
			this.user = user;
			this.idUser = id;
		}

		public String getGroups() {
			return groups;
		}

		public void setGroups(String groups) {
			this.groups = groups;
		}

		public Date getScadenzaPassword() {
			return scadenzaPassword;
		}

		public void setScadenzaPassword(Date scadenzaPassword) {
			this.scadenzaPassword = scadenzaPassword;
		}

		public Date getCessazioneUtente() {
			return cessazioneUtente;
		}

		public void setCessazioneUtente(Date cessazioneUtente) {
			this.cessazioneUtente = cessazioneUtente;
		}

		public long getIdUser() {
			return idUser;
		}

		public void setIdUser(long id) {
			this.idUser = id;
		}

		public String getUser() {
			return user;
		}

		public void setUser(String user) {
			this.user = user;
		}

	}

	/**
	 * Parses the response into a list of field maps. A local read that fails to parse is retried
	 * once from the server; a failed server read is not retried, and the handler's result is
	 * returned either way.
	 */
	public static List<Map<String, Object>> readMapData(String url, boolean locale) throws Exception {
		MapContentHandler handler = new MapContentHandler();

		if (!readData(url, handler, locale)) {
			if (locale) {
				readData(url, handler, false);
			}
		}

		return handler.getMap();
	}

	/**
	 * Legge i dati parserizzando con handler.
	 * 
	 * @param handler
	 *            il content handler (parser)
	 * @param url
	 *            la risorsa
	 * @param locale
	 *            true se leggo da cache, false se forzo download remoto.
	 * @return L'oggetto decodificato dal XML ottenuto.
	 * @throws Exception
	 */
	public static Object readObjectData(ObjectContentHandler handler, String url, boolean locale) throws Exception {

		if (!readData(url, handler, locale)) {
			if (locale) {
				readData(url, handler, false);
			}
		}

		return handler.getObject();
	}

	/**
	 * True se ha letto, false altrimenti.
	 * 
	 * @param url
	 * @param handler
	 * @param locale
	 * @return
	 * @throws Exception
	 *             In caso di errori di download.
	 */
	private static boolean readData(String url, ContentHandler handler, boolean locale) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser parser = spf.newSAXParser();
		XMLReader reader = parser.getXMLReader();
		// disabilita la risoluzione delle entita' esterne
		try {
			// A reader that doesn't support these features throws SAXException, which is ignored,
			// and parsing still goes ahead.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
		}
		reader.setContentHandler(handler);

		byte[] data;

		// Chiede al gestore della cache se tornare
		// il file cachato o effettuare il download remoto.
		if (locale) {
			data = IoUtils.getFile(url);
		} else {
			data = IoUtils.getFileNoCache(url);
		}

		boolean result = false;

		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(data);

			// Parsa.
			reader.parse(new InputSource(bis));

			result = true;
		} catch (Exception e) {
		}

		return result;

	}
}
