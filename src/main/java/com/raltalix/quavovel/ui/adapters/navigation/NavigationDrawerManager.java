/*
 * Builds and drives the left navigation drawer of a host activity. build() finds the drawer's
 * header, two menu containers and version label inside a DrawerLayout, reads the current user and
 * event from ApplicationData, and then fills the header, an options list of fixed screens and a
 * main list of home functions. Each list goes through a private adapter that inflates rows and
 * routes touches to a click listener. The manager keeps these views, the user and the event as
 * shared state, so build() must run before refresh(), show() or hide() do anything, and refresh()
 * empties both lists before rebuilding them. An options row starts the matching activity or runs
 * an action such as a data download, an app update or a logout, while a main row is handed to the
 * host's function click listener when the host is a DeaActivity.
 */
package com.raltalix.quavovel.ui.adapters.navigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.raltalix.quavovel.ConfigConstants;
import com.raltalix.quavovel.FontSettings;
import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.activities.CreditsActivity;
import com.raltalix.quavovel.activities.DeaActivity;
import com.raltalix.quavovel.activities.DebugActivity;
import com.raltalix.quavovel.activities.HomeActivity;
import com.raltalix.quavovel.activities.LoginActivity;
import com.raltalix.quavovel.activities.MessaggiActivity;
import com.raltalix.quavovel.activities.MyAgendaActivity;
import com.raltalix.quavovel.activities.MyQrActivity;
import com.raltalix.quavovel.activities.NetworkingActivity;
import com.raltalix.quavovel.activities.OggettoListaActivity;
import com.raltalix.quavovel.activities.OptionsActivity;
import com.raltalix.quavovel.activities.ProfileActivity;
import com.raltalix.quavovel.activities.SigninActivity;
import com.raltalix.quavovel.application.IQuavovelContext;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.Evento;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.Funzione;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.domain.services.EventoVersioneAppService;
import com.raltalix.quavovel.synchro.ContentDownloader;
import com.raltalix.quavovel.synchro.IoUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerManager {
	/**
	 * Fills a LinearLayout with one inflated row per NavigationButtonData and reports row taps to
	 * a single listener; it does not recycle views, so each call appends rows to the parent.
	 */
	private class NavigationDrawerAdapter {
		private List<NavigationButtonData>	mData				= null;
		private int							mLayout;
		private LayoutInflater				mInflater;
		private OnDrawerItemClickListener	mItemClickListener;

		/**
		 * The layout id is kept and used for every row this adapter inflates; both adapters of the
		 * manager use the same row layout.
		 */
		public NavigationDrawerAdapter(Context ctx, int layout) {
			mLayout = layout;
			mInflater = LayoutInflater.from(ctx);
		}

		/**
		 * A null list leaves the parent untouched; otherwise each entry's view is inflated, given
		 * a badge when needed, wired for touch and appended in list order, so the caller must
		 * clear the parent first to avoid duplicate rows.
		 */
		public void setAdapter(View parent, List<NavigationButtonData> data) {
			if (data != null) {
				mData = data;
				for (int i = 0; i < mData.size(); i++) {
					View v = mData.get(i).getView(mInflater, mResources, mLayout);
					// A badge is drawn only for a positive count; a count of zero or less leaves
					// the badge view as the row layout defines it.
					if (mData.get(i).getBadgeNumber() > 0) {
						ImageView iv = (ImageView) v.findViewById(R.id.left_drawer_badge_item);
						// The round badge is sized from the badge ImageView's layout params, so
						// the row layout must give that view a fixed width and height.
						TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal()).beginConfig().width(iv.getLayoutParams().width).height(iv.getLayoutParams().height).textColor(Color.WHITE).bold().withBorder(1, Color.RED, Color.RED).endConfig().round();
						String text = String.valueOf(mData.get(i).getBadgeNumber());
						// Counts above 99 are capped in the label, so 7 shows "7" while 150 shows
						// "99+".
						if (mData.get(i).getBadgeNumber() > 99)
							text = "99+";
						TextDrawable drawable = mDrawableBuilder.build(text, 0);
						iv.setImageDrawable(drawable);
						iv.setVisibility(View.VISIBLE);
					}
					// Touch handling stands in for a click listener: the row is tinted grey while
					// pressed and the click fires on release.
					v.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							boolean b = false;
							// Returning true on ACTION_DOWN is what makes Android deliver the
							// later ACTION_UP to this listener; without it the click would never
							// fire.
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								v.setBackgroundColor(Color.parseColor("#eeeeee"));
								b = true;
							} else if (event.getAction() == MotionEvent.ACTION_UP) {
								// The listener is read at release time, so one registered after
								// setAdapter still receives taps; the cast relies on the row's tag
								// holding its NavigationButtonData.
								if (mItemClickListener != null) {
									NavigationButtonData data = (NavigationButtonData) v.getTag();
									mItemClickListener.onItemClick(v, data);
								}
								v.setBackgroundColor(Color.TRANSPARENT);
								b = true;
							} else {
								v.setBackgroundColor(Color.TRANSPARENT);
							}
							return b;
						}
					});
					((LinearLayout) parent).addView(v);
				}
			}
		}

		/**
		 * Replaces any earlier listener; each build of the main or options list installs its own.
		 */
		public void setOnItemClickListener(OnDrawerItemClickListener listener) {
			mItemClickListener = listener;
		}

	}

	/**
	 * Receives the tapped row view and the data it was built from, whose tag tells the handler
	 * which item was chosen.
	 */
	public interface OnDrawerItemClickListener {
		void onItemClick(View view, NavigationButtonData data);
	}

	/**
	 * Broadcast locally after a manual data download so other screens can reload their content.
	 */
	public static final String		ACTION_UPDATE_UI				= "com.quavovel.action.UPDATE_UI";

	/**
	 * Row tags for the options list; the click handler switches on these values, so each must be
	 * distinct and must not collide with other tags handled there.
	 */
	private static final int		TAG_HOME_BUTTON					= 111111;
	private static final int		TAG_MESSAGES_BUTTON				= 111112;
	private static final int		TAG_NETWORKING_BUTTON			= 111113;
	private static final int		TAG_PROFILE_BUTTON				= 111114;
	private static final int		TAG_QR_CODE_BUTTON				= 111115;
	private static final int		TAG_MY_AGENDA_BUTTON			= 111116;
	private static final int		TAG_LOGIN_BUTTON				= 111117;
	private static final int		TAG_BOOKMARKS_BUTTON			= 111118;
	private static final int		TAG_UPDATE_DATA_BUTTON			= 111119;
	private static final int		TAG_OPTIONS_BUTTON				= 111120;
	private static final int		TAG_CREDITS_BUTTON				= 111121;
	private static final int		TAG_UPDATE_APP_BUTTON			= 111122;
	private static final int		TAG_LOGOUT_BUTTON				= 111123;
	private static final int		TAG_DEBUG_BUTTON				= 111124;

	private Activity				mActivityParent;
	private LinearLayout			mDrawerMenuMain;
	private LinearLayout			mDrawerMenuOptions;
	private EvtUser					mEvtUser;
	private Evento					mEvento;
	private Resources				mResources;
	private RelativeLayout			mLeftDrawer;
	private LinearLayout			mLeftDrawerHeader;
	private DrawerLayout			mDrawerLayout;
	private ImageView				mLeftDrawerUserPicture;
	private TextView				mLeftDrawerUserName;
	private NavigationDrawerAdapter mDrawerMenuMainAdapter;
	private NavigationDrawerAdapter mDrawerMenuOptionsAdapter;
	private TextView				mLeftDrawerVersion;

	/**
	 * Only stores the activity and creates the two adapters; no view is touched until build() is
	 * called.
	 */
	public NavigationDrawerManager(Activity parent) {
		mActivityParent = parent;
		mResources = parent.getResources();
		mDrawerMenuMainAdapter = new NavigationDrawerAdapter(mActivityParent, R.layout.left_drawer_item);
		mDrawerMenuOptionsAdapter = new NavigationDrawerAdapter(mActivityParent, R.layout.left_drawer_item);
	}

	/**
	 * Does nothing when no event is loaded. The header shows the user's picture or initials when a
	 * user with a positive id is present, and otherwise the event icon and a title; the option
	 * list, main list and version label are then rebuilt.
	 */
	private void buildNavigationDrawer() {
		if (mEvento != null) {
			// The border resource is read as a raw float and scaled by screen density, so a value
			// of 2 at density 3.0 gives a 6 pixel border.
			final float scale = mResources.getDisplayMetrics().density;
			// The avatar drawables are drawn at the header ImageView's layout width for both width
			// and height, giving a square, round image.
			final int dimension = mLeftDrawerUserPicture.getLayoutParams().width;
			TypedValue typedValue = new TypedValue();
			mResources.getValue(R.dimen.navigation_drawer_profile_border, typedValue, true);
			final int border = Math.round(typedValue.getFloat() * scale);
			mLeftDrawerHeader.setBackgroundColor(ThemeSettings.ActionBar.fillColor());
			mLeftDrawerUserName.setTextColor(ThemeSettings.ActionBar.textColor());
			if (mEvtUser != null && mEvtUser.getId() > 0) {
				// Initials come from the first letters of first name and surname; when both are
				// missing, the first letter of the email, and then of the user name, is used. A
				// first name starting with "a" and a surname starting with "b" give "AB".
				String text = "";
				if (mEvtUser.getNome() != null && !mEvtUser.getNome().isEmpty())
					text += mEvtUser.getNome().charAt(0);
				if (mEvtUser.getCognome() != null && !mEvtUser.getCognome().isEmpty())
					text += mEvtUser.getCognome().charAt(0);
				if (text.isEmpty() && !mEvtUser.getEmail().isEmpty())
					text += mEvtUser.getEmail().charAt(0);
				if (text.isEmpty() && !mEvtUser.getUser().isEmpty())
					text += mEvtUser.getUser().charAt(0);
				final String userTextFinal = text.toUpperCase();
				// With a picture URL the image is loaded asynchronously and the ImageView is only
				// set in the loader callbacks; an empty URL draws the fallback right away.
				if (!mEvtUser.getPictureUrl().isEmpty()) {
					ImageLoader.getInstance().loadImage(mEvtUser.getPictureUrl(), new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String url, View view) {

						}

						@Override
						public void onLoadingFailed(String url, View view, FailReason failReason) {
							TextDrawable drawable;
							if (!userTextFinal.isEmpty()) {
								TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal()).beginConfig().width(dimension).height(dimension).textColor(ThemeSettings.ActionBar.textColor()).withBorder(border, ThemeSettings.ActionBar.textColor(), ThemeSettings.ActionBar.fillColorDark()).endConfig().round();
								drawable = mDrawableBuilder.build(userTextFinal, 0);
							} else {
								Bitmap bmp = BitmapFactory.decodeResource(mActivityParent.getResources(), R.drawable.icona_default);
								TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal()).beginConfig().width(dimension).height(dimension).textColor(ThemeSettings.ActionBar.textColor()).withBorder(border, ThemeSettings.ActionBar.textColor(), Color.TRANSPARENT).endConfig().round();
								drawable = mDrawableBuilder.build(bmp);
							}
							mLeftDrawerUserPicture.setImageDrawable(drawable);
						}

						@Override
						public void onLoadingComplete(String url, View view, Bitmap bitmap) {
							TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal()).beginConfig().width(dimension).height(dimension).withBorder(border, ThemeSettings.ActionBar.textColor(), Color.TRANSPARENT).endConfig().round();
							TextDrawable drawable = mDrawableBuilder.build(bitmap);
							mLeftDrawerUserPicture.setImageDrawable(drawable);
						}

						@Override
						public void onLoadingCancelled(String url, View view) {

						}
					});
				} else {
					TextDrawable drawable;
					if (!userTextFinal.isEmpty()) {
						drawable = TextDrawable.builder(FontSettings.getFontNormal()).beginConfig().width(dimension).height(dimension).textColor(ThemeSettings.ActionBar.textColor()).withBorder(border, ThemeSettings.ActionBar.textColor(), ThemeSettings.ActionBar.fillColorDark()).endConfig().round().build(userTextFinal, 0);
					} else {
						Bitmap bmp = BitmapFactory.decodeResource(mActivityParent.getResources(), R.drawable.icona_default);
						TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal()).beginConfig().width(dimension).height(dimension).textColor(ThemeSettings.ActionBar.textColor()).withBorder(border, ThemeSettings.ActionBar.textColor(), Color.TRANSPARENT).endConfig().round();
						drawable = mDrawableBuilder.build(bmp);
					}
					mLeftDrawerUserPicture.setImageDrawable(drawable);
				}
				mLeftDrawerUserName.setText(mEvtUser.getFullName());
				// When profile display is disabled, the picture's listener is cleared so a
				// listener from an earlier build does not remain.
				if (ConfigConstants.SIDE_MENU_SHOW_PROFILE) {
					mLeftDrawerUserPicture.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							hide();
							Intent i = new Intent(mActivityParent, ProfileActivity.class);
							mActivityParent.startActivity(i);
						}
					});
				} else {
					mLeftDrawerUserPicture.setOnClickListener(null);
				}
			} else {
				// Without a logged-in user the header shows the event icon; any exception while
				// building it is printed and the title is still set below.
				try {
					if (mEvento.getIconaEvento() != null && !mEvento.getIconaEvento().isEmpty()) {
						String urlIconaEvento = Utility.drawableUrl(mEvento.getIconaEvento(), 1);
						ImageLoader.getInstance().loadImage(urlIconaEvento, new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String s, View view) {

							}

							@Override
							public void onLoadingFailed(String s, View view, FailReason failReason) {

							}

							@Override
							public void onLoadingComplete(String s, View view, Bitmap bitmap) {
								TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal()).beginConfig().width(dimension).height(dimension).textColor(ThemeSettings.ActionBar.textColor()).withBorder(border, ThemeSettings.ActionBar.textColor(), Color.TRANSPARENT).endConfig().round();
								TextDrawable drawable = mDrawableBuilder.build(bitmap);
								mLeftDrawerUserPicture.setImageDrawable(drawable);
							}

							@Override
							public void onLoadingCancelled(String s, View view) {

							}
						});
					} else {
						// With no event icon the bundled default icon is drawn with a transparent
						// background.
						Bitmap bmp = BitmapFactory.decodeResource(mActivityParent.getResources(), R.drawable.icona_default);
						TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal()).beginConfig().width(dimension).height(dimension).textColor(ThemeSettings.ActionBar.textColor()).withBorder(border, ThemeSettings.ActionBar.textColor(), Color.TRANSPARENT).endConfig().round();
						TextDrawable drawable = mDrawableBuilder.build(bmp);
						mLeftDrawerUserPicture.setImageDrawable(drawable);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A non-blank configured top-bar title takes precedence over the event name in the
				// header.
				if (ConfigConstants.APP_TOPBAR_TITLE != null && !ConfigConstants.APP_TOPBAR_TITLE.trim().isEmpty()) {
					mLeftDrawerUserName.setText(ConfigConstants.APP_TOPBAR_TITLE);
				} else {
					mLeftDrawerUserName.setText(mEvento.getDenominazione());
				}
				if (ConfigConstants.SIDE_MENU_SHOW_PROFILE) {
					// Without a user, tapping the picture opens the sign-in screen instead of the
					// profile.
					mLeftDrawerUserPicture.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent i = new Intent(mActivityParent, SigninActivity.class);
							mActivityParent.startActivity(i);
						}
					});
				} else {
					mLeftDrawerUserPicture.setOnClickListener(null);
				}
			}

			Utility.setTextViewTypeface(mLeftDrawerUserName);
			// The options list is always rebuilt, while the main list is skipped when the event id
			// is 442; the version label comes last.
			buildNavigationOptions();
			if (ApplicationData.ID_EVENTO() != 442)
				buildNavigationMain();
			buildVersionNumber();
		}
	}

	/**
	 * Turns the home functions into rows of the main list, badges rows whose object types are
	 * flagged in preferences, and hands taps to the host activity.
	 */
	private void buildNavigationMain() {
		List<NavigationButtonData> buttons = new ArrayList<NavigationButtonData>();
		Preferences p = Preferences.instance(mActivityParent);
		String moduleIds = p.moduleToBadge();
		int moduleBadgeCount = p.moduleToBadgeCount();
		List<Funzione> list = ApplicationData.findFunzioniHome();
		//rimuovo l'ultima funzione composta solo da networking
		for (int i = list.size() - 1; i >= 0; i--) {
			// Scanning from the end, the first function with exactly one object type tagged
			// NETWORKING is removed, and only that one.
			List<TipoOggetto> tipiOggetto = list.get(i).getTipiOggetto();
			if (tipiOggetto != null && !tipiOggetto.isEmpty() && tipiOggetto.size() <= 1) {
				if ("NETWORKING".equalsIgnoreCase(tipiOggetto.get(0).getTag())) {
					list.remove(i);
					break;
				}
			}
		}
		NavigationButtonData button;
		TipoOggetto tipoOggetto;
		for (int i = 0; i < list.size(); i++) {
			// The Funzione itself becomes the row tag so the click handler can pass it on.
			button = new NavigationButtonData(mActivityParent).setIcon(0).setText(list.get(i).getNome()).setTag(list.get(i));
			for (int k = 0; k < list.get(i).getTipiOggetto().size(); k++) {
				tipoOggetto = list.get(i).getTipiOggetto().get(k);
				// The id is matched as a substring of the stored module string, so an id of 5 is
				// found in a string holding 15; the first matching type gives the row the stored
				// badge count and ends the scan.
				if (moduleIds.contains(String.valueOf(tipoOggetto.getId())) && moduleBadgeCount > 0) {
					button.setBadgeNumber(p.moduleToBadgeCount());
					break;
				}
			}
			buttons.add(button);
		}

		// For event 453 with more than four rows, the fifth row is dropped when no groups are
		// known or the group string contains "60573".
		if (ApplicationData.ID_EVENTO() == 453L && buttons.size()>4) {
			String groups = ApplicationData.GROUPS();
			if (groups == null || groups.contains("60573")) {
				buttons.remove(4);
			}
		}

		mDrawerMenuMainAdapter.setAdapter(mDrawerMenuMain, buttons);
		// Main rows close the drawer and forward to DeaActivity's function click listener; in any
		// other host the tap only closes the drawer.
		mDrawerMenuMainAdapter.setOnItemClickListener(new OnDrawerItemClickListener() {
			@Override
			public void onItemClick(View view, NavigationButtonData data) {
				if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                }

                // The view's tag is set to the Funzione so the shared listener reads the function
                // from the view it is given.
                view.setTag(data.getTag());
                if(mActivityParent instanceof DeaActivity){
                    ((DeaActivity) mActivityParent).getFunzioniClickListener().onClick(view);
                }
			}
		});
	}

	/**
	 * Builds the fixed options list in display order; Home is always first and Update data is
	 * always present, while the other rows depend on configuration flags, the logged-in user and
	 * the event id.
	 */
	private void buildNavigationOptions() {
		List<NavigationButtonData> buttons = new ArrayList<NavigationButtonData>();
		NavigationButtonData buttonData;
		// Each isCurrent flag marks the row for the host screen, which the click handler later
		// ignores.
		buttonData = new NavigationButtonData(mActivityParent).setIcon(R.string.fa_home).setText(mResources.getString(R.string.left_drawer_home_item_text)).setTag(TAG_HOME_BUTTON).setIsCurrent(mActivityParent instanceof HomeActivity);
		buttons.add(buttonData);
		if (ConfigConstants.SIDE_MENU_SHOW_MESSAGE) {
			buttonData = new MessagesButtonData(mActivityParent).setIcon(R.string.fa_envelope).setText(mResources.getString(R.string.messaggi)).setTag(TAG_MESSAGES_BUTTON).setIsCurrent(mActivityParent instanceof MessaggiActivity);
			buttons.add(buttonData);
		}
		// A non-null user gets the networking, profile, QR code and agenda rows as configured;
		// without a user only a login row can appear, and only when profile display is on.
		if (mEvtUser != null) {
			if ((ConfigConstants.NETWORKING && mEvtUser.isChat()) || ConfigConstants.LEAD_RETRIEVAL) {
				buttonData = new NetworkingButtonData(mActivityParent).setIcon(R.string.fa_users).setText(mResources.getString(R.string.left_drawer_networking_item_text)).setTag(TAG_NETWORKING_BUTTON).setIsCurrent(mActivityParent instanceof NetworkingActivity);
				// For events 464, 472, 483 and 454 the networking row keeps its target but is
				// labelled with the chat string.
				if (ApplicationData.ID_EVENTO() == 464 || ApplicationData.ID_EVENTO() == 472 || ApplicationData.ID_EVENTO() == 483 || ApplicationData.ID_EVENTO() == 454) {
					buttonData.setText(mResources.getString(R.string.chat));
				}
				buttons.add(buttonData);
			}
			if (ConfigConstants.SIDE_MENU_SHOW_PROFILE) {
				buttonData = new NavigationButtonData(mActivityParent).setIcon(R.string.fa_user).setText(mResources.getString(R.string.left_drawer_profile_item_text)).setTag(TAG_PROFILE_BUTTON).setIsCurrent(mActivityParent instanceof ProfileActivity);
				buttons.add(buttonData);
			}
			if (ConfigConstants.SIDE_MENU_SHOW_MYQRCODE) {
				buttonData = new NavigationButtonData(mActivityParent).setIcon(R.string.fa_qrcode).setText(mResources.getString(R.string.left_drawer_qrcode_item_text)).setTag(TAG_QR_CODE_BUTTON).setIsCurrent(mActivityParent instanceof MyQrActivity);
				buttons.add(buttonData);
			}
			if (ConfigConstants.SIDE_MENU_SHOW_MYAGENDA) {
				buttonData = new NavigationButtonData(mActivityParent).setIcon(R.string.fa_calendar_o).setText(mResources.getString(R.string.my_agenda_view)).setTag(TAG_MY_AGENDA_BUTTON).setIsCurrent(mActivityParent instanceof MyAgendaActivity);
				buttons.add(buttonData);
			}
		} else if (ConfigConstants.SIDE_MENU_SHOW_PROFILE) {
			buttonData = new NavigationButtonData(mActivityParent).setIcon(R.string.fa_user).setText(mResources.getString(R.string.login)).setTag(TAG_LOGIN_BUTTON).setIsCurrent(mActivityParent instanceof LoginActivity || mActivityParent instanceof SigninActivity);
			buttons.add(buttonData);
		}
		if (ConfigConstants.BOOKMARKS) {
			// Bookmarks count as current only in an object list opened with the "bookmarks" extra,
			// which the click handler below sets.
			buttonData = new NavigationButtonData(mActivityParent).setIcon(R.string.fa_star).setText(mResources.getString(R.string.bookmarks)).setTag(TAG_BOOKMARKS_BUTTON).setIsCurrent(mActivityParent instanceof OggettoListaActivity && mActivityParent.getIntent().hasExtra("bookmarks"));
			buttons.add(buttonData);
		}
		buttonData = new NavigationButtonData(mActivityParent).setIcon(R.string.fa_refresh).setText(mResources.getString(R.string.aggiorna_dati)).setTag(TAG_UPDATE_DATA_BUTTON);
		buttons.add(buttonData);

		// The app-update row appears only when update checks are enabled and preferences record an
		// available update; its badge is fixed at 1.
		if (ConfigConstants.CHECK_UPDATE && Preferences.instance(mActivityParent).updateAvailable()) {
			buttonData = new NavigationButtonData(mActivityParent).setIcon(R.string.fa_download).setText(mResources.getString(R.string.left_drawer_update_app_text)).setTag(TAG_UPDATE_APP_BUTTON).setBadgeNumber(1);
			buttons.add(buttonData);
		}
		// The options row is hidden only for event 356 when QUAVOVEL_READY is false.
		if(ApplicationData.ID_EVENTO() != 356 || ConfigConstants.QUAVOVEL_READY) {
			buttonData = new NavigationButtonData(mActivityParent).setIcon(R.string.fa_gear).setText(mResources.getString(R.string.options)).setTag(TAG_OPTIONS_BUTTON).setIsCurrent(mActivityParent instanceof OptionsActivity);
			buttons.add(buttonData);
		}
		if (ConfigConstants.CREDITS) {
			buttonData = new NavigationButtonData(mActivityParent).setIcon(R.string.fa_info_circle).setText(mResources.getString(R.string.left_drawer_credits_text)).setTag(TAG_CREDITS_BUTTON).setIsCurrent(mActivityParent instanceof CreditsActivity);
			buttons.add(buttonData);
		}
		// Logout is offered whenever a user object exists, even one whose id would not pass the
		// header's check.
		if (mEvtUser != null) {
			buttonData = new NavigationButtonData(mActivityParent).setIcon(R.string.fa_sign_out).setText(mResources.getString(R.string.logout)).setTag(TAG_LOGOUT_BUTTON);
			buttons.add(buttonData);
		}
		if (ApplicationData.DEBUG) {
			buttonData = new NavigationButtonData(mActivityParent).setIcon(R.string.fa_bug).setText("DEBUG").setTag(TAG_DEBUG_BUTTON);
			buttons.add(buttonData);
		}
		// Rows are appended to the options container; refresh() clears it before this runs again.
		mDrawerMenuOptionsAdapter.setAdapter(mDrawerMenuOptions, buttons);
		mDrawerMenuOptionsAdapter.setOnItemClickListener(new OnDrawerItemClickListener() {
			@Override
			public void onItemClick(View view, NavigationButtonData data) {
				if (mDrawerLayout != null) {
					mDrawerLayout.closeDrawer(Gravity.START);
				}

				// Tapping the row for the screen already shown only closes the drawer.
				if (data.isCurrent())
					return;

				Intent intent = null;
				// Tags are stored as objects, so the Integer constant is turned back into an int
				// through its string form for the switch.
				int tag = Integer.parseInt(data.getTag().toString());
				switch (tag) {
					case TAG_HOME_BUTTON: {
						intent = new Intent(mActivityParent, HomeActivity.class);
						// CLEAR_TOP returns to an existing Home instance by finishing the
						// activities above it instead of stacking another.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						break;
					}
					case TAG_MESSAGES_BUTTON: {
						intent = new Intent(mActivityParent, MessaggiActivity.class);
						break;
					}
					case TAG_NETWORKING_BUTTON: {
						intent = new Intent(mActivityParent, NetworkingActivity.class);
						break;
					}
					case TAG_PROFILE_BUTTON: {
						intent = new Intent(mActivityParent, ProfileActivity.class);
						break;
					}
					case TAG_QR_CODE_BUTTON: {
						intent = new Intent(mActivityParent, MyQrActivity.class);
						break;
					}
					case TAG_MY_AGENDA_BUTTON: {
						// The agenda data is requested before the screen opens; its return value
						// is not used here.
						ApplicationData.getMyAgendaView();
						String titolo = mResources.getString(R.string.my_agenda_view);
						intent = new Intent(mActivityParent, MyAgendaActivity.class);
						intent.putExtra("titolo", titolo);
						break;
					}
					case TAG_LOGIN_BUTTON: {
						// Any of QR code login, social login or new-user registration sends the
						// user to the sign-in screen; otherwise the plain login screen opens.
						if (ConfigConstants.USE_QRCODE_LOGIN || ConfigConstants.USE_SOCIAL_LOGIN || ConfigConstants.ALLOW_NEW_USER) {
							intent = new Intent(mActivityParent, SigninActivity.class);
						} else {
							intent = new Intent(mActivityParent, LoginActivity.class);
						}
						break;
					}
					case TAG_BOOKMARKS_BUTTON: {
						intent = new Intent(mActivityParent, OggettoListaActivity.class);
						intent.putExtra("bookmarks", "bookmarks");
						break;
					}
					case TAG_UPDATE_DATA_BUTTON: {
						// Downloading runs on a worker thread behind a modal progress dialog;
						// without a network a toast is shown and nothing starts.
						if (IoUtils.isNetworkConnected()) {
							final ProgressDialog pd = ProgressDialog.show(mActivityParent, mResources.getString(R.string.app_name), mResources.getString(R.string.download_data));
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										// The cache is cleared before downloading everything; a
										// failure is only printed, and the UI step below still
										// runs.
										IoUtils.clearCache();
										ContentDownloader.downloadAll(mActivityParent.getApplicationContext(), false, true);
									} catch (Exception e) {
										e.printStackTrace();
									}

									// Views and the dialog may only be touched on the main thread,
									// so the event is reloaded, the drawer rebuilt,
									// ACTION_UPDATE_UI broadcast and the dialog dismissed there.
									mActivityParent.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											mEvento = ApplicationData.evento();
											NavigationDrawerManager.this.refresh();
											LocalBroadcastManager.getInstance(mActivityParent).sendBroadcast(new Intent(ACTION_UPDATE_UI));
											pd.dismiss();
										}
									});
								}
							}).start();
						} else {
							String message = mResources.getString(R.string.download_error);
							Utility.showToast(mActivityParent, message);
						}
						break;
					}
					case TAG_OPTIONS_BUTTON: {
						intent = new Intent(mActivityParent, OptionsActivity.class);
						break;
					}
					case TAG_CREDITS_BUTTON: {
						intent = new Intent(mActivityParent, CreditsActivity.class);
						break;
					}
					case TAG_UPDATE_APP_BUTTON: {
						// The download page is opened through the domain service taken from the
						// application context, which must implement IQuavovelContext; offline, an
						// alert is shown instead.
						if (IoUtils.isNetworkConnected()) {
							IQuavovelContext digiContext = (IQuavovelContext) mActivityParent.getApplicationContext();
							EventoVersioneAppService versioneAppService = digiContext.getDomainService(EventoVersioneAppService.class);
							versioneAppService.openDownloadPage();
						}
						else {
							String message = mResources.getString(R.string.download_error);
							Utility.showAlert(mActivityParent, message);
						}
						break;
					}
					case TAG_LOGOUT_BUTTON: {
						String message = mActivityParent.getString(R.string.logout_confirm_message);
						// Logout happens only after confirmation; "no" or cancelling closes the
						// dialog without action.
						new AlertDialog.Builder(mActivityParent).setTitle(R.string.app_name).setMessage(message).setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								OptionsActivity.caseLogout(mActivityParent, false);
							}
						}).setNegativeButton(android.R.string.no, null).show();
						break;
					}
					case TAG_DEBUG_BUTTON: {
						intent = new Intent(mActivityParent, DebugActivity.class);
						break;
					}
				}
				// Cases that run their own action leave intent null, so only navigation rows start
				// an activity.
				if (intent != null) {
					mActivityParent.startActivity(intent);
				}
			}
		});
	}

	/**
	 * Builds the footer label from the event code and the installed version name, so code C and
	 * version V give "C - v. V"; without an event only "v. V" is shown.
	 */
	private void buildVersionNumber() {
		String versione = "";
		if (mEvento != null) {
			versione = mEvento.getCodice();
			versione += " - ";
		}
		PackageManager packageManager = mActivityParent.getPackageManager();
		try {
			// A failed package lookup is swallowed, leaving the label without the version part.
			PackageInfo packageInfo = packageManager.getPackageInfo(mActivityParent.getPackageName(), 0);
			versione += "v. " + packageInfo.versionName;
		} catch (Exception e) {
		}
		mLeftDrawerVersion.setText(versione);
		int color = Color.parseColor("#555555");
		mLeftDrawerVersion.setTextColor(color);
	}

	/**
	 * Entry point: a null layout or one without the left_drawer view leaves the manager unbuilt,
	 * so refresh(), show() and hide() stay no-ops.
	 */
	public void build(DrawerLayout drawerLayout) {
		if (drawerLayout != null) {
			mDrawerLayout = drawerLayout;
			mLeftDrawer = (RelativeLayout) mDrawerLayout.findViewById(R.id.left_drawer);
			if (mLeftDrawer != null) {
				mLeftDrawerHeader = (LinearLayout) mLeftDrawer.findViewById(R.id.left_drawer_header);
				mLeftDrawerUserPicture = (ImageView) mLeftDrawerHeader.findViewById(R.id.left_drawer_user_picture);
				mLeftDrawerUserName = (TextView) mLeftDrawerHeader.findViewById(R.id.left_drawer_user_name);
				mDrawerMenuMain = (LinearLayout) mLeftDrawer.findViewById(R.id.left_drawer_menu_main);
				mDrawerMenuOptions = (LinearLayout) mLeftDrawer.findViewById(R.id.left_drawer_menu_options);
				mLeftDrawerVersion = (TextView) mLeftDrawer.findViewById(R.id.left_drawer_version);
				// User and event are read fresh here and in refresh(), so the drawer reflects
				// ApplicationData at the time of each build.
				mEvtUser = ApplicationData.USER_FULL();
				mEvento = ApplicationData.evento();
				buildNavigationDrawer();
			}
		}
	}

	/**
	 * Rebuilds the drawer after a login, logout or data change; both menu containers are emptied
	 * first because setAdapter only appends rows.
	 */
	public void refresh() {
		if (mDrawerLayout != null) {
			mDrawerMenuMain.removeAllViews();
			mDrawerMenuOptions.removeAllViews();
			mEvtUser = ApplicationData.USER_FULL();
			mEvento = ApplicationData.evento();
			buildNavigationDrawer();
		}
	}

	public void show() {
		if (mDrawerLayout != null) {
			mDrawerLayout.openDrawer(Gravity.START);
			// Bringing the layout to front keeps the opened drawer drawn above sibling views of
			// its parent.
			mDrawerLayout.bringToFront();
		}
	}

	public void hide() {
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(Gravity.START);
		}
	}

}
