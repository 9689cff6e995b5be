/*
 * Abstract base activity that the app's screens build on. onCreate colours the system bars, starts
 * an analytics session when the current event has a tracking id, and registers local broadcast
 * receivers for UI refreshes and incoming chat and push messages. setContentView then builds the
 * navigation drawer, themed action bar, header image and window background from the global event
 * data. The static createIntentForTO and avviaActivity turn a tapped TipoOggetto module into an
 * Intent and launch it, diverting to sign-in when the module needs login, and the overridden
 * startActivity checks account and password expiry before each launch made through this activity.
 * QR code check-in is chained through onActivityResult with three request codes, and
 * qrCodeReaderTo remembers the module so each result dialog can reopen the scanner.
 */
package com.raltalix.quavovel.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.garvezo.pushnotifications.PushManager;
import com.garvezo.pushnotifications.callbacks.AsyncCallback;
import com.garvezo.pushnotifications.dto.MessagesCount;
import com.garvezo.pushnotifications.dto.PushMessage;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.client.android.CaptureActivity;
import com.raltalix.quavovel.ConfigConstants;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.IQuavovelContext;
import com.raltalix.quavovel.application.TaskCompleteHandler;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.Appuntamento;
import com.raltalix.quavovel.domain.models.CarriedOutCheckIn;
import com.raltalix.quavovel.domain.models.Evento;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.Funzione;
import com.raltalix.quavovel.domain.models.ListItem;
import com.raltalix.quavovel.domain.models.SessioneCheckin;
import com.raltalix.quavovel.domain.models.Statistica;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.domain.services.CheckInService;
import com.raltalix.quavovel.domain.services.MediolanumWowButtonService;
import com.raltalix.quavovel.exceptions.InternetConnectionException;
import com.raltalix.quavovel.gateways.MediolanumGateway;
import com.raltalix.quavovel.gateways.WebApiGateway;
import com.raltalix.quavovel.synchro.ContentDownloader;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.adapters.navigation.NavigationDrawerManager;
import com.raltalix.quavovel.ui.components.StatsManager;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.readystatesoftware.viewbadger.BadgeView;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public abstract class DeaActivity extends FragmentActivity {

	/**
	 * Request codes matched in onActivityResult. The session picker returns the chosen check-in
	 * session, the movement chooser returns a filter and opens the scanner, and the scanner
	 * returns the decoded code for check-in.
	 */
	private static final int SESSIONI_REQUEST_CODE = 101;
    private static final int QRCODE_REQUEST_CODE = 102;
    private static final int MOVEMENT_TYPE_REQUEST_CODE = 103;

    /**
     * Only showDialogReceiver handles this action, and only while the activity is resumed; the
     * extras keys below are read back by hideActionBar, showHeaderImage and showBackButton.
     */
    public static final String ACTION_SHOW_MESSAGE_DIALOG = "com.quavovel.SHOW_DIALOG";
    public static final String PARAM_NAME_MOSTRA_ACTIONBAR = "MOSTRA_ACTION_BNAR";
    public static final String PARAM_NAME_MOSTRA_HEADER = "MOSTRA_HEADER";
	/**
	 * Carries a String, not a boolean; showBackButton treats only "S" (any case) as visible.
	 */
	public static final String PARAM_BACK_BUTTON_VISIBLE = "BACK_BUTTON_VISIBLE";

	/**
	 * Static and shared by every instance. 0 means no fixed background, so fillBackground loads
	 * the event's remote background instead. The event-548 block in the click listener only writes
	 * it while it is still 0, so the first qualifying tap decides the value.
	 */
	public static int BACKGROUND_RES_ID = 0;

    /**
     * Set when a "QR Code Reader" module is tapped, so that every check-in result dialog can
     * reopen the scanner with the same module; onCreate resets it to null.
     */
    private TipoOggetto qrCodeReaderTo;
	/**
	 * Stays null unless the loaded event has a non-blank analytics id; onDestroy stops the session
	 * and clears it.
	 */
	private GoogleAnalyticsTracker tracker;
	private TextToSpeech tts;

	/**
	 * Null until setContentView creates it, so callers that can run earlier (updateUI, onStart,
	 * the badge callback) check for null first.
	 */
	private NavigationDrawerManager mDrawerManager;
    /**
     * Assigned by buildActionBar; its view tag holds the BadgeView that updateBadgeCount creates
     * lazily.
     */
    private TextAwesome mMenuButton;
	/**
	 * Built when the activity is constructed, so it posts to the thread that created the activity;
	 * subclasses reach it through getHandler.
	 */
	protected Handler handler = new Handler();

	/**
	 * Created only by createFbCallbackManager; onActivityResult forwards results to it when it is
	 * non-null.
	 */
	private CallbackManager fbCallbackManager;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so this receiver and mMessageReceived
	 * also fire while the activity is paused or stopped; both route to onPushMessageReceived.
	 */
	private BroadcastReceiver mChatReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPushMessageReceived(context, intent);
        }
    };
    private BroadcastReceiver mMessageReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPushMessageReceived(context, intent);
        }
    };
    /**
     * Unlike the received-message receivers, this one and mMessageOpened are registered in
     * onResume and removed in onPause, so only the foreground instance opens a tapped message.
     */
    private BroadcastReceiver mChatOpened = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPushMessageOpened(context, intent);
        }
    };
    private BroadcastReceiver mMessageOpened = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPushMessageOpened(context, intent);
        }
    };

	/**
	 * Listens for the UPDATE_UI action for the whole lifetime set by onCreate and onDestroy,
	 * rebuilding drawer, action bar and header.
	 */
	private BroadcastReceiver mUpdateUIReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUI();
		}
	};

	/**
	 * Shows the intent's "subject" extra in an alert. On OK the received broadcast intent itself
	 * is reused: its class is set and its action cleared, so every extra it carried goes along to
	 * MessaggioActivity as an explicit launch.
	 */
	private BroadcastReceiver showDialogReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			new AlertDialog.Builder(DeaActivity.this)
					.setTitle(R.string.app_name)
					.setMessage(intent.getStringExtra("subject"))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							intent.setClass(DeaActivity.this, MessaggioActivity.class);
							intent.setAction(null);
							startActivity(intent);
						}
					})
					.show();
		}
	};

	/**
	 * Returns a listener for home buttons whose tag is a Funzione. It picks one of four paths: the
	 * special button at index 4 for event 453, a toast when the function has no modules
	 * (suppressed for events 222 and 453), createIntentForTO for a single module, or
	 * TipoOggettoListaActivity listing several modules. It then clears a pending module badge, may
	 * choose the event-548 background, and launches through avviaActivity.
	 */
	public View.OnClickListener getFunzioniClickListener() {
		return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Funzione f = (Funzione) v.getTag();
                Intent i = null;
                Statistica stat = null;

                // Position of this function in ApplicationData.getFunzioni(), found by id, or -1
                // when it is not in the list; 4 means the fifth entry.
                int idxOfFun = getIndexOfFunzione(f);
                if (ApplicationData.ID_EVENTO() == 453 && idxOfFun == 4) {
                    handleMediolanumWowButton();

                } else if (f.getTipiOggetto().size() == 0) {

                    if (ApplicationData.ID_EVENTO() != 222 && ApplicationData.ID_EVENTO() != 453)
                        Utility.showToast(DeaActivity.this, getString(R.string.no_feature_in_button));

                } else if (f.getTipiOggetto().size() == 1) {

                    TipoOggetto to = f.getTipiOggetto().get(0);
                    i = createIntentForTO(tracker, DeaActivity.this, to);
                    // Stays 0 when the module has no objects or "Id" is not a Long; the exception
                    // is swallowed so the statistic is still recorded, with id 0.
                    Long idPerStat = 0L;
                    try {
                        idPerStat = (Long) (to.getOggetti().get(0)).get("Id");
                    } catch (Exception ex) {
                    }
                    stat = new Statistica(DeaActivity.this, idPerStat, StatsManager.StatsType.FUNZIONE, 0L, StatsManager.StatsType.HOME);

                } else {

                    // Several modules: the list screen receives the function id, and the statistic
                    // uses the function id instead of an object id.
                    i = new Intent(DeaActivity.this, TipoOggettoListaActivity.class);
                    i.putExtra("IdFunzione", f.getId());
					stat = new Statistica(DeaActivity.this, f.getId(), StatsManager.StatsType.FUNZIONE, 0L, StatsManager.StatsType.HOME);
                }

                // Passed to avviaActivity only for single-module functions; with null (the
                // multi-module path) avviaActivity skips the login check.
                TipoOggetto too = null;
                if (f.getTipiOggetto() != null && f.getTipiOggetto().size() == 1) {
                    too = f.getTipiOggetto().get(0);
                }
            
                // reset the badgecount for the moduleid
                String moduleIds = getQuavovelContext().getPrefHelper().moduleToBadge();
                // The match is a substring test of each module id against the stored string. The
                // first hit zeroes the stored badge count, hides this button's tv_badge view and
                // stops the loop.
                for( int k=0; k<f.getTipiOggetto().size(); k++) {
                    if(moduleIds.contains(String.valueOf(f.getTipiOggetto().get(k).getId()))) {
                        getQuavovelContext().getPrefHelper().moduleToBadgeCount(0);
                        View badge = v.findViewById(R.id.tv_badge);
                        if(badge!=null)
                           badge.setVisibility(View.GONE);
                        break;
                    }
                }

				// For event 548 only, and only when an intent was produced, function ids 4520 to
				// 4527 each map to one drawable that later screens pick up in fillBackground;
				// other ids leave the value at 0.
				if (ApplicationData.ID_EVENTO() == 548 && BACKGROUND_RES_ID == 0 && i != null) {
					if (f.getId() == 4520) {
						BACKGROUND_RES_ID = R.drawable.ev548_info;
					} else if (f.getId() == 4521) {
						BACKGROUND_RES_ID = R.drawable.ev548_relators;
					} else if (f.getId() == 4522) {
						BACKGROUND_RES_ID = R.drawable.ev548_agenda;
					} else if (f.getId() == 4523) {
						BACKGROUND_RES_ID = R.drawable.ev548_documents;
					} else if (f.getId() == 4524) {
						BACKGROUND_RES_ID = R.drawable.ev548_chat;
					} else if (f.getId() == 4525) {
						BACKGROUND_RES_ID = R.drawable.ev548_gamification;
					} else if (f.getId() == 4526) {
						BACKGROUND_RES_ID = R.drawable.ev548_social;
					} else if (f.getId() == 4527) {
						BACKGROUND_RES_ID = R.drawable.ev548_spaker_reserved_area;
					}
				}

                // avviaActivity does nothing when i is null, which covers the toast paths and the
                // module types that createIntentForTO handles directly.
                avviaActivity(DeaActivity.this, stat, too, i);
            }
        };
	}

	/**
	 * Records the statistic and launches the intent; a null intent is a no-op and records nothing.
	 * When the module needs login and no full user is loaded, it opens SigninActivity with the
	 * target class name in "clazz" and copies only String, Long, Integer, Double and Boolean
	 * extras, so other extra types are not carried over. Exceptions during launch are caught: the
	 * sign-in path drops them silently and the others print the stack trace.
	 */
	public static void avviaActivity(DeaActivity act, Statistica stat, TipoOggetto to, Intent i) {
		if(i!=null) {

			// The statistic is queued before the launch, so it is counted even if startActivity
			// then throws.
			if (stat != null) 
				StatsManager.getInstance().addStats(stat);

			if (to != null) {
				if (to.isRichiedeLogin() && ApplicationData.USER_FULL() == null) {
					try {
						Intent intent = new Intent(act, SigninActivity.class);
						intent.putExtra("clazz", i.getComponent().getClassName());
						Bundle b = i.getExtras();
						if (b != null) {
							for (String key : b.keySet()) {
								Object value = b.get(key);
								if (value instanceof String) {
									intent.putExtra(key, b.getString(key));
								} else if (value instanceof Long) {
									intent.putExtra(key, b.getLong(key));
								} else if (value instanceof Integer) {
									intent.putExtra(key, b.getInt(key));
								} else if (value instanceof Double) {
									intent.putExtra(key, b.getDouble(key));
								} else if (value instanceof Boolean) {
									intent.putExtra(key, b.getBoolean(key));
								}
							}
						}
						act.startActivity(intent);
					} catch (Exception e) {

					}
				} else {
					try {
						act.startActivity(i);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				try {
					act.startActivity(i);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Turns a module into the Intent for its screen by testing tag, label and base type in a fixed
	 * order where the first match wins. It returns null when no event is loaded, when a branch
	 * acts on its own (event switch, session picker, QR reader, alerts) or when the module lacks
	 * the data a branch needs. Each non-null result gets the module's show-header flag.
	 */
	public static Intent createIntentForTO(GoogleAnalyticsTracker tracker, DeaActivity act, TipoOggetto to) {
		Intent i = null;

		if (ApplicationData.evento() != null) {

			if (tracker != null) {
				// Page name is "android_" plus event id plus module name; for event 42 and module
				// "Agenda" it tracks "android_42_Agenda". The four custom variables are set again
				// before each page view.
				String track = "android_" + ApplicationData.evento().getId() + "_" + to.getNomeTipoOggetto();
                tracker.setCustomVar(1, "UDID", Utility.getDeviceId(act), 1);
                tracker.setCustomVar(2, "iOS Version", ApplicationData.USER(), 1);
                tracker.setCustomVar(3, "App Version", Utility.getAppVersion(act), 1);
                tracker.setCustomVar(4, "Event ID", ApplicationData.evento().getId() + "", 3);
				tracker.trackPageView(track);
			}

			// Beacon check-in is recognised by tag, by two exact labels (any case) or by a
			// lowercased label containing "beacon" together with one of three spellings of
			// check-in; "Beacon Check_In Hall" matches through the last test.
			if ("CHECKIN_BEACON".equalsIgnoreCase(to.getTag())
					|| "Check-In".equalsIgnoreCase(to.getLabelTipoOggetto())
					|| "Check-In Beacon".equalsIgnoreCase(to.getLabelTipoOggetto())
					|| (to.getLabelTipoOggetto()!=null && to.getLabelTipoOggetto().toLowerCase().contains("checkin") && to.getLabelTipoOggetto().toLowerCase().contains("beacon"))
					|| (to.getLabelTipoOggetto()!=null && to.getLabelTipoOggetto().toLowerCase().contains("check-in") && to.getLabelTipoOggetto().toLowerCase().contains("beacon"))
					|| (to.getLabelTipoOggetto()!=null && to.getLabelTipoOggetto().toLowerCase().contains("check_in") && to.getLabelTipoOggetto().toLowerCase().contains("beacon"))
					) {

				// Needs a default adapter that is enabled and a device with the Bluetooth LE
				// feature; otherwise an alert is shown and i stays null.
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				if (adapter != null && adapter.isEnabled() && act.getPackageManager().hasSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE)) {
					i = new Intent(act, BeaconSessionListActivity.class);
				} else {
					new AlertDialog.Builder(act)
							.setTitle(R.string.app_name)
							.setMessage(R.string.beacon_nobluethoot)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
				}

			} else if ("NETWORKING".equalsIgnoreCase(to.getTag())) {

				// Networking opens when either flag is on. Without a user it goes to
				// SigninActivity if any of the three sign-up modes is enabled, else to
				// LoginActivity, with "clazz" naming NetworkingActivity as the target. With
				// NETWORKING on, a user whose chat is off gets an alert whose OK opens
				// ProfileActivity and i stays null; with only LEAD_RETRIEVAL on, the chat setting
				// is not checked.
				EvtUser evtUser = ApplicationData.USER_FULL();
				if (ConfigConstants.NETWORKING || ConfigConstants.LEAD_RETRIEVAL) {
					if (evtUser == null) {
						if (ConfigConstants.USE_QRCODE_LOGIN || ConfigConstants.USE_SOCIAL_LOGIN || ConfigConstants.ALLOW_NEW_USER)
							i = new Intent(act, SigninActivity.class);
						else
							i = new Intent(act, LoginActivity.class);

						i.putExtra("clazz", NetworkingActivity.class.getName());
					} else {
						if (ConfigConstants.NETWORKING) {
							if (!evtUser.isChat()) {
                                // Final copy so the anonymous dialog listener can use the activity
                                // as its Context.
                                final Context act2 = act;
								Utility.showAlert(act, R.string.please_enable_chat, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = new Intent(act2, ProfileActivity.class);
                                        intent.putExtra("clazz", NetworkingActivity.class.getName());
                                        act2.startActivity(intent);
                                    }
                                });
							} else {
								i = new Intent(act, NetworkingActivity.class);
							}
						} else {
							i = new Intent(act, NetworkingActivity.class);
						}
					}
				} else {
					Utility.showAlert(act, R.string.networking_not_available);
				}

			} else if ("USER_PROFILE".equalsIgnoreCase(to.getTag())) {

				i = new Intent(act, ProfileActivity.class);
				// Event 361 gets a profile screen without the logout button.
				if (ApplicationData.ID_EVENTO() == 361) {
					i.putExtra("HIDE_LOGOUT_BUTTON", true);
				}

			} else if ("SESSION_CALENDAR".equalsIgnoreCase(to.getTag())) {

				i = new Intent(act, SessionCalendarActivity.class);
				i.putExtra("TITLE", to.getLabelTipoOggetto());

			} else if ("USER_QRCODE".equalsIgnoreCase(to.getTag())) {

				// Logged-out users go through LoginActivity with MyQrActivity named as the target
				// in "clazz".
				if (ApplicationData.USER_FULL() == null) {
					i = new Intent(act, LoginActivity.class);
					i.putExtra("clazz", MyQrActivity.class.getName());
				} else {
					i = new Intent(act, MyQrActivity.class);
				}

			} else if ("USER_LIST".equalsIgnoreCase(to.getTag())) {

				i = new Intent(act, PartecipantsActivity.class);
				i.putExtra("TITLE", to.getLabelTipoOggetto());

			} else if ("PHOTO_GALLERY".equalsIgnoreCase(to.getTag())) {

				i = new Intent(act, DgvGalleryActivity.class);
				i.putExtra("ID_TO", to.getIdTipoOggetto());

			} else if ("HELP_DESK".equalsIgnoreCase(to.getTag())) {

				// The first object's "ID EVT USER" names the help-desk user. Any other user gets a
				// chat with that user, through LoginActivity first when ID_USER is 0 or less; the
				// help-desk user itself goes to NetworkingActivity. With no objects or no such
				// key, i stays null.
				if (to.getOggetti() != null && !to.getOggetti().isEmpty() && to.getOggetti().get(0).containsKey("ID EVT USER")) {
					// Parsed from toString, so a numeric or a string value both work; a
					// non-numeric value throws NumberFormatException out of this method.
					long idUser = Long.parseLong(to.getOggetti().get(0).get("ID EVT USER").toString());
					if (ApplicationData.ID_USER() != idUser) {
						if (ApplicationData.ID_USER() <= 0) {
							i = new Intent(act, LoginActivity.class);
							i.putExtra("clazz", "com.raltalix.quavovel.activities.ChatActivity");
						} else {
							i = new Intent(act, ChatActivity.class);
						}
						i.putExtra("idUser", idUser);
						i.putExtra("CHAT_TITLE", to.getLabelTipoOggetto());
					} else {
						i = new Intent(act, NetworkingActivity.class);
					}
				}

			} else if ("Flickr".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {

				i = new Intent(act, FlickrActivity.class);
				// Uses the first object's "Id", which must be a Long for the cast to succeed.
				Long id = (Long) to.getOggetti().get(0).get("Id");
				i.putExtra("id", id);

			} else if ("Twitter".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {
				// Twitter modules open nothing
			} else if ("Lista".equalsIgnoreCase(to.getTipoBaseTipoOggetto())
					|| "List".equalsIgnoreCase(to.getTipoBaseTipoOggetto())
					|| "GRUPPO".equalsIgnoreCase(to.getTipoBaseTipoOggetto())
					|| "GROUP".equalsIgnoreCase(to.getTipoBaseTipoOggetto())
					) {

				// More than one object opens the list with function id 0 and the module name as
				// title; exactly one passes its "idList" string; an empty list leaves i null.
				List<Map<String, Object>> oggetti = to.getOggetti();
				if (oggetti.size() > 1) {
					i = new Intent(act, TipoOggettoListaActivity.class);
					i.putExtra("IdFunzione", 0l);
					i.putExtra("titolo", to.getNomeTipoOggetto());
				} else if (!oggetti.isEmpty()) {
					String ids = (String) oggetti.get(0).get("idList");
					i = new Intent(act, TipoOggettoListaActivity.class);
					i.putExtra("idList", ids);
					i.putExtra("titolo", to.getNomeTipoOggetto());
				}

			} else if ("FLASH_LIGHT".equalsIgnoreCase(to.getTag())) {

				i = new Intent(act, FlashActivity.class);
				// This branch passes getId(), while the Agenda and list branches pass
				// getIdTipoOggetto().
				i.putExtra("IdTipoOggetto", to.getId());

			} else if ("Agenda".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {

				i = new Intent(act, AgendaActivity.class);
				i.putExtra("IdTipoOggetto", to.getIdTipoOggetto());
				i.putExtra("titolo", to.getNomeTipoOggetto());
				// The agenda intent is discarded, with a toast, when ApplicationData holds no
				// appointments for this module type.
				List<Appuntamento> apps = ApplicationData.findAgenda(to.getIdTipoOggetto());
				if (apps == null || apps.size() == 0) {
					i = null;
					Utility.showToast(act, act.getString(R.string.no_feature_in_button));
				}

			} else if ("Repository".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {

				i = new Intent(act, MediaActivity.class);
				i.putExtra(MediaActivity.TITOLO, to.getNomeTipoOggetto());
				// The media screen starts from parent id 0, titled with the module name.
				i.putExtra(MediaActivity.ID_PARENT, 0l);

			} else if ("Cambio Evento".equalsIgnoreCase(to.getTipoBaseTipoOggetto())
					|| "Switch Event".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {

				// The switch happens at once through cambioEvento on the first object, and i stays
				// null so avviaActivity launches nothing.
				act.cambioEvento(to.getOggetti().get(0));

			} else if ("Check-In session".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {

				act.sessioniCheckin();

			} else if ("QR Code Reader".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {

                // Clearing the direct-open flag makes qrCodeReader show the movement chooser again
                // for a session that allows check-out; the module is stored so result dialogs can
                // reopen the scanner.
                act.getQuavovelContext().getPrefHelper().qrCodeReaderDirectOpen(false);
                act.qrCodeReaderTo = to;
				act.qrCodeReader(to);

			} else if (to.getTipoBaseTipoOggetto().equalsIgnoreCase("SOCIAL") && to.getOggetti().size() == 0) {

				// Logged-in users open the wall in HtmlActivity; others go to SigninActivity or
				// LoginActivity by the same sign-up rule as networking, with HtmlActivity named in
				// "clazz" so the extras added below still reach it after login.
				if (ApplicationData.USER_FULL() != null)
					i = new Intent(act, HtmlActivity.class);
				else {
					if (ConfigConstants.USE_QRCODE_LOGIN || ConfigConstants.USE_SOCIAL_LOGIN || ConfigConstants.ALLOW_NEW_USER)
						i = new Intent(act, SigninActivity.class);
					else
						i = new Intent(act, LoginActivity.class);
					i.putExtra("clazz", HtmlActivity.class.getName());
				}

				String titolo = "";
				if (to.getLabelTipoOggetto() != null)
					titolo = to.getLabelTipoOggetto();
				// Applies the "@@titolo" title override and the toolbar and back-button settings
				// from the first object when objects exist.
				if (to.getOggetti().size() > 0) {
					Map<String, Object> obj = to.getOggetti().get(0);
					for (String k : obj.keySet()) {
						// A key k is the title when its companion key k + "@@titolo" holds true,
						// as a Boolean or a string, since concatenating with "" yields "true"
						// either way. For {"Nome":"Wall","Nome@@titolo":true} the title becomes
						// "Wall".
						String v = "" + obj.get(k + "@@titolo");
						if ("true".equalsIgnoreCase(v)) {
							titolo = "" + obj.get(k);
							break;
						}
					}
					
					String param = Utility.getHtmlToolbarPositionFromObjKeySet(obj);
					i.putExtra("TOOLBAR_POSITION", param);
						
					param = Utility.getBackButtonVisibleFromObjKeySet(obj);
					i.putExtra(PARAM_BACK_BUTTON_VISIBLE, param);
				}

				i.putExtra("titolo", titolo);
				i.putExtra("IS_MODULO_SOCIAL", true);

				String url = "https://export.eventhub.example/social/wall.aspx";
				// With SOCIAL_FILTER_POSTS on, the fixed wall URL gets the UPO=1 query parameter.
				if( ConfigConstants.SOCIAL_FILTER_POSTS ) 
					url += "?UPO=1";
				i.putExtra("url", url);

			} else if (to.getTipoBaseTipoOggetto().equalsIgnoreCase("SOCIAL") && to.getOggetti().size() == 1) {

				if (ApplicationData.USER_FULL() != null)
					i = new Intent(act, HtmlActivity.class);
				else {
					if (ConfigConstants.USE_QRCODE_LOGIN || ConfigConstants.USE_SOCIAL_LOGIN || ConfigConstants.ALLOW_NEW_USER)
						i = new Intent(act, SigninActivity.class);
					else
						i = new Intent(act, LoginActivity.class);
					i.putExtra("clazz", HtmlActivity.class.getName());
				}

				String titolo = "";
				if (to.getLabelTipoOggetto() != null)
					titolo = to.getLabelTipoOggetto();

				Map<String, Object> obj = to.getOggetti().get(0);
				for (String k : obj.keySet()) {
					String v = "" + obj.get(k + "@@titolo");
					if ("true".equalsIgnoreCase(v)) {
						titolo = "" + obj.get(k);
						break;
					}
				}

				i.putExtra("titolo", titolo);
				i.putExtra("IS_MODULO_SOCIAL", true);
				
				String param = Utility.getHtmlToolbarPositionFromObjKeySet(obj);
				i.putExtra("TOOLBAR_POSITION", param);
					
				param = Utility.getBackButtonVisibleFromObjKeySet(obj);
				i.putExtra(PARAM_BACK_BUTTON_VISIBLE, param);
				
				// The URL comes from "Url", else "url". A relative value gets the export host
				// prefixed, and UPO=1 is added with "&" if a query already exists: "wall.aspx?x=1"
				// becomes host + "wall.aspx?x=1&UPO=1".
				String url = (String) to.getOggetti().get(0).get("Url");
				if(url == null)
					url = (String) to.getOggetti().get(0).get("url");
				if( ! url.startsWith("http")) 
					url = "https://export.eventhub.example/" + url;
				
				if( ConfigConstants.SOCIAL_FILTER_POSTS ) {
					if( ! url.contains("?") )
						url += "?UPO=1";
					else
						url += "&UPO=1";
				}
				i.putExtra("url", url);

			} else if (to.getOggetti().size() == 1) {

				if (to.getOggetti().get(0).containsKey("idList")) {

					String ids = (String) to.getOggetti().get(0).get("idList");
					i = new Intent(act, TipoOggettoListaActivity.class);
					i.putExtra("idList", ids);
					i.putExtra("titolo", to.getNomeTipoOggetto());

				} else {

					if ("Modulo web".equalsIgnoreCase(to.getTipoBaseTipoOggetto()) 
							|| "Web module".equalsIgnoreCase(to.getTipoBaseTipoOggetto()) 
							) {

						// URL Web
						String url = (String) to.getOggetti().get(0).get("Url");
						// When "Url" is empty, either archive key supplies the value and marks it
						// as a zip, so the page later loads from the local archive path of the
						// object's Id, not from that value.
						boolean zip = false;
						if (url == null || url.isEmpty()) {
							if (to.getOggetti().get(0).containsKey("Archivio Web")) {
								url = (String) to.getOggetti().get(0).get("Archivio Web");
								zip = true;
							} else {
								if (to.getOggetti().get(0).containsKey("Web Archive")) {
									url = (String) to.getOggetti().get(0).get("Web Archive");
									zip = true;
								}
							}
						}

						if (url != null && !url.isEmpty()) {

							// This one exact URL opens OverlayAlleanzaActivity, without the title
							// and toolbar extras set for HtmlActivity.
							if (url.equalsIgnoreCase("https://m.eventhub.example/361/MostraLaTuaImpronta")) {
								i = new Intent(act, OverlayAlleanzaActivity.class);
							} else {

								i = new Intent(act, HtmlActivity.class);

								String titolo = "";
								if (to.getLabelTipoOggetto() != null)
									titolo = to.getLabelTipoOggetto();

								Map<String, Object> obj = to.getOggetti().get(0);
								for (String k : obj.keySet()) {
									String v = "" + obj.get(k + "@@titolo");
									if ("true".equalsIgnoreCase(v)) {
										titolo = "" + obj.get(k);
										break;
									}
								}

								i.putExtra("titolo", titolo);
								
								String param = Utility.getHtmlToolbarPositionFromObjKeySet(obj);
								i.putExtra("TOOLBAR_POSITION", param);
									
								param = Utility.getBackButtonVisibleFromObjKeySet(obj);
								i.putExtra(PARAM_BACK_BUTTON_VISIBLE, param);
								
								// Survey, question, booking and instant-poll pages open with the
								// HTML toolbar hidden.
								boolean hideHTMLToolBar = ("SURVEY".equalsIgnoreCase(to.getTag()) || "SEND_QUESTIONS".equalsIgnoreCase(to.getTag())
										|| "BOOKING_SESSION".equalsIgnoreCase(to.getTag()) || "INSTANT_POLL".equalsIgnoreCase(to.getTag()));
								i.putExtra("HIDE_HTML_TOOLBAR", hideHTMLToolBar);

								// Scans each value for one starting with "http"; the last such
								// value wins, and zip is true when it ends in "zip".
								if (url.isEmpty()) {
									for (String key : to.getOggetti().get(0).keySet()) {
										String val = "" + to.getOggetti().get(0).get(key);
										if (val.toLowerCase().startsWith("http")) {
											zip = val.toLowerCase().endsWith("zip");
											url = val;
										}
									}
								}

								if (zip) {
									String path = IoUtils.getWebArchivePath((Long)to.getOggetti().get(0).get("Id"));
									i.putExtra("url", "file://" + path);
								} else {
									if( url.startsWith("fb://")) {
										try {
											act.getPackageManager().getPackageInfo("com.facebook.katana", 0);
											i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
										} catch (Exception e) {
										}
									} else if( url.startsWith("twitter://")) {
										// This scheme becomes ACTION_VIEW without checking for an
										// installed handler; a failing launch is caught in
										// avviaActivity.
										i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									} else if( url.contains("whatsapp")) {
										
										// Any URL containing this messaging app's name becomes a
										// plain-text ACTION_SEND limited to that app's package,
										// replacing the HtmlActivity intent and all extras set
										// above.
										String msg = "??";
										
										i = new Intent();
										i.setAction(Intent.ACTION_SEND);
										i.putExtra(Intent.EXTRA_TEXT, msg);
										i.setType("text/plain");

										i.setPackage("com.whatsapp");
									} else {
										i.putExtra("url", url);
									}
								}
							}

							// For event 453 only, the object with Id 15744 is allowed to rotate.
							if( ApplicationData.ID_EVENTO() == 453 ) {
								if( "15744".equals(to.getOggetti().get(0).get("Id").toString())) {
									i.putExtra("allowOrientation", true);
								}
							}
						}

					} else if ("Link Repository".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {

						i = new Intent(act, MediaActivity.class);
						// The folder path comes from the Italian key, else the English one, and is
						// passed as _MEDIA_PATH_.
						String folder = (String) to.getOggetti().get(0).get("Link Cartella");
						if(folder==null) {
							folder = (String) to.getOggetti().get(0).get("Folder Link");
						}
						i.putExtra("_MEDIA_PATH_", folder);

					} else {

						// Generic object: collects the content keys, that is keys without "@@",
						// not nome, id or IdTipoOggetto, not flagged as title, and with a
						// non-blank value. A key flagged with k + "@@titolo" set to true supplies
						// the page title instead.
						Map<String, Object> oggetto = to.getOggetti().get(0);
						List<String> keys = new ArrayList<String>();

						String titoloPagina = "";
						for (String key : oggetto.keySet()) {
							Boolean titolo = (Boolean) oggetto.get(key + "@@titolo");
							try {
								if (!key.contains("@@") && !key.equalsIgnoreCase("nome") && !key.equalsIgnoreCase("id") && !key.equalsIgnoreCase("IdTipoOggetto")) {
									if (titolo == null || !titolo) {
										Object value = oggetto.get(key);
										if (value != null && value.toString().trim().length() > 0)
											keys.add(key);
									}
								}
							} catch (Throwable t) {
								t.printStackTrace();
							}
							if (titolo != null && titolo) {
								titoloPagina = "" + oggetto.get(key);
							}
						}

						// Exactly one content key opens its value directly. For
						// {"Id":7,"Nome":"Doc","File":"a.pdf"} only "File" remains, so
						// PdfViewerActivity opens "a.pdf" with id 7; an "http" value opens
						// HtmlActivity; anything else, or two or more content keys, opens
						// OggettoActivity.
						boolean aperturaDiretta = (keys.size() == 1);

						if (aperturaDiretta) {

							String value = oggetto.get(keys.get(0)).toString();

							if (value.toLowerCase().endsWith("pdf")) {
								i = new Intent(act, PdfViewerActivity.class);
								i.putExtra("pdf", value);
								i.putExtra("id", (Long) oggetto.get("Id"));
								i.putExtra("titolo", titoloPagina);
							} else {
								if (value.startsWith("http")) {
									i = new Intent(act, HtmlActivity.class);
									i.putExtra("titolo", titoloPagina);
									
									String param = Utility.getHtmlToolbarPositionFromObjKeySet(oggetto);
									i.putExtra("TOOLBAR_POSITION", param);
										
									param = Utility.getBackButtonVisibleFromObjKeySet(oggetto);
									i.putExtra(PARAM_BACK_BUTTON_VISIBLE, param);
									
									i.putExtra("url", value);
								} else {
									i = new Intent(act, OggettoActivity.class);
									i.putExtra("IdOggetto", (Long) to.getOggetti().get(0).get("Id"));
								}
							}
						} else {
							i = new Intent(act, OggettoActivity.class);
							i.putExtra("IdOggetto", (Long) to.getOggetti().get(0).get("Id"));
						}
					}
				}
			} else {

				// Reached by any module with zero or several objects that matched no earlier
				// branch; the object list is loaded by type id.
				i = new Intent(act, OggettoListaActivity.class);
				i.putExtra("IdTipoOggetto", to.getIdTipoOggetto());
			}


			// Every non-null intent, implicit ones included, carries the module's show-header flag
			// read later by showHeaderImage.
			if (i != null && to != null) {
				i.putExtra(PARAM_NAME_MOSTRA_HEADER, to.isMostraHeader());
			}
		}

		return i;
	}

	/**
	 * Linear search by id over the global function list; returns -1 when no entry matches.
	 */
	private int getIndexOfFunzione(Funzione funzione) {
		for (int i=0; i<ApplicationData.getFunzioni().size(); i++) {
			if (funzione.getId() == ApplicationData.getFunzioni().get(i).getId()) {
				return i;
			}
		}
		return -1;
	}

	public Handler getHandler() {
		return this.handler;
	}

	/**
	 * Called by the UPDATE_UI broadcast and by module-badge pushes; rebuilding the action bar also
	 * reattaches its click listeners.
	 */
	protected void updateUI() {
		// the drawer manager may not be built yet
		if (mDrawerManager != null) mDrawerManager.refresh();
		buildActionBar();
		buildHeader();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Bars are coloured only on API 21 and above, when the action bar fill is not white, and
		// never for event 464; SceltaEventoActivity uses a fixed colour instead of the theme's
		// dark fill.
		boolean colorBars = (Build.VERSION.SDK_INT >= 21);
		colorBars = colorBars && ThemeSettings.ActionBar.fillColor() != Color.WHITE;
		colorBars = colorBars && ApplicationData.ID_EVENTO() != 464;
		if( colorBars && Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			// clear FLAG_TRANSLUCENT_STATUS flag:
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// allow drawing the system bar backgrounds
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			if( this instanceof SceltaEventoActivity ) {
				window.setStatusBarColor(Color.parseColor("#194fa2"));
				window.setNavigationBarColor(Color.parseColor("#194fa2"));
			} else {
				window.setStatusBarColor(ThemeSettings.ActionBar.fillColorDark());
				window.setNavigationBarColor(ThemeSettings.ActionBar.fillColorDark());
			}
		}

        // A fresh instance starts with no remembered QR module, so no dialog reopens a scanner
        // from an earlier screen.
        qrCodeReaderTo = null;

		// Without a loaded event, or with a blank analytics id, tracker stays null and
		// createIntentForTO skips tracking; otherwise a session starts with 20 as the dispatch
		// period.
		if (ApplicationData.evento() == null) {
			tracker = null;
		} else {
			String analytics = ApplicationData.evento().getGoogleAnalitics();
			if (analytics != null && analytics.trim().length() > 0) {
				tracker = GoogleAnalyticsTracker.getInstance();
				tracker.startNewSession(analytics, 20, this);
			}
		}

		// The drawer manager is created later by setContentView; the static globals set here are
		// set again in onStart.
		mDrawerManager = null;
		ApplicationData.FILES_DIR = getFilesDir().toString();
        ApplicationData.APPLICATION = this.getApplication();

		// These three registrations last until onDestroy, which removes exactly these three.
		LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateUIReceiver, new IntentFilter("com.quavovel.action.UPDATE_UI"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mChatReceived, new IntentFilter("com.quavovel.action.CHAT_MESSAGE_RECEIVED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceived, new IntentFilter("com.quavovel.action.PUSH_MESSAGE_RECEIVED"));

	}

	/**
	 * Only this int overload is overridden, so subclasses get drawer, action bar, header and
	 * background only by calling it. The drawer manager is always created, but built only when
	 * relativeLayoutMain is a DrawerLayout.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		View v = findViewById(R.id.relativeLayoutMain);
		mDrawerManager = new NavigationDrawerManager(this);
		if (v!=null && v instanceof DrawerLayout) {
			mDrawerManager.build((DrawerLayout)v);
		}

		buildActionBar();
		buildHeader();
		fillBackground();
	}

	/**
	 * Does nothing when the layout has no actionbar view, and hides it when hideActionBar says so.
	 * Otherwise it themes the five controls, hides back and extra buttons per the two hooks, sets
	 * the configured title when non-blank, wires the clicks and calls onActionBarBuildComplete.
	 * The profile button is looked up in the whole activity, not inside the action bar.
	 */
	private void buildActionBar() {
		RelativeLayout actionBar = (RelativeLayout) findViewById(R.id.actionbar);
		if (actionBar != null) {
			if (!hideActionBar()) {
				TextAwesome backButton = (TextAwesome) actionBar.findViewById(R.id.back_button);
				mMenuButton = (TextAwesome) actionBar.findViewById(R.id.menu_button);
				TextView appTitle = (TextView) actionBar.findViewById(R.id.app_title);
				TextAwesome buttonExtra = (TextAwesome) actionBar.findViewById(R.id.button_extra);
				TextAwesome buttonProfile = (TextAwesome) findViewById(R.id.button_profile);

				actionBar.setBackgroundColor(ThemeSettings.ActionBar.fillColor());
				backButton.setTextColor(ThemeSettings.ActionBar.textColor());
				mMenuButton.setTextColor(ThemeSettings.ActionBar.textColor());
				appTitle.setTextColor(ThemeSettings.ActionBar.textColor());
				buttonExtra.setTextColor(ThemeSettings.ActionBar.textColor());
				buttonProfile.setTextColor(ThemeSettings.ActionBar.textColor());


				if (!showBackButton())
					backButton.setVisibility(View.GONE);
				if (!showShareButton())
					buttonExtra.setVisibility(View.GONE);
				if (ConfigConstants.APP_TOPBAR_TITLE != null && !ConfigConstants.APP_TOPBAR_TITLE.trim().isEmpty())
					appTitle.setText(ConfigConstants.APP_TOPBAR_TITLE);

				backButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});

				mMenuButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDrawerManager.show();
					}
				});

				buttonExtra.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						buildPopupMenu(v);
					}
				});

				onActionBarBuildComplete(actionBar);
			} else {
				actionBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Hook run after the action bar is themed and wired; it runs again on each updateUI rebuild.
	 */
	protected void onActionBarBuildComplete(ViewGroup actionBar) {}

	/**
	 * Called with the extra button when it is tapped; that button stays hidden unless
	 * showShareButton returns true.
	 */
	protected void buildPopupMenu(View button) {}

	/**
	 * A non-zero static resource wins. Otherwise a non-empty event background URL is turned into a
	 * Drawable by Utility.createDrawable off the main thread and set as the window background in
	 * onPostExecute; when creation fails the null result is still passed to setBackgroundDrawable.
	 */
	private void fillBackground() {
		if (BACKGROUND_RES_ID > 0) {
			getWindow().setBackgroundDrawable(ContextCompat.getDrawable(DeaActivity.this, BACKGROUND_RES_ID));
		} else {
			// real background
			final String backgroundUrl = getEventBackgroundUrl();
			if (backgroundUrl != null && !backgroundUrl.isEmpty())
				new AsyncTask<String, Drawable, Drawable>() {
					@Override
					protected Drawable doInBackground(String... params) {
						Drawable drawable = null;
						try {
							drawable = Utility.createDrawable(params[0], 2);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return drawable;
					}
					@Override
					protected void onPostExecute(Drawable drawable) {
						try {
							getWindow().setBackgroundDrawable(drawable);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.execute(backgroundUrl);
		}
	}

	/**
	 * The header image is hidden unless showHeaderImage is true and a URL exists; relative URLs
	 * get the export host prefixed. A loaded bitmap is scaled to the full display width with its
	 * aspect kept: on a 1080-pixel-wide display a 540x200 bitmap gets height 200*1080/540 = 400.
	 * Outside HomeActivity, tapping it returns to Home with CLEAR_TOP.
	 */
	private void buildHeader() {
		final ImageView headerImage = (ImageView) findViewById(R.id.header_image);
		TextView headerText = (TextView) findViewById(R.id.header_text);
		
		if (headerImage != null) {
			String headerImageUrl = getHeaderImageUrl();
			if (showHeaderImage() && headerImageUrl!=null && !headerImageUrl.isEmpty()) {
				if( ! headerImageUrl.startsWith("http")) 
					headerImageUrl = "https://export.eventhub.example/" + headerImageUrl;
				ImageLoader.getInstance().displayImage(headerImageUrl, headerImage, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {}
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap b) {
						if (b != null) {
							headerImage.setImageBitmap(b);
							double w = Utility.getDisplaySize(DeaActivity.this).x;
							headerImage.getLayoutParams().width = (int) w;
							headerImage.getLayoutParams().height = (int) (b.getHeight() *  w / b.getWidth());
							
							if (!(DeaActivity.this instanceof HomeActivity)) 
								headerImage.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent i = new Intent(DeaActivity.this, HomeActivity.class);
										i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(i);
									}
								});
							
						} else {
							// A completed load with a null bitmap hides the view; a failed or
							// cancelled load leaves it as it was.
							headerImage.setVisibility(View.GONE);
						}	
					}
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
			} else {
				headerImage.setVisibility(View.GONE);
			}
		}
		// Base hideHeaderText returns true, so the text shows only in subclasses that override it
		// and return non-empty getHeaderText.
		if (headerText != null) {
			String text = getHeaderText();
			if (!hideHeaderText() && text != null && !text.isEmpty()) {
				headerText.setBackgroundColor(ThemeSettings.ActionBar.fillColorDark());
				Utility.setTextViewColor(headerText, ThemeSettings.ActionBar.textColor());
				Utility.setTextViewTypeface(headerText);
				headerText.setText(text);
				headerText.setVisibility(View.VISIBLE);
			} else {
				headerText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The bar is hidden only when the extra is present and false: no extra or true shows it, false
	 * hides it.
	 */
	protected boolean hideActionBar() {
		Intent i = getIntent();
		boolean isMostraActionBar = !(i.hasExtra(PARAM_NAME_MOSTRA_ACTIONBAR) && !i.getBooleanExtra(PARAM_NAME_MOSTRA_ACTIONBAR, false));
		return !isMostraActionBar;
	}

	/**
	 * Defaults to true, so a screen launched without the extra shows the header image.
	 */
	public boolean showHeaderImage() {
		return getIntent().getBooleanExtra(PARAM_NAME_MOSTRA_HEADER, true);
	}

	public boolean hideHeaderText() {
		return true;
	}

	/**
	 * With no extra the back button shows; with the extra, "s" or "S" shows it and any other
	 * string, such as "N", hides it.
	 */
	protected boolean showBackButton() {
		boolean isShowBackButton = true;
		Intent i = getIntent();
		if( i.hasExtra(PARAM_BACK_BUTTON_VISIBLE)) {
			isShowBackButton = i.getStringExtra(PARAM_BACK_BUTTON_VISIBLE).equalsIgnoreCase("S");
		}
		return isShowBackButton;
	}

	protected boolean showShareButton() {
		return false;
	}

	protected String getEventBackgroundUrl() {
		// Returns an empty string with no event, which fillBackground treats as having no
		// background.
		return ((ApplicationData.evento() != null) ? ApplicationData.evento().getSfondoInterne() : "");
	}

	/**
	 * Prefers header2; when it is blank, HomeActivity uses header1 and other screens use the inner
	 * header. With no event the result is "", which hides the image.
	 */
	public String getHeaderImageUrl() {
		String headTop = "";
		if (ApplicationData.evento() != null) {
			headTop = ApplicationData.evento().getHeader2();
			if (headTop == null || headTop.trim().length() == 0) {
				if (this instanceof HomeActivity) {
					headTop = ApplicationData.evento().getHeader1();
				} else {
					headTop = ApplicationData.evento().getHeaderInterne();
				}
			}
		}
		return headTop;
	}

	public String getHeaderText() {
		return "";
	}

	/**
	 * Results are ignored here; subclasses override this to act on them.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	/**
	 * True only when each entry is granted, since one denial sets perm to false for good;
	 * [GRANTED, DENIED] gives false and an empty array gives true.
	 */
	private boolean isPermissionGranted(int[] grantResults) {
		boolean perm = true;
		for (int gr : grantResults) {
			if (perm && gr == PackageManager.PERMISSION_GRANTED) {
				perm = true;
			} else {
				perm = false;
			}
		}
		return perm;
	}

	/**
	 * Runs only while the menu button is visible and the push library is initialized. The pending
	 * count arrives asynchronously; the badge is created once and kept in the button's tag, counts
	 * above 99 show "99+", a count of 0 hides it, and the drawer is refreshed afterwards.
	 */
	private void updateBadgeCount() {
		if (mMenuButton != null && mMenuButton.getVisibility() == View.VISIBLE
                && PushManager.libraryInitialized()) {
			PushManager.provider().getMessagesPendingCountAsync(new AsyncCallback<MessagesCount>() {
				private void formatBadgeView(long count) {
					BadgeView bv = (BadgeView) mMenuButton.getTag();
					if (count > 0) {
						if (bv == null) {
							bv = new BadgeView(DeaActivity.this, mMenuButton);
							bv.setTextColor(Color.WHITE);
							mMenuButton.setTag(bv);
						}
						if (count > 99)
							bv.setText("99+");
						else
							bv.setText("" + count);
						bv.show(true);
						bv.setVisibility(View.VISIBLE);
					} else {
						if (bv != null) bv.setVisibility(View.GONE);
					}
				}

				@Override
				public void done(MessagesCount result) {
					formatBadgeView(result.total);
                    if(mDrawerManager != null)
					    mDrawerManager.refresh();
				}
			});
		}
	}

    /**
     * A push with MODULE_TO_BADGE stores those module ids in preferences and rebuilds the UI, and
     * the home click listener later clears them; any other push only refreshes the pending-count
     * badge.
     */
    protected void onPushMessageReceived(Context context, Intent intent) {
        if( intent.hasExtra("MODULE_TO_BADGE")) {

            String moduleIds = intent.getStringExtra("MODULE_TO_BADGE");
            getQuavovelContext().getPrefHelper().moduleToBadge(moduleIds);

            updateUI();

        } else {
            updateBadgeCount();
        }
    }

    /**
     * A tapped chat opens ChatActivity for the sender id, 0 when missing. A tapped push message is
     * fetched by id and shown formatted in MessaggioActivity, falling back to the message list on
     * error; nothing happens if the push library is not initialized. Both launches add NEW_TASK
     * and MULTIPLE_TASK.
     */
    protected void onPushMessageOpened(Context context, Intent intent) {
        if (intent.getAction().equalsIgnoreCase("com.quavovel.action.CHAT_MESSAGE_OPENED")) {
            Intent i = new Intent(context, ChatActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            i.putExtra("idUser", intent.getLongExtra("idUser", 0));
            context.startActivity(i);

        } else if (intent.getAction().equalsIgnoreCase("com.quavovel.action.PUSH_MESSAGE_OPENED")) {
            long messageId = intent.getLongExtra("messageId", 0);
            final Context contextFinal = context;
            if (PushManager.libraryInitialized()) {
                PushManager.provider().getPushMessageAsync(messageId, new AsyncCallback<PushMessage>() {
                    @Override
                    public void done(PushMessage pushMessage) {
                        String text = MessaggioActivity.readAndFormatMessage(contextFinal, pushMessage);
                        Intent i = new Intent(contextFinal, MessaggioActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        i.putExtra("subject", pushMessage.getSubject());
                        i.putExtra("body", text);
                        i.putExtra("id", pushMessage.getObjectId());
                        contextFinal.startActivity(i);
                    }

                    @Override
                    public void error(Exception e) {
                        Intent i = new Intent(contextFinal, MessaggiActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        contextFinal.startActivity(i);
                    }
                });
            }
        }
    }

	@Override
	public void onDestroy() {
		// Removes the three receivers registered in onCreate; the three registered in onResume are
		// removed in onPause.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateUIReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mChatReceived);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceived);
		if (tracker != null) {
			tracker.stopSession();
			tracker = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// onPause removes these same three receivers before calling super, keeping registrations
		// balanced.
		super.onResume();
		// only the screen on top opens a tapped push or shows a message dialog
		LocalBroadcastManager.getInstance(this).registerReceiver(showDialogReceiver, new IntentFilter(ACTION_SHOW_MESSAGE_DIALOG));
        LocalBroadcastManager.getInstance(this).registerReceiver(mChatOpened, new IntentFilter("com.quavovel.action.CHAT_MESSAGE_OPENED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageOpened, new IntentFilter("com.quavovel.action.PUSH_MESSAGE_OPENED"));
	}

	@Override
	protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mChatOpened);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageOpened);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(showDialogReceiver);
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Static globals are refreshed at each start, and queued statistics are sent; any
		// throwable from sending is printed and does not stop the drawer and badge refresh below.
		ApplicationData.FILES_DIR = getFilesDir().toString();
        ApplicationData.APPLICATION = this.getApplication();
		try {
			StatsManager.getInstance().send(this);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		if (mDrawerManager != null) mDrawerManager.refresh();
		updateBadgeCount();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Maps an error whose first three characters are a code to the string resource "_" plus that
	 * code; "004 session" looks up R.string._004 and returns its text, or err unchanged when no
	 * such resource exists. err must have at least three characters, or substring throws.
	 */
	public static String getStringByErrorMessage(Context ctx, String err) {
		try {
			Integer.parseInt(err.substring(0, 3));
		} catch (Exception ee) {
		}

		int res = ctx.getResources().getIdentifier("_" + err.substring(0, 3), "string", ctx.getPackageName());

		return (res > 0) ? ctx.getString(res) : err;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The Facebook callback manager sees every result first, before the check-in request codes
		// are matched.
		super.onActivityResult(requestCode, resultCode, data);
		if (fbCallbackManager != null)
			fbCallbackManager.onActivityResult(requestCode, resultCode, data);

		if (requestCode == SESSIONI_REQUEST_CODE && resultCode == RESULT_OK) {
			// The picked ListItem's id string is parsed to a long and stored as the current
			// check-in session.
			ListItem p = data.getParcelableExtra("data");
            getQuavovelContext().getPrefHelper().checkInSessionId(Long.parseLong(p.getId()));

		} else if (requestCode == MOVEMENT_TYPE_REQUEST_CODE && resultCode == RESULT_OK) {
            // The movement chooser returns the scanner filter and session name; the direct-open
            // flag set below makes later reopenings from result dialogs skip the chooser and go
            // straight to the scanner.
            String filtro = data.getStringExtra("CHECK_IN_FILTER");
            String sessionName = data.getStringExtra("CHECK_IN_SESSION_NAME");

            Intent intent = new Intent(this, CaptureActivity.class);
            intent.putExtra("filtro", filtro);
            if( sessionName!=null && !sessionName.isEmpty()) {
                intent.putExtra("sessione", getString(R.string.session)+": " + sessionName);
            }
            getQuavovelContext().getPrefHelper().qrCodeReaderDirectOpen(true);
            startActivityForResult(intent, QRCODE_REQUEST_CODE);

		} else if (requestCode == QRCODE_REQUEST_CODE && resultCode == RESULT_OK) {
            String res = data.getStringExtra("data");
            String filtro = data.getStringExtra("filtro");

            // An empty or missing scan does nothing. The "http" filter only opens web links and
            // rejects any other code with an alert; other filters go to check-in.
            if (res != null && !res.toLowerCase().isEmpty()) {
                if (filtro != null && filtro.equalsIgnoreCase("http")) {
                    if (res.toLowerCase().startsWith("http") ) {
                        Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(res));
                        startActivity(i);
                    } else {
                        Utility.showAlert(this, "QR Code non valido!");
                    }
                } else {
                    performCheckIn(res);
                }
            }

		} 
	}

    /**
     * With USE_NEW_CHECKIN, codes longer than one character are sent through CheckInService with
     * the stored session id, QR source and the check-in or check-out flag, and shorter codes are
     * ignored. Without it, a GET request goes to the legacy endpoint. Each outcome ends in a
     * dialog whose OK reopens the scanner for the remembered module.
     */
    private void performCheckIn(final String qrCode) {
        if( ConfigConstants.USE_NEW_CHECKIN ) {

            if( qrCode.length() > 1 ) {
                final long idSessione = getQuavovelContext().getPrefHelper().checkInSessionId();
                final boolean isCheckInMovement = getQuavovelContext().getPrefHelper().isCheckInMovement();
                CheckInService checkInService = getQuavovelContext().getDomainService(CheckInService.class);
                final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.please_wait));
                // The progress dialog is closed in complete, after success or failure.
                checkInService.setMovement(idSessione, 0L, qrCode, CarriedOutCheckIn.Source.QRCODE, isCheckInMovement, new TaskCompleteHandler<JsonElement>() {
                    @Override
                    protected void success(JsonElement result) {
                        handleCheckInMovementResultV2(result);
                    }

                    @Override
                    protected void failure(Exception e) {
                        // Defaults to the generic error text; known server messages map to the
                        // localized _003 to _006 strings, and a connection error shows its own
                        // message.
                        String message = DeaActivity.this.getString(R.string._010);
                        String title = isCheckInMovement ? DeaActivity.this.getString(R.string.beacon_checkinko) : DeaActivity.this.getString(R.string.beacon_checkoutko);
                        if (e instanceof WebApiGateway.WebApiError) {
                            message = ((WebApiGateway.WebApiError) e).getErrorMessage();
                            if ("user not found".equalsIgnoreCase(message))
                                message = DeaActivity.this.getString(R.string._003);
                            else if ("session not found".equalsIgnoreCase(message))
                                message = DeaActivity.this.getString(R.string._004);
                            else if ("unauthorized user for the session".equalsIgnoreCase(message))
                                message = DeaActivity.this.getString(R.string._005);
                            else if ("movement already registered".equalsIgnoreCase(message))
                                message = DeaActivity.this.getString(R.string._006);
                        } else if (e instanceof InternetConnectionException) {
                            message = e.getMessage();
                        } else {
                            // Builds a report of the exception, or of its cause when there is one,
                            // as "class: message" plus one "\tin Class.method, riga N" line per
                            // stack frame, then posts it with a timestamp to the logging endpoint.
                            String errorMessage = "Nuovo Check-In - ";
                            StringBuilder sb = new StringBuilder();
                            if (e.getCause() == null) {
                                errorMessage += e.getClass().getName() + ": " + e.getMessage() + "\r\n";
                                for (StackTraceElement element : e.getStackTrace()) {
                                    sb.append("\tin " + element.getClassName() + "." +
                                            element.getMethodName() + ", riga " +
                                            element.getLineNumber() + "\r\n");
                                }
                            } else {
                                errorMessage += e.getCause().getClass().getName() + ": " + e.getCause().getMessage() + "\r\n";
                                for (StackTraceElement element : e.getCause().getStackTrace()) {
                                    sb.append("\tin " + element.getClassName() + "." +
                                            element.getMethodName() + ", riga " +
                                            element.getLineNumber() + "\r\n");
                                }
                            }
                            final LinkedTreeMap<String, Object> data = new LinkedTreeMap<>();
                            data.put("Message", errorMessage);
                            data.put("StackTrace", sb.toString());
                            data.put("Timestamp", new Date());
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Evento evt = ApplicationData.evento();
                                        if (evt != null) {
                                            // The auth key comes from the current event's app and
                                            // client keys; with no event nothing is posted.
                                            String authKey = WebApiGateway.getBasicAuthKey(evt.getQuavovelAppKey(), evt.getQuavovelClientKey());
                                            WebApiGateway.post(authKey, "Logging/logException", data, new TypeToken<JsonElement>() {
                                            });
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            t.start();
                            // Spins until the logging thread ends, so the alert appears only after
                            // the post attempt has finished.
                            while (t.isAlive()) {
                            }
                        }
                        Utility.showAlert(DeaActivity.this, title, message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Reopening the scanner here lets the operator scan the next code
                                // straight after dismissing the result.
                                if (qrCodeReaderTo != null)
                                    qrCodeReader(qrCodeReaderTo);
                            }
                        });
                    }

                    @Override
                    protected void complete() {
                        progress.dismiss();
                    }
                });
            }

        } else {
            // Legacy check-in. The progress dialog opens before the request and closes in
            // onPostExecute. Any failure during the request yields null and the generic _010
            // alert; a reply that is not JSON shows the same alert.
            new AsyncTask<Object, Void, String>() {
                private ProgressDialog progress;

                @Override
                protected void onPreExecute() {
                    progress = Utility.showWaitDialog(DeaActivity.this, true);
                }

                @Override
                protected String doInBackground(Object... params) {
                    String s = null;
                    try {
                        String url = "https://export.eventhub.example/";
                        url += "api/checkin/checkin.ashx?m=setMovimentoQrCode";
                        url += "&IdEvento=" + params[0];
                        // The code is URL-encoded as UTF-8 so reserved characters survive: "A&B"
                        // becomes "A%26B". params[2] is the stored session id, appended as text.
                        url += "&qr=" + URLEncoder.encode(String.valueOf(params[1]), "UTF-8");
                        url += "&idSessione=" + params[2];
                        byte[] buff = IoUtils.readRemoteFile(url);
                        s = new String(buff);
                    } catch (Exception e) {
                    }
                    return s;
                }

                @Override
                protected void onPostExecute(String result) {
                    progress.dismiss();
                    if (result == null || result.isEmpty()) {
                        Utility.showAlert(DeaActivity.this, R.string._010, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (qrCodeReaderTo != null)
                                    qrCodeReader(qrCodeReaderTo);
                            }
                        });
                    } else {
                        try {
                            JSONObject obj = new JSONObject(result);
                            handleCheckInMovementResultV1(obj);
                        } catch (JSONException e) {
                            Utility.showAlert(DeaActivity.this, R.string._010, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (qrCodeReaderTo != null)
                                        qrCodeReader(qrCodeReaderTo);
                                }
                            });
                        }
                    }
                }
            }.execute("" + ApplicationData.ID_EVENTO(), qrCode, getQuavovelContext().getPrefHelper().checkInSessionId());
        }
    }

    /**
     * Reads the legacy reply. An "error" of "null" counts as none, and known messages are mapped
     * to localized strings. With no error, the user is parsed from the "EvtUser" JSON string and
     * the session from "CheckInSessione". A missing field throws JSONException and ends in the
     * generic alert.
     */
    private void handleCheckInMovementResultV1(JSONObject obj) {
        try {
            String error = obj.getString("error");
            if ("null".equalsIgnoreCase(error))
                error = "";
            if ("user not found".equalsIgnoreCase(error))
                error = getString(R.string._003);
            else if ("session not found".equalsIgnoreCase(error))
                error = getString(R.string._004);
            else if ("unauthorized user for the session".equalsIgnoreCase(error))
                error = getString(R.string._005);
            else if ("movement already registered".equalsIgnoreCase(error))
                error = getString(R.string._006);

            String title;
            String message;

            if (!error.isEmpty()) {
                title = getString(R.string.beacon_nocheckin);
                message = error;
            } else {
                EvtUser evtUser = new Gson().fromJson(obj.getJSONObject("result").getString("EvtUser"), EvtUser.class);
                JSONObject session = obj.getJSONObject("result").getJSONObject("CheckInSessione");

                // This reply format always uses the check-in success title, for check-out
                // movements too.
                title = getString(R.string.beacon_checkinok);
                message = getString(R.string.user) + ": " + evtUser.getFullName() + "\n";
                message += getString(R.string.session) + ": ";
                message += session.getString("Nome");

                boolean isCheckInMovement = getQuavovelContext().getPrefHelper().isCheckInMovement();
                // Picks the post message whose Culture matches ApplicationData.LINGUA and
                // otherwise falls back to the first entry; with entries [en, it] and language "it"
                // the second is used. Its user variables are filled in, and HTML is reduced to
                // plain text with Html.fromHtml.
                if (isCheckInMovement && session.has("CheckinPostMessage")) {
                    String extraMsg = "";
                    JSONArray checkInPostMessage = session.getJSONArray("CheckinPostMessage");
                    for (int i = 0; i < checkInPostMessage.length(); i++) {
                        JSONObject postMessage = checkInPostMessage.getJSONObject(i);
                        if (postMessage.has("Culture") && postMessage.getString("Culture").equalsIgnoreCase(ApplicationData.LINGUA)) {
                            extraMsg = Utility.replaceUserVars(this, evtUser, postMessage.getString("Valore"));
                            break;
                        }
                    }
                    if (extraMsg.isEmpty() && checkInPostMessage.length() > 0) {
                        JSONObject postMessage = checkInPostMessage.getJSONObject(0);
                        String msg = postMessage.getString("Valore");
                        extraMsg = Utility.replaceUserVars(this, evtUser, msg);
                    }
                    if (!extraMsg.isEmpty()) {
                        message += "\n\n" + Html.fromHtml(extraMsg).toString();
                    }
                } else if (!isCheckInMovement && session.has("CheckoutPostMessage")) {
                    String extraMsg = "";
                    JSONArray checkOutPostMessage = session.getJSONArray("CheckoutPostMessage");
                    for (int i = 0; i < checkOutPostMessage.length(); i++) {
                        JSONObject postMessage = checkOutPostMessage.getJSONObject(i);
                        if (postMessage.has("Culture") && postMessage.getString("Culture").equalsIgnoreCase(ApplicationData.LINGUA)) {
                            extraMsg = Utility.replaceUserVars(this, evtUser, postMessage.getString("Valore"));
                            break;
                        }
                    }
                    if (extraMsg.isEmpty() && checkOutPostMessage.length() > 0) {
                        JSONObject postMessage = checkOutPostMessage.getJSONObject(0);
                        String msg = postMessage.getString("Valore");
                        extraMsg = Utility.replaceUserVars(this, evtUser, msg);
                    }
                    if (!extraMsg.isEmpty()) {
                        message += "\n\n" + Html.fromHtml(extraMsg).toString();
                    }
                }
            }
            Utility.showAlert(this, title, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (qrCodeReaderTo != null)
                        qrCodeReader(qrCodeReaderTo);
                }
            });
        } catch (JSONException e1) {
            Utility.showAlert(this, R.string._010, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (qrCodeReaderTo != null)
                        qrCodeReader(qrCodeReaderTo);
                }
            });
        }
    }

    /**
     * A reply that is not an object gets the generic alert. The user is optional and the session
     * may come under "Session" or "Sessione"; with neither, the method returns without any dialog.
     * The title follows the check-in or check-out flag in preferences.
     */
    private void handleCheckInMovementResultV2(JsonElement data) {
        if (!data.isJsonObject()) {
            Utility.showAlert(this, R.string._010, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (qrCodeReaderTo != null)
                        qrCodeReader(qrCodeReaderTo);
                }
            });
        } else {
            JsonObject jsonData = data.getAsJsonObject();
            EvtUser evtUser = null;
            if (jsonData.has("EvtUser"))
                evtUser = WebApiGateway.gson().fromJson(jsonData.get("EvtUser").toString(), EvtUser.class);
            JsonObject session;
            if (jsonData.has("Session"))
                session = jsonData.get("Session").getAsJsonObject();
            else if (jsonData.has("Sessione"))
                session = jsonData.get("Sessione").getAsJsonObject();
            else
                return;
            String message;
            if (evtUser != null)
                message = getString(R.string.user) + ": " + evtUser.getFullName() + "\n";
            else
                message = "";
            message += getString(R.string.session) + ": ";
            message += session.get("Nome").getAsString();

            String title;
            boolean isCheckInMovement = getQuavovelContext().getPrefHelper().isCheckInMovement();
            if (isCheckInMovement) {
                title = getString(R.string.beacon_checkinok);
                if (session.has("CheckinPostMessage")) {
                    String extraMsg = "";
                    JsonArray checkInPostMessage;
                    // Post messages may arrive as a JSON array or as a string holding one; both
                    // are parsed into a JsonArray, then matched by language with a fallback to the
                    // first entry.
                    if (session.get("CheckinPostMessage").isJsonArray())
                        checkInPostMessage = session.get("CheckinPostMessage").getAsJsonArray();
                    else
                        checkInPostMessage = WebApiGateway.gson().fromJson(session.get("CheckinPostMessage").getAsString(), JsonArray.class);
                    for (int i = 0; i < checkInPostMessage.size(); i++) {
                        JsonObject postMessage = checkInPostMessage.get(i).getAsJsonObject();
                        if (postMessage.has("Culture") && postMessage.get("Culture").getAsString().equalsIgnoreCase(ApplicationData.LINGUA)) {
                            extraMsg = Utility.replaceUserVars(this, evtUser, postMessage.get("Valore").getAsString());
                            break;
                        }
                    }
                    if (extraMsg.isEmpty() && checkInPostMessage.size() > 0) {
                        String msg = checkInPostMessage.get(0).getAsJsonObject().get("Valore").getAsString();
                        extraMsg = Utility.replaceUserVars(this, evtUser, msg);
                    }
                    if (!extraMsg.isEmpty()) {
                        message += "\n\n" + Html.fromHtml(extraMsg).toString();
                    }
                }
            } else {
                title = getString(R.string.beacon_checkoutok);
                if (session.has("CheckoutPostMessage")) {
                    String extraMsg = "";
                    JsonArray checkOutPostMessage;
                    if (session.get("CheckoutPostMessage").isJsonArray())
                        checkOutPostMessage = session.get("CheckoutPostMessage").getAsJsonArray();
                    else
                        checkOutPostMessage = WebApiGateway.gson().fromJson(session.get("CheckoutPostMessage").getAsString(), JsonArray.class);
                    for (int i = 0; i < checkOutPostMessage.size(); i++) {
                        JsonObject postMessage = checkOutPostMessage.get(i).getAsJsonObject();
                        if (postMessage.has("Culture") && postMessage.get("Culture").getAsString().equalsIgnoreCase(ApplicationData.LINGUA)) {
                            extraMsg = Utility.replaceUserVars(this, evtUser, postMessage.get("Valore").getAsString());
                            break;
                        }
                    }
                    if (extraMsg.isEmpty() && checkOutPostMessage.size() > 0) {
                        String msg = checkOutPostMessage.get(0).getAsJsonObject().get("Valore").getAsString();
                        extraMsg = Utility.replaceUserVars(this, evtUser, msg);
                    }
                    if (!extraMsg.isEmpty()) {
                        message += "\n\n" + Html.fromHtml(extraMsg).toString();
                    }
                }
            }
            Utility.showAlert(this, title, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (qrCodeReaderTo != null)
                        qrCodeReader(qrCodeReaderTo);
                }
            });
        }
    }

	/**
	 * Gates each launch made through this activity. An expired account (USER_CESS before now) logs
	 * out instead of launching. An expired password for a logged-in user opens
	 * CambioPasswordActivity in place of the request, clearing the task for event 353. USER_CESS
	 * and USER_SCAD_PWD must return non-null dates.
	 */
	@Override
	public void startActivity(Intent intent) {
		if (ApplicationData.USER_CESS().before(new Date())) {
			OptionsActivity.caseLogout(DeaActivity.this, false);
		} else if ((ConfigConstants.LOGIN_WITH_PASSWORD || getQuavovelContext().getPrefHelper().allowEditPassword()) 
                && ApplicationData.USER_SCAD_PWD().before(new Date()) && ApplicationData.ID_USER() != 0l) {
			Intent intent1 = new Intent(this, CambioPasswordActivity.class);
			intent1.putExtra("user", ApplicationData.USER());
			intent1.putExtra("idUser", ApplicationData.ID_USER());
			if( ApplicationData.ID_EVENTO() == 353 ) {
				intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			} else {
				intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			super.startActivity(intent1);
		} else if (intent.getBooleanExtra("no_main", false) || intent.getComponent() == null) {
			super.startActivity(intent);
		} else {
			try {
				// Maps the class from the base package to the running package when such a class
				// exists: for package P, ".activities.HomeActivity" is loaded as
				// P.activities.HomeActivity; on failure the original component is kept.
				String act = intent.getComponent().getClassName().replaceAll("com.raltalix.quavovel", "");
				Class clazz = Class.forName(getPackageName() + act);
				intent.setComponent(new ComponentName(this, clazz));
			} catch (Exception ee) {
			}

			String className = intent.getComponent().getClassName();
			// Home and the two event-choice screens reuse an existing instance with CLEAR_TOP;
			// Home also clears the whole task.
			if (className.contains("HomeActivity") || className.contains("SceltaEventoActivity") || className.contains("EventiActivity")) {
				if (className.contains("HomeActivity")) {
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				}
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			super.startActivity(intent);
		}
	}

    /**
     * Reads the target event id from "Id Evento" or "Id Event"; a missing or non-Long value gives
     * 0, which opens the event list in a new, cleared task. Otherwise the global event id is
     * switched first, so that ContentDownloader.readEvento and SplashActivity load the new event.
     */
    protected void cambioEvento(Map<String, Object> obj) {
        long idEvento = 0;
        try {
            if(obj.containsKey("Id Evento"))
                idEvento = (Long)obj.get("Id Evento");
            else if(obj.containsKey("Id Event"))
                idEvento = (Long)obj.get("Id Event");
        } catch(Exception ee) {
        }

        if (idEvento <= 0) {
            Intent i = new Intent(this, EventiActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        } else {
            // "S" under either password key makes the switch check the new event's password before
            // restarting.
            String password;
            if(obj.containsKey("Richiedi password se presente"))
                password = (String) obj.get("Richiedi password se presente");
            else if(obj.containsKey("Request password if present"))
                password = (String) obj.get("Request password if present");
            else
                password = "";

            final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.download_data));
            final long idEventoOld = ApplicationData.ID_EVENTO();
            // The old id is kept so that every path that abandons the switch (cancel, wrong
            // password, download error) can restore it.
            ApplicationData.ID_EVENTO(idEvento);

            if ("S".equalsIgnoreCase(password)) {
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Runs on a worker thread, so the password prompt and the error toast
                            // are posted with runOnUiThread.
                            final Evento e = ContentDownloader.readEvento(DeaActivity.this);

                            if (e.getPassword() != null && e.getPassword().trim().length() > 0) {

                                progress.dismiss();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        final EditText etPassword = new EditText(DeaActivity.this);
                                        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                        etPassword.setHint(R.string.insert_password);

                                        new AlertDialog.Builder(DeaActivity.this)
                                                .setTitle(R.string.app_name)
                                                .setMessage(R.string.insert_password)
                                                .setCancelable(true)
                                                .setView(etPassword)
                                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                    @Override
                                                    public void onCancel(DialogInterface dialogInterface) {
                                                        ApplicationData.ID_EVENTO(idEventoOld);
                                                    }
                                                })
                                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        String passwordInserita = etPassword.getText().toString();
                                                        // Any non-blank entry equal to the event password,
                                                        // ignoring case, restarts the app at SplashActivity
                                                        // with a cleared task.
                                                        if (passwordInserita.trim().length() > 0 && passwordInserita.equalsIgnoreCase(e.getPassword())) {
                                                            Intent i = new Intent(DeaActivity.this, SplashActivity.class);
                                                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                            startActivity(i);
                                                        } else {
                                                            ApplicationData.ID_EVENTO(idEventoOld);
                                                            Utility.showToast(DeaActivity.this, getString(R.string.invalid_password));
                                                        }
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .show();
                                    }
                                });

                            } else {
                                progress.dismiss();
                                Intent i = new Intent(DeaActivity.this, SplashActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ApplicationData.ID_EVENTO(idEventoOld);
                            progress.dismiss();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Utility.showToast(DeaActivity.this, getString(R.string.download_error));
                                }
                            });
                        }
                    }
                })).start();
            } else {
                Intent i = new Intent(DeaActivity.this, SplashActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        }
    }

    /**
     * Lists every check-in session as a ListItem, with the id as a string and the name as the
     * value, for PopupListActivity; the choice comes back through SESSIONI_REQUEST_CODE. The title
     * is passed as a resource id.
     */
    protected void sessioniCheckin() {
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (SessioneCheckin s : ApplicationData.getSessioniCheckin()) {
            ListItem i = new ListItem();
            i.setId("" + s.getId());
            i.setValue(s.getNome());
            items.add(i);
        }
        Intent intent = new Intent(this, PopupListActivity.class);
        intent.putParcelableArrayListExtra("items", items);
        intent.putExtra("title", R.string.scelta_sessione);
        startActivityForResult(intent, SESSIONI_REQUEST_CODE);
    }

    /**
     * Reads the scanner filter from "Filtro", else "Filter"; a missing key concatenates to "null",
     * which triggers the fallback, and errors leave "null". Filters starting with
     * GOAPP_CHECKIN_USR need a stored session id, else a no-session alert. A session allowing
     * check-out, when direct open is off, goes first to the movement chooser; otherwise the
     * scanner opens, labelled with the session name when known.
     */
    protected void qrCodeReader(TipoOggetto to) {
        String filtro = "null";
		try {
			Map<String, Object> obj = to.getOggetti().get(0);
			filtro = "" + obj.get("Filtro");
			if( filtro == null || filtro.equalsIgnoreCase("null")) {
				filtro = "" + obj.get("Filter");
			}
		} catch(Exception e) {	
		}
		
		List<SessioneCheckin> sessioni = ApplicationData.getSessioniCheckin();
		long idSess = getQuavovelContext().getPrefHelper().checkInSessionId();
		
		if (filtro.startsWith("GOAPP_CHECKIN_USR")) {
			if( idSess != 0 ) {
				SessioneCheckin session = null;
				for (SessioneCheckin s : sessioni) {
					if (idSess == s.getId()) {
						session = s;
						break;
					}
				}
				boolean qrCodeReaderDirectOpen = getQuavovelContext().getPrefHelper().qrCodeReaderDirectOpen();
                if (session != null && session.isCanCheckOut() && ! qrCodeReaderDirectOpen) {
                    Intent intent = new Intent(this, CheckInMovementsActivity.class);
                    intent.putExtra("CHECK_IN_FILTER", filtro);
                    startActivityForResult(intent, MOVEMENT_TYPE_REQUEST_CODE);
                } else {
                    Intent intent = new Intent(this, CaptureActivity.class);
                    intent.putExtra("filtro", filtro);
                    if( session != null && !session.getNome().isEmpty()) {
                        intent.putExtra("sessione", getString(R.string.session)+": " + session.getNome());
                    }
                    startActivityForResult(intent, QRCODE_REQUEST_CODE);
                }
			} else {
				Utility.showAlert(this, R.string.no_session);
			}
		} else {
			Intent intent = new Intent(this, CaptureActivity.class);
			intent.putExtra("filtro", filtro);
			startActivityForResult(intent, QRCODE_REQUEST_CODE);
		}
	}

    /**
     * The button works only when the current time in seconds is past the stored timestamp, for
     * example 1001 against 1000, and the user's groups exist and do not contain "60573". A cached
     * media file that exists is shown at once; otherwise a download check runs behind a wait
     * dialog, and the path stored in preferences is then shown or the error message alerted.
     */
    private void handleMediolanumWowButton() {

        long enableTs = getQuavovelContext().getPrefHelper().mediolanumWowTimestamp();

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        final boolean enableButton = ((cal.getTimeInMillis() / 1000) > enableTs) && ApplicationData.GROUPS() != null
                && ! ApplicationData.GROUPS().contains("60573");

        if (enableButton) {
            final String filePath = getQuavovelContext().getPrefHelper().mediolanumMediaFile();
            if (!filePath.isEmpty() && new File(filePath).exists()) {
                showMediolanumWowMedia(filePath);
            } else {
                final ProgressDialog progress = Utility.showWaitDialog(this, true);
                (new MediolanumWowButtonService(this)).checkForMediaDownloadAsync(new com.raltalix.quavovel.synchro.AsyncCallback<Boolean>() {
                    @Override
                    public void done(Boolean result) {
                        progress.dismiss();
                        String filePath = getQuavovelContext().getPrefHelper().mediolanumMediaFile();
                        showMediolanumWowMedia(filePath);
                    }

                    @Override
                    public void error(Exception e) {
                        progress.dismiss();
                        Utility.showAlert(DeaActivity.this, e.getMessage());
                    }
                });
            }
        }
    }

    /**
     * Opens an image, video or PDF viewer based on the path type, or nothing when none matches;
     * the trace call is made for any loaded user either way.
     */
    private void showMediolanumWowMedia(String filePath) {
        if (Utility.isUrlImage(filePath)) {
            Intent intent = new Intent(this, ImageViewActivity.class);
            intent.putExtra("image", filePath);
            startActivity(intent);
        } else if (Utility.isUrlVideo(filePath)) {
            Intent intent = new Intent(this, VideoActivity.class);
            intent.putExtra("urlVideo", filePath);
            intent.putExtra("SHOW_MEDIA_CONTROLLER", false);
            startActivity(intent);
        } else if (Utility.isUrlPdf(filePath)) {
            Intent intent = new Intent(this, PdfViewerActivity.class);
            intent.putExtra("pdf", filePath);
            intent.putExtra("titolo", "PDF");
            startActivity(intent);
        }
        EvtUser user = ApplicationData.USER_FULL();
        if (user != null) {
            MediolanumGateway.traceWowButtonAsync(user.getPass());
        }
    }

	/**
	 * Replaces any earlier manager; onActivityResult forwards results to the latest one.
	 */
	public CallbackManager createFbCallbackManager() {
		fbCallbackManager = CallbackManager.Factory.create();
		return fbCallbackManager;
	}

	/**
	 * The application object must implement IQuavovelContext, or this cast throws
	 * ClassCastException.
	 */
	public IQuavovelContext getQuavovelContext() {
		return (IQuavovelContext)getApplicationContext();
	}

	/**
	 * Shows a non-empty titolo in the screen's title bar (tvTitoloList), tagged for
	 * Utility.setAppFont, then applies the app's fonts to the screen.
	 */
	protected void mostraTitolo(String titolo) {
		if (titolo != null && titolo.trim().length() > 0) {
			TextView tvTitolo = (TextView) findViewById(R.id.tvTitoloList);
			tvTitolo.setText(titolo);
			tvTitolo.setTag("@@titolo");
			tvTitolo.setVisibility(View.VISIBLE);
		}
		// App fonts are applied to the whole root view even when no title was shown.
		Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);
	}
}
