package com.raltalix.quavovel.ui.adapters;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltalix.quavovel.CalendarUtils;
import com.raltalix.quavovel.ConfigConstants;
import com.raltalix.quavovel.QuavovelDateUtils;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.activities.AgendaActivity;
import com.raltalix.quavovel.activities.HtmlActivity;
import com.raltalix.quavovel.activities.LoginActivity;
import com.raltalix.quavovel.activities.MediaActivity;
import com.raltalix.quavovel.activities.OggettoActivity;
import com.raltalix.quavovel.activities.SigninActivity;
import com.raltalix.quavovel.application.services.QuavovelService;
import com.raltalix.quavovel.application.services.ServiceFactory;
import com.raltalix.quavovel.application.services.ServiceResponse;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.Appuntamento;
import com.raltalix.quavovel.domain.models.QuavovelQuery;
import com.raltalix.quavovel.domain.models.QuavovelQueryResult;
import com.raltalix.quavovel.domain.models.EvtUserAgenda;
import com.raltalix.quavovel.domain.models.MyAgendaView;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.synchro.PositionPreserveMap;
import com.raltalix.quavovel.ui.components.QuavovelQueryCallback;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Builds one list row per Appuntamento with its time range, title, HTML text, a calendar
 * add/remove icon and a cell for each attached object. Built rows are cached by position in views
 * and returned as they are, so convertView is never reused.
 */
public class AgendaListContentAdapter extends ArrayAdapter<Appuntamento> {

	/**
	 * Backing list read by getCount and getItem; the same list is handed to the ArrayAdapter
	 * superclass, so both see the same items.
	 */
	private List<Appuntamento> data;
	
	/**
	 * Row layout inflated once for each position not yet in the cache.
	 */
	private int layoutId;
	/**
	 * Row cache keyed by list position. Entries are only ever added here, so a position keeps its
	 * first successfully built row.
	 */
	private SparseArray<View> views;
	/**
	 * Used as the Context for calendar lookups, dialogs, toasts and permission checks, and to
	 * start the activities opened from object cells.
	 */
	private AgendaActivity act;
	/**
	 * Runnables posted here change views (backgrounds, image drawables) and start activities, so
	 * it has to run them on the thread that owns the views.
	 */
	private Handler handler;

	/**
	 * Reset at the start of each getView. An image-decoding thread sets it on failure, and a row
	 * is cached only while it is still false.
	 */
	private boolean error;

	private LayoutInflater inflater;
	
	/**
	 * The inflater is taken from the given context once and reused for rows and object cells.
	 */
	public AgendaListContentAdapter(Context context,
			int layoutId, List<Appuntamento> data,
			AgendaActivity a, Handler handler) {
		super(context, layoutId,
				data);
		this.data = data;
		this.layoutId = layoutId;

		this.act = a;
		this.handler = handler;
		this.views = new SparseArray<>();
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Appuntamento getItem(int position) {
		return data.get(position);
	}
	
	/**
	 * Writes a device calendar event from start to end. A missing end date, or one in year 2000 or
	 * earlier, is replaced by start plus five minutes; for example, a 10:00 start with a null end
	 * gives 10:00 to 10:05.
	 */
	private void addSessionToDeviceCalendar( Appuntamento appuntamento, String title ) {
		Date endDate = appuntamento.getDataOraFine();
		Calendar end = Calendar.getInstance();
		if (endDate != null) {
			end.setTime( endDate );
		}
		if(endDate == null || end.get( Calendar.YEAR ) <= 2000){
			end.setTime(appuntamento.getDataOra());
			end.add( Calendar.MINUTE, 5);
			endDate = end.getTime();
		}

		long endTime = endDate.getTime();
		long startTime = appuntamento.getDataOra().getTime();

		// A null text becomes an empty description; otherwise the HTML is reduced to plain text
		// for the calendar entry.
		String testo = appuntamento.getTesto() == null ? "" : appuntamento.getTesto();

		long id = CalendarUtils.pushAppointmentsToCalender(act, title, Html.fromHtml(testo).toString(), "", 1, startTime, endTime, false, false);
		// The toast appears only when the calendar helper returns a positive event id.
		if(id > 0){
			Utility.showToast( act, title + " " + "added to calendar." );
		}
	}
	
	private void removeSessionFromDeviceCalendar( Appuntamento appuntamento, String title ) {
		// Entries are matched by start time and title, as addSessionToDeviceCalendar wrote them.
		long id = CalendarUtils.findEventInCalendarByStartDate(act, appuntamento.getDataOra(), title);
		// Nothing is deleted when no event matches (id 0 or less), and no toast is shown.
		if(id > 0){
			CalendarUtils.deleteCalendarEntry(act, id);
			Utility.showToast(act, title + " " + "deleted from calendar.");
		}
	}

	/**
	 * Builds a row only when its position is not cached; convertView is ignored. If any exception
	 * escapes the build, an empty View is returned and not cached, so the next call for that
	 * position tries again.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		error = false;
		View localView = views.get(position);
		if (localView == null) {
			try {

				localView = inflater.inflate(layoutId, parent, false);

				final Appuntamento appuntamento = getItem(position);

				// Inserisco la visualizzazione dell'ora
				TextView tvOra = (TextView) localView
						.findViewById(R.id.tvOraAgenda);
				TextView tvOraFine = (TextView) localView
						.findViewById(R.id.tvOraFineAgenda);
				// Times are set only when isMostraOra is true; otherwise both time views keep
				// whatever text the layout gives them, which the emptiness check further down
				// inspects.
				if (appuntamento.isMostraOra()) {

					tvOra.setText(QuavovelDateUtils.formatTime(getContext(),
							appuntamento.getDataOra(), false));
					tvOra.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

					// The end time is shown only when it is strictly later than the start. For
					// example, 10:00 to 10:00 or a null end hides the " - end" part.
					if (appuntamento.getDataOraFine() != null
							&& appuntamento.getDataOraFine().after(
									appuntamento.getDataOra())) {
						tvOraFine.setText(" - "
								+ QuavovelDateUtils.formatTime(getContext(),
										appuntamento.getDataOraFine(), false));
						tvOraFine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					} else {
						tvOraFine.setVisibility(View.GONE);
					}
				}

				// Inserisco, se presente, il titolo
				TextView tvTitolo = (TextView) localView
						.findViewById(R.id.tvTitoloAgenda);
				// A title that is null or only whitespace hides its view instead of leaving an
				// empty line.
				if (appuntamento.getTitolo() != null
						&& appuntamento.getTitolo().trim().length() > 0) {
					tvTitolo.setText(appuntamento.getTitolo());
					tvTitolo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				} else {
					tvTitolo.setVisibility(View.GONE);
				}

				// Inserisco, se presente, il testo
				TextView tvTesto = (TextView) localView
						.findViewById(R.id.tvTestoAgenda);
				if (appuntamento.getTesto() != null
						&& appuntamento.getTesto().trim().length() > 0) {
					tvTesto.setText(Html.fromHtml(appuntamento.getTesto()));
					tvTesto.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				} else {
					tvTesto.setVisibility(View.GONE);
				}

				LinearLayout layoutOraAgenda = (LinearLayout) localView.findViewById(R.id.layout_ora_agenda);
				// The time strip is hidden only when both time texts are empty after trimming.
				String ora = tvOra.getText().toString().trim() + tvOraFine.getText().toString().trim();
				if (ora.isEmpty()) {
					layoutOraAgenda.setVisibility(View.GONE);
				}

				final TextAwesome iv = (TextAwesome) localView.findViewById(R.id.ivEventoCalendario);

				// The icon state comes from the online agenda when a user is logged in (ID_USER
				// above 0), otherwise from the device calendar. The string resource id is stored
				// as the tag so handleCalendar can read the current state.
				if (appuntamento.isMostraOra()) {
					if (ApplicationData.ID_USER() > 0) {
						QuavovelQuery query = new QuavovelQuery();
						query.setFields("count(*) as count");
						query.setTable("my_agenda_view");
						query.setWhere("id_object = " + appuntamento.getId() + " and id_evt_user = " + ApplicationData.ID_USER() );
						query.executeInBackground(new QuavovelQueryCallback() {
							@Override
							public void onComplete(QuavovelQueryResult result) {
								// The count arrives as a Double and is rounded. An empty result
								// counts as 0 and shows the add icon.
								long count = 0;
								if( result.size() > 0 ){
									count = Math.round( (Double) result.get( 0 ).get( "count" ) );
								}
								if( count > 0 ) {
									iv.setText( R.string.fa_calendar_minus_o );
									iv.setTag( Integer.valueOf( R.string.fa_calendar_minus_o ) );
								} else {
									iv.setText( R.string.fa_calendar_plus_o );
									iv.setTag( Integer.valueOf( R.string.fa_calendar_plus_o ) );
								}
								iv.setVisibility( View.VISIBLE );
							}

							@Override
							public void onError(Exception e) {
								// A failed query hides the icon, so the user cannot toggle an
								// unknown state.
								iv.setVisibility( View.GONE );
							}
						});
					} else {
						// Uses the same title rule as handleCalendar (title if non-blank, else the
						// plain text of the HTML body), so the lookup by start time and title
						// matches what was written.
						String titolo = appuntamento.getTitolo() != null && appuntamento.getTitolo().trim().length() > 0 ? appuntamento.getTitolo() : Html.fromHtml("" + appuntamento.getTesto()).toString();
						if( CalendarUtils.findEventInCalendarByStartDate( act, appuntamento.getDataOra(), titolo ) > 0 ) {
							iv.setText( R.string.fa_calendar_minus_o );
							iv.setTag( Integer.valueOf( R.string.fa_calendar_minus_o ) );
						} else {
							iv.setText( R.string.fa_calendar_plus_o );
							iv.setTag( Integer.valueOf( R.string.fa_calendar_plus_o ) );
						}
						iv.setVisibility( View.VISIBLE );
					}
				} else {
					iv.setVisibility(View.GONE);
				}
				// The listener returns false for ACTION_DOWN, so the view's own clickable handling
				// accepts the gesture, and that is what keeps the later ACTION_UP coming to this
				// listener.
				iv.setClickable(true);
				iv.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						boolean res = false;

						// Only releasing the finger toggles the calendar state and consumes the
						// event; DOWN and MOVE pass through.
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							break;
						case MotionEvent.ACTION_UP:

							handleCalendar(iv, appuntamento);
							res = true;
							break;

						case MotionEvent.ACTION_MOVE:
							break;
						}
						return res;
					}
				});

				// Inserisco gli oggetti
				List<Map<String, Object>> oggetti = appuntamento.getOggetti();

				LinearLayout llOggetti = (LinearLayout) localView
						.findViewById(R.id.llOggettiAgenda);
				// getOggetti must not return null here. An empty list hides the container
				// entirely.
				if (oggetti.isEmpty()) {
					// Se non ci sono oggetti nascondi
					llOggetti.setVisibility(View.GONE);
				} else {
					// Inserisco gli oggetti
					for (final Map<String, Object> oggetto : oggetti) {

						// "Id" must hold a Long; any other type throws, and the outer catch then
						// replaces the whole row with an empty View.
						final long idOggetto = (Long) oggetto.get("Id");

						// Inflated against the list's parent only for layout inflation; the cell
						// is attached to llOggetti below.
						final View rlOggetto = inflater
								.inflate(
										R.layout.com_raltalix_oggetto_agenda, parent, false);
						
						// The same drawable is removed on release and restored in the posted
						// Runnable, giving brief tap feedback.
						final Drawable gdCella = ThemeSettings.Cell.getBackgroundDrawableDark();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							rlOggetto.setBackground(gdCella);
						} else {
							rlOggetto.setBackgroundDrawable(gdCella);
						}

						// Adding the cell first lets llOggetti give it LinearLayout params, which
						// the cast below relies on.
						llOggetti.addView(rlOggetto);
						
						// Converts dp to pixels. At density 2.0 this gives 10px of padding and a
						// 5px margin (2.5 × 2).
						int padding = Math.round(5*Utility.getDensity(act));
						int margin = Math.round(2.5f*Utility.getDensity(act));

						LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams) rlOggetto
								.getLayoutParams();
						rlp.setMargins(0, margin, 0, margin);
						rlOggetto.setLayoutParams(rlp);
						rlOggetto.setPadding(padding, padding, padding,
								padding);

						rlOggetto
								.setOnTouchListener(new View.OnTouchListener() {
									@Override
									public boolean onTouch(View v,
											MotionEvent event) {
										boolean result = true;

										// UP and CANCEL are consumed, but only UP opens a screen;
										// MOVE returns false.
										if (MotionEvent.ACTION_UP == event.getAction()
												|| MotionEvent.ACTION_CANCEL == event.getAction()) {

											if (MotionEvent.ACTION_UP == event.getAction()) {
												// The background is cleared at once. Restoring it
												// and starting the activity are posted, so both run
												// after this touch event has been handled.
												rlOggetto.setBackgroundDrawable(null);
												handler.post(new Runnable() {

													@SuppressWarnings("deprecation")
													@Override
													public void run() {
														rlOggetto.setBackgroundDrawable(gdCella);
														Intent i = null;

														TipoOggetto to = null;
														// The type id is read as a string and parsed to a
														// long before looking up the TipoOggetto.
														if (oggetto
																.containsKey("IdTipoOggetto")) {
															String strIdTipoOggetto = oggetto
																	.get("IdTipoOggetto")
																	.toString();
															to = ApplicationData
																	.findTipoOggetto(Long
																			.parseLong(strIdTipoOggetto));
														}

														if (to != null
																&& to.getTag() != null) {
															// These five tags open the object's "Url" in
															// HtmlActivity. This branch is taken only when the
															// object actually carries a "Url" key.
															if ((to.getTag()
																	.equalsIgnoreCase("SURVEY")
																	|| to.getTag()
																	.equalsIgnoreCase("SEND_QUESTIONS")
																	|| to.getTag()
																	.equalsIgnoreCase("BOOKING_SESSION")
																	|| to.getTag()
																	.equalsIgnoreCase("INSTANT_POLL")
																	|| to.getTag()
																	.equalsIgnoreCase("MODULO WEB"))
																	&& oggetto
																	.containsKey("Url")) {
																// When the type requires login and no user is logged
																// in, a login screen opens instead. It is
																// LoginActivity when QR, social and new-user login
																// are all off, otherwise SigninActivity, and
																// HtmlActivity's class name is passed as "clazz"
																// along with the same url extras.
																if (to
																		.isRichiedeLogin()
																		&& ApplicationData.ID_USER() <= 0) {

																	if (!ConfigConstants.USE_QRCODE_LOGIN && !ConfigConstants.USE_SOCIAL_LOGIN && !ConfigConstants.ALLOW_NEW_USER) {
																		i = new Intent(
																				getContext(),
																				LoginActivity.class);
																	} else {
																		i = new Intent(
																				getContext(),
																				SigninActivity.class);
																	}

																	i.putExtra(
																			"clazz",
																			HtmlActivity.class
																			.getName());
																} else {
																	i = new Intent(
																			rlOggetto.getContext(),
																			HtmlActivity.class);
																}
																i.putExtra(
																		"url",
																		oggetto.get(
																				"Url")
																		.toString());
																i.putExtra("TOOLBAR_POSITION", Utility.getHtmlToolbarPositionFromObjKeySet(oggetto));
																i.putExtra("BACK_BUTTON_VISIBLE", Utility.getBackButtonVisibleFromObjKeySet(oggetto));
																i.putExtra("MOSTRA_HEADER", to.isMostraHeader());

																// All web tags except "MODULO WEB" hide the HTML
																// toolbar.
																boolean hideHTMLToolBar = false;
																if (to.getTag()
																		.equalsIgnoreCase("SURVEY")
																		|| to.getTag()
																		.equalsIgnoreCase("SEND_QUESTIONS")
																		|| to.getTag()
																		.equalsIgnoreCase("BOOKING_SESSION")
																		|| to.getTag()
																		.equalsIgnoreCase("INSTANT_POLL")) {
																	hideHTMLToolBar = true;
																}

																i.putExtra("HIDE_HTML_TOOLBAR", hideHTMLToolBar);


															} else if ("Repository"
																	.equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {
																// A "Repository" base type opens MediaActivity at
																// parent id 0, titled with the type name.
																i = new Intent(
																		act,
																		MediaActivity.class);
																i.putExtra(
																		MediaActivity.TITOLO,
																		to.getNomeTipoOggetto());
																i.putExtra(
																		MediaActivity.ID_PARENT,
																		0L);
															} else if ("Link Repository"
																	.equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {
																i = new Intent(
																		act,
																		MediaActivity.class);
																// The folder path is taken from the tapped object,
																// trying the Italian, English and Spanish key names
																// in that order and falling back to an empty string.
																i.putExtra(
																		"_MEDIA_PATH_",
																		oggetto
																		.get("Link Cartella") != null ? (String) oggetto
																				.get("Link Cartella")
																				: oggetto
																				.get("Folder Link") != null ? (String) oggetto
																						.get("Folder Link")
																						: oggetto
																						.get("Link Carpeta") != null ? (String) oggetto
																								.get("Link Carpeta")
																								: "");
															} else {
																// Any other tagged type opens the generic object
																// screen by id.
																i = new Intent(
																		rlOggetto.getContext(),
																		OggettoActivity.class);
																i.putExtra(
																		"IdOggetto",
																		idOggetto);
															}
														} else {
															// Objects with no type id, an unknown type or a null
															// tag always open the generic object screen.
															i = new Intent(
																	rlOggetto.getContext(),
																	OggettoActivity.class);
															i.putExtra(
																	"IdOggetto",
																	idOggetto);
														}

														if (i != null) {
															act.startActivity(i);

														}
													}
												});

											}

											result = true;
										} else if (MotionEvent.ACTION_MOVE == event.getAction()) {
											result = false;
										}
										return result;
									}
								});

						// Trovo gli oggetti con un `@@titolo` e li
						// ordino.. così ho i titoli in cima
						Map<String, Object> tmp = new PositionPreserveMap<String, Object>();
						// First pass puts keys that have a "@@titolo" companion in front, and the
						// second adds the rest. For keys Id, Nome, Nome@@titolo, Luogo, the order
						// becomes Nome and then the remaining keys, relying on PositionPreserveMap
						// keeping insertion order.
						for (String key : oggetto.keySet()) {
							if (oggetto.containsKey(key + "@@titolo")) {
								tmp.put(key, oggetto.get(key));
							}
						}
						for (String key : oggetto.keySet()) {
							if (!tmp.containsKey(key)) {
								tmp.put(key, oggetto.get(key));
							}
						}
						final Map<String, Object> map = tmp;

						LinearLayout ll = (LinearLayout) rlOggetto
								.findViewById(R.id.llDynamicRow);
						final ImageView ivDinamicRow = (ImageView) rlOggetto
								.findViewById(R.id.ivDinamicRow);

						// The image slot stays hidden unless an IMMAGINE field is found below.
						ivDinamicRow.setVisibility(View.GONE);
						rlOggetto.findViewById(R.id.ivDinamicRow)
						.setVisibility(View.GONE);

						TipoOggetto to = null;
						if (oggetto.containsKey("IdTipoOggetto")) {
							String strIdTipoOggetto = oggetto.get(
									"IdTipoOggetto").toString();
							to = ApplicationData.findTipoOggetto(Long
									.parseLong(strIdTipoOggetto));
						}

						// When the type is tagged and the object has any folder-link key (Italian,
						// English or Spanish, ignoring case), the type name becomes the cell's
						// only title and no other fields are listed.
						String repoTitle = "";
						if( to != null && to.getTag() != null ) {
							for (String key : oggetto.keySet()) {
								if( "Link Cartella".equalsIgnoreCase( key ) || "Folder Link".equalsIgnoreCase( key ) || "Link Carpeta".equalsIgnoreCase( key ) )
								{
									repoTitle = to.getNomeTipoOggetto();
									break;
								}
							}
						}

						if( !repoTitle.isEmpty() ) {
							TextView tv = new TextView( localView.getContext());
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							lp.gravity = Gravity.CENTER_VERTICAL;
							lp.rightMargin = (int) (5 * Utility.getDensity(null));
							tv.setLayoutParams(lp);
							tv.setText(repoTitle);
							tv.setTextAppearance(localView.getContext(), R.style.FontTextLista);

							LinearLayout llDynamicRowTitle = (LinearLayout) rlOggetto.findViewById(R.id.llDynamicRowTitle);
							llDynamicRowTitle.addView(tv);
						} else {
							// Booking sessions show just the type name as the title and skip the
							// field list.
							if( to != null && "BOOKING_SESSION".equalsIgnoreCase( to.getTag() ) ) {
								// The cast assumes ll sits inside a RelativeLayout. Centring is
								// applied only when ll has no params yet.
								RelativeLayout.LayoutParams args = (RelativeLayout.LayoutParams)ll.getLayoutParams();
								if( args == null ) {
									args = new RelativeLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
									ll.setGravity( Gravity.CENTER_VERTICAL );
									args.addRule( RelativeLayout.CENTER_VERTICAL );
									ll.setLayoutParams( args );
								}

								TextView tv = new TextView( localView.getContext());
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								lp.gravity = Gravity.CENTER_VERTICAL;
								lp.rightMargin = (int) (5 * Utility.getDensity(null));
								tv.setLayoutParams(lp);
								tv.setText(to.getNomeTipoOggetto());
								tv.setTextAppearance(localView.getContext(), R.style.FontTextLista);

								LinearLayout llDynamicRowTitle = (LinearLayout) rlOggetto.findViewById(R.id.llDynamicRowTitle);
								llDynamicRowTitle.addView(tv);
							} else {
								for (String key : map.keySet()) {

									// A field is shown only if it is not "Id", is not an
									// IdTipoOggetto or "@@" meta key, has no "@@invisible" flag
									// and has a "@@preview" flag. For example, "Luogo" with only
									// "Luogo@@preview" becomes a subtitle line.
									if (!key.equals("Id")
											&& !key.contains("IdTipoOggetto")
											&& !key.contains("@@")
											&& !map.keySet().contains(
											key + "@@invisible")
											&& map.keySet().contains(
											key + "@@preview")) {

										RelativeLayout.LayoutParams args = (RelativeLayout.LayoutParams)ll.getLayoutParams();
										if (args == null) {
											args = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
											ll.setGravity( Gravity.CENTER_VERTICAL);
											args.addRule( RelativeLayout.CENTER_VERTICAL);
											ll.setLayoutParams(args);
										}

										// The "@@type" companion chooses the rendering. A missing
										// type falls through to plain text.
										String type = (String) map.get(key + "@@type");

										if ("IMMAGINE".equalsIgnoreCase(type) ) {

											ivDinamicRow
											.setVisibility(View.VISIBLE);

											rlOggetto
											.findViewById(
													R.id.ivDinamicRow)
													.setVisibility(View.VISIBLE);

											(new Thread( new Runnable() {
												@Override
												public void run() {

													// The drawable is built off the UI thread and set
													// through the handler. Any failure is printed and
													// marks the row as not cacheable.
													try {

														final Drawable drw = Utility.createDrawable(map.get(key).toString(), 1);
														handler.post(new Runnable() {
															@Override
															public void run() {
																ivDinamicRow.setImageDrawable(drw);
															}
														});
													} catch (Throwable e) {
														e.printStackTrace();
														System.gc();
														error = true;
													}
												}
											}) ).start();

										} else {

											// Add an  item
											TextView tv = new TextView(localView.getContext());

											LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
											lp.gravity = Gravity.CENTER_VERTICAL;
											lp.rightMargin = (int) (5 * Utility.getDensity(null));
											tv.setLayoutParams(lp);
											// Values are shown through toString. For type DATA the
											// value must be a Date and is formatted with the
											// device's date format.
											String str = map.get(key).toString();
											if( "DATA".equalsIgnoreCase(type) ) {
												str = DateFormat.getDateFormat(localView.getContext()).format( (Date)map.get(key) );
											}
											tv.setText(str);

											// Fields flagged "@@titolo" go to the title line in
											// list style; all others go to the subtitle line.
											if (map.containsKey(key + "@@titolo")) {
												tv.setTextAppearance(localView.getContext(), R.style.FontTextLista);

												LinearLayout llDynamicRowTitle = (LinearLayout) rlOggetto
														.findViewById(R.id.llDynamicRowTitle);

												llDynamicRowTitle.addView(tv);
											} else {
												tv.setTextAppearance(localView.getContext(), R.style.FontText);

												LinearLayout llDynamicRowSubtitle = (LinearLayout) rlOggetto
														.findViewById(R.id.llDynamicRowSubtitle);

												llDynamicRowSubtitle.addView(tv);
											}

										}

									}

								}
							}
						}


					}
				}

				// The row background comes from the theme and is applied with the API matching the
				// SDK level.
				Drawable gd = ThemeSettings.Cell.getBackgroundDrawable();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					localView.setBackground( gd );
				} else {
					localView.setBackgroundDrawable(  gd );
				}
				
				// The row is not yet attached to a parent, so getRootView returns the row itself
				// and the app font is applied only to it.
				ViewGroup view = (ViewGroup) localView.getRootView();
				Utility.setAppFont(view, localView.getContext());

				// A row whose image decoding has already failed is not cached, so it is rebuilt
				// the next time it is shown.
				if (!error)
					views.put(position, localView);
				
				// For event id 302 both the calendar icon and the list arrow are hidden, after
				// caching, on the same view instance.
				if( ApplicationData.ID_EVENTO() == 302L ) {
					iv.setVisibility(View.GONE);
					localView.findViewById( R.id.ivFrecciaLista ).setVisibility(View.GONE);
				}

				// The arrow stays only when the detail's plain text is longer than 5 characters
				// after trimming. For example, "<p>ok</p>" gives "ok" (2 characters) and hides it.
				String body = null;
				if( appuntamento.getDettaglio() != null ) {
					String tmp = Html.fromHtml( appuntamento.getDettaglio() ).toString();
					if( tmp.trim().length() > 5 ) {
						body = appuntamento.getDettaglio().trim();
					}
				}
				if( body == null ) {
					localView.findViewById( R.id.ivFrecciaLista ).setVisibility(View.GONE);
				}

				// The theme text colour is applied to all text in the row, and for event 426 the
				// calendar icon then gets its own colour.
				Utility.setViewGroupTextColor((ViewGroup)localView, ThemeSettings.Cell.textColor());
				if ( ApplicationData.ID_EVENTO()  == 426)
				{
					iv.setTextColor(Color.parseColor("#f15a2f"));
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				// This placeholder is not put in the cache, so the position is rebuilt on the next
				// call.
				localView = new View(this.act);
			}
		}
		return localView;
	}

	/**
	 * Toggles an appointment between added and removed, choosing the direction from the icon's
	 * tag. Adding may write the device calendar (after confirmation) and the online agenda;
	 * removing clears whichever of the two holds it, and the icon is flipped only when something
	 * changed.
	 */
	private void handleCalendar(final TextAwesome iv, final Appuntamento appuntamento){
		try {
			String titolo = appuntamento.getTitolo();
			// The title falls back to the plain text of the body, matching the title used when the
			// device event was created.
			if (titolo == null || titolo.trim().length() == 0) {
				titolo = Html.fromHtml(appuntamento.getTesto()).toString();
			}
			final String titoloFinal = titolo;

			// The tag is set in getView only when the icon is shown; a missing or non-Integer tag
			// throws and is caught at the end.
			if (((Integer) iv.getTag()).intValue() == R.string.fa_calendar_plus_o) {

				// The confirmation dialog appears only when no device event has this start time and title.
				// The online agenda update below runs either way, without waiting for the dialog.
				if( CalendarUtils.findEventInCalendarByStartDate( act, appuntamento.getDataOra(), titoloFinal ) <=0 ) {

					new AlertDialog.Builder(act)
							.setTitle(R.string.app_name)
							.setMessage(R.string.add_event_device_calendar)
							.setCancelable(true)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

									// Request code 1 is used for the calendar permissions. Without
									// both permissions nothing is written, and the icon stays
									// unchanged this time.
									boolean hasPermission = Utility.checkPermissions(act, 1, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
									if (hasPermission) {
										addSessionToDeviceCalendar(appuntamento, titoloFinal);

										// The check skips the icon update if the online branch
										// below has already flipped it.
										if (((Integer) iv.getTag()).intValue() != R.string.fa_calendar_minus_o) {
											act.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													iv.setText(R.string.fa_calendar_minus_o);
													iv.setTag(Integer.valueOf(R.string.fa_calendar_minus_o));
												}
											});
										}
									}
								}
							})
							.setNegativeButton(android.R.string.no, null).show();
				}

				//AGGIORNA AGENDA ON LINE
				if (ApplicationData.ID_USER() > 0 && ApplicationData.findSessionInMyAgenda(appuntamento.getId()) == null ) {

					// Aggiungo l'evento alla agenda
					final MyAgendaView session = ApplicationData.addSessionToMyAgenda(appuntamento);

					// Nothing is sent, and the icon is not changed, when the local agenda returns
					// no session or there is no network. The local agenda entry is added before
					// that check either way.
					if( session != null && IoUtils.isNetworkConnected() )
					{
						final EvtUserAgenda evtUserAgenda = new EvtUserAgenda();
						evtUserAgenda.setIdAgenda(session.getIdObject());
						evtUserAgenda.setIdEvtUser(session.getIdUtente());
						evtUserAgenda.setIdTipoMyAgenda(session.getTypeMyAgenda());
						evtUserAgenda.setNote("");

						(new Thread( new Runnable() {
							@Override
							public void run() {

								// execute() runs the request synchronously, which is why it sits
								// on its own thread. An IOException is only printed.
								String authCookie = Utility.loadUserPreference( act, "AUTH_COOKIE" );
								QuavovelService apiService = ServiceFactory.getService();
								Call<EvtUserAgenda> call = apiService.saveSessionToMyAgenda( authCookie, evtUserAgenda );
								try {
									call.execute();

								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}) ).start();

						// The icon switches right after the thread starts, without waiting for the
						// server's reply.
						if(((Integer) iv.getTag()).intValue()!=R.string.fa_calendar_minus_o)
						{
							act.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									iv.setText(R.string.fa_calendar_minus_o);
									iv.setTag(Integer.valueOf(R.string.fa_calendar_minus_o));
								}
							});

						}

					}
				} //end if UTENTE CONNESSO

			} else if (((Integer) iv.getTag()).intValue() == R.string.fa_calendar_minus_o) {

				// Set when either the device calendar or the online agenda lost the entry; it
				// drives the icon reset below.
				boolean removed = false;
				// Rimuovo l'evento dalla calendario del device se presente
				if( CalendarUtils.findEventInCalendarByStartDate( act, appuntamento.getDataOra(), titoloFinal ) > 0 ) {
					removeSessionFromDeviceCalendar( appuntamento, titoloFinal );
					removed = true;
				}

				//AGGIORNA AGENDA ON LINE
				if (ApplicationData.ID_USER() > 0 && ApplicationData.removeSessionFromMyAgenda(appuntamento.getId())) {
					// The id is captured for the worker thread, which reads ID_USER only when it
					// runs.
					final long sessionId = appuntamento.getId();

					(new Thread( new Runnable() {
						@Override
						public void run() {
							QuavovelService apiService = ServiceFactory.getService();
							String authCookie = Utility.loadUserPreference( act, "AUTH_COOKIE" );

							Call<ServiceResponse<Object>> call = apiService.removeSessionFromMyAgenda(authCookie, sessionId, ApplicationData.ID_USER() );
							try {
								// The request runs synchronously on this worker thread. Its
								// response body is read but not used here, and an IOException is
								// only printed.
								Response<ServiceResponse<Object>> response = call.execute();
								ServiceResponse<Object> serviceResponse = response.body();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}) ).start();
					removed = true;
				}

				// The icon goes back to "add" only if at least one removal happened.
				if( removed ) {
					act.runOnUiThread( new Runnable() {
						@Override
						public void run() {
							iv.setText( R.string.fa_calendar_plus_o );
							iv.setTag( Integer.valueOf( R.string.fa_calendar_plus_o ) );
						}
					});
				}
			}
		} catch (Throwable e) {
			// Any failure, including a missing tag or a missing body for the title fallback, is
			// only printed and leaves the icon as it was.
			e.printStackTrace();
		}
	}

}
