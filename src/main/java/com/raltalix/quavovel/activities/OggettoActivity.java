/*
 * Shows the detail screen for one object. onCreate loads the object's attribute map by the
 * "IdOggetto" extra and then runs build on a worker thread while a progress dialog is on screen.
 * build visits the sorted attributes and makes a view for each kind: related objects, images, a
 * map, HTML, video, booking sessions, documents, links and text. Each view is handed to the UI
 * thread through getHandler or runOnUiThread. Booking groups, the map, the speaker's appointments
 * and an optional rating view follow last. The map fragment, its coordinate string and the WebView
 * are fields that build fills and the lifecycle callbacks later use.
 */
package com.raltalix.quavovel.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.raltalix.quavovel.ConfigConstants;
import com.raltalix.quavovel.QuavovelDateUtils;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.collections.GroupedCollection;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.Appuntamento;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.Oggetto;
import com.raltalix.quavovel.domain.models.SessioneCheckin;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.synchro.PositionPreserveMap;
import com.raltalix.quavovel.ui.components.RatingView;
import com.raltalix.quavovel.ui.components.StatsManager;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Building runs off the UI thread. The fields below are written by the worker and read later by
 * posted runnables, lifecycle callbacks and the map callback.
 */
public class OggettoActivity extends DeaActivity {

	/**
	 * The map fragment is added under this tag. Both build and setUpMapIfNeeded look it up again
	 * by the same tag, so an existing fragment is reused rather than added twice.
	 */
	private static final String MAP_FRAGMENT_TAG = "map";
	/**
	 * Holds the view built for the attribute now being processed. It is reset for each attribute,
	 * and a null value means nothing is added to the page for that attribute.
	 */
	private View attributeView = null;
	/**
	 * Holds the WebView most recently created by build's posted HTML runnable. onPause, onResume
	 * and onDestroy act on this one reference.
	 */
	private WebView wvWeb;
	private SupportMapFragment mMapFragment;
	private GoogleMap mMap;
	/**
	 * Raw text of the MAPPA attribute. setUpMap splits it on the comma into latitude and
	 * longitude.
	 */
	private String latLon;
	/**
	 * The user whose variables replaceUserVars puts into template attributes. It is read once in
	 * onCreate, before build starts.
	 */
	EvtUser evtUser;
	/**
	 * Loaded in onCreate only when still null. build reads its attributes and its IdTipoOggetto
	 * many times.
	 */
	Oggetto oggetto;
	/**
	 * Created on the first BOOKING attribute and grouped by session start date. It stays null when
	 * the object has no booking attributes, which makes build skip the booking section.
	 */
	private GroupedCollection bookingList;
	ViewGroup customFields;
	/**
	 * Replaced by a new menu on every buildPopupMenu call.
	 */
	PopupMenu popupMenu;

	/**
	 * Called only from the worker thread in onCreate. Views already on screen must be changed on
	 * the UI thread, so every addView on ll and llTitle is posted. Views are posted in attribute
	 * order through the same handler, so they appear in that order. The booking groups and the
	 * closing runnable are posted after the loop, so they follow all attribute views.
	 */
	private void build(final LinearLayout ll) {

		// For objects of type 3282 the "Foto" attribute is shown first as a right-aligned image
		// one third of the screen wide. Its height keeps the drawable's aspect ratio: with a 1080
		// px display and a 600×400 drawable, the view is 360×240. The loop below then skips every
		// attribute whose name contains "foto" for this type.
		if (3282L == Long.parseLong(oggetto.attrValueByName("IdTipoOggetto").toString())) {
			final ImageView iv = new ImageView(this);
			iv.setAdjustViewBounds(true);
			String image = oggetto.attrValueByName("Foto").toString();
			double w = Utility.getDisplaySize(this).x;
			try {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.RIGHT;
				iv.setLayoutParams(lp);

				Drawable drw = Utility.createDrawable(image, 2);
				iv.getLayoutParams().width = (int) (w / 3);
				iv.getLayoutParams().height = (int) ((w / 3) * drw.getMinimumHeight() / drw.getMinimumWidth());
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setImageDrawable(drw);
			} catch (Throwable e1) {
				// Any failure, including running out of memory while decoding, leaves the
				// ImageView without a drawable. It is still posted, so the page keeps its place. A
				// garbage collection is requested before going on.
				e1.printStackTrace();
				System.gc();
			}
			// Posted with runOnUiThread from the worker, so the image joins ll on the UI thread
			// before the attribute views posted later.
			runOnUiThread(new Runnable() {
				public void run() {
					ll.addView(iv);
				}
			});
		}

		// One shared horizontal row collects every attribute marked titolo. It is added to ll
		// once, at the place of the first title attribute, and later titles only append their
		// TextView into it.
		final LinearLayout llTitle = new LinearLayout(this);
		// A 5 dp margin in pixels, reused by most views built below. At density 2.0 it comes to
		// Math.round(10.0) = 10 px.
		int m5px = Math.round(5 * Utility.getDensity(null));
		LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lpTitle.setMargins(m5px, 0, m5px, 0);
		llTitle.setLayoutParams(lpTitle);
		llTitle.setOrientation(LinearLayout.HORIZONTAL);
		llTitle.setGravity(Gravity.LEFT);

		// Guards llTitle so it is added only once, even though attributeView is set to llTitle for
		// each title attribute.
		boolean titleAdded = false;
		for (final Oggetto.Attributo a : oggetto.attributi()) {

			// Precedence makes three separate skip reasons. The first is a name containing "@@" or
			// the case-sensitive "Id"; IdOggettoRelazionato is exempt from this one. The second is
			// an invisible attribute. The third is, for type 3282, a name whose lower case
			// contains "foto". So "IdEvento" is skipped, "Video" is kept, and an invisible
			// IdOggettoRelazionato is still skipped.
			if (!a.name.equalsIgnoreCase("IdOggettoRelazionato") && (a.name.contains("@@") || a.name.contains("Id") || a.name.contains("IdTipoOggetto"))
					|| a.invisible || (3282L == Long.parseLong(oggetto.attrValueByName("IdTipoOggetto").toString()) && a.name.toLowerCase().contains("foto"))) {
				continue;
			}

			// Reset for each attribute. A branch that leaves attributeView null (BOOKING, MAPPA)
			// adds nothing to ll in this pass.
			attributeView = null;

			// The value is a list of object ids. Each id is resolved with
			// ApplicationData.findOggetto and rendered by getViewOggetto as one row, and the rows
			// are stacked vertically in one container.
			if (a.name.equalsIgnoreCase("IdOggettoRelazionato")) {

				List<Long> list = (List) a.value;
				List<Map<String, Object>> oggetti = new ArrayList<Map<String, Object>>();
				for (Long l : list) {
					oggetti.add(ApplicationData.findOggetto(l));
				}

				LinearLayout linearLayout = new LinearLayout(this);

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.setMargins(m5px, 0, m5px, 0);
				linearLayout.setLayoutParams(lp);
				linearLayout.setOrientation(LinearLayout.VERTICAL);

				// The current object's type id is passed to every row's click handler. If the cast
				// fails it stays 0.
				Long idStat = 0L;
				try {
					idStat = (Long) oggetto.attrValueByName("IdTipoOggetto");
				} catch (Exception e) {

				}

				for (Map<String, Object> obj : oggetti) {

					View row = getViewOggetto(obj);

					// Only the first key equal to "ID" in any case is used. Its value becomes the
					// row tag, and onClick unboxes it as a long, so it must be a Long. A row whose
					// map has no such key gets no click handler.
					for (String key : obj.keySet()) {
						if (key.equalsIgnoreCase("ID")) {
							final long idTipoOggettoS = idStat;
							row.setTag(obj.get(key));
							row.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View view) {
									long id = (long) view.getTag();
									Utility.listViewOggettiItemClick(OggettoActivity.this, id, idTipoOggettoS);
								}

							});

							break;
						}
					}

					linearLayout.addView(row);
				}

				attributeView = linearLayout;

			} else if (a.type.equals("IMMAGINE")) {
				final ImageView iv = new ImageView(this);
				iv.setAdjustViewBounds(true);
				final String image = a.value.toString();
				Drawable drw = null;
				double w = Utility.getDisplaySize(this).x;
				try {
					if (a.fullWidth) {
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						lp.setMargins(0, m5px, 0, m5px);
						iv.setLayoutParams(lp);

						drw = Utility.createDrawable(image);

						iv.getLayoutParams().width = (int) w;
						iv.getLayoutParams().height = (int) ((drw.getMinimumHeight() * w) / drw.getMinimumWidth());
						iv.setScaleType(ImageView.ScaleType.FIT_XY);
					} else {
						// Other alignment letters keep the row layout and the 120 dp cap but leave
						// the ImageView's default scale type.
						if (!a.allineamento.isEmpty()) {
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							lp.bottomMargin = m5px;

							if ("C".equalsIgnoreCase(a.allineamento)) {
								iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
							} else {
								if ("L".equalsIgnoreCase(a.allineamento)) {
									iv.setScaleType(ImageView.ScaleType.FIT_START);
									lp.leftMargin = m5px;
								} else {
									if ("R".equalsIgnoreCase(a.allineamento)) {
										iv.setScaleType(ImageView.ScaleType.FIT_END);
										lp.rightMargin = m5px;
									}
								}
							}

							iv.setLayoutParams(lp);
							// The cap is scaled by density: at 3.0 the tallest image is 360 px.
							// adjustViewBounds, set above, lets the width shrink to match.
							int maxIconHeight = Math.round(120 * Utility.getDensity(null));
							iv.setMaxHeight(maxIconHeight);
							drw = Utility.createDrawable(image, 2);
						} else {

							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							lp.setMargins(m5px, m5px, m5px, m5px);
							iv.setLayoutParams(lp);

							drw = Utility.createDrawable(image, 2);
							iv.getLayoutParams().width = (int) (w / 3);
							iv.getLayoutParams().height = (int) ((w / 3) * drw.getMinimumHeight() / drw.getMinimumWidth());
							iv.setScaleType(ImageView.ScaleType.FIT_XY);
						}

					}
					iv.setImageDrawable(drw);
				} catch (Throwable e) {
					e.printStackTrace();
					System.gc();
				}

				// With zoom on, the image goes into a FrameLayout with a translucent zoom icon
				// pinned top-left. Tapping the image opens ImageViewActivity with the same image
				// string. The image is posted before the icon so the icon is drawn on top of it.
				if (a.zoom) {

					FrameLayout llZoom = new FrameLayout(OggettoActivity.this);
					LinearLayout.LayoutParams llZoomp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					llZoomp.gravity = Gravity.CENTER;
					llZoom.setLayoutParams(llZoomp);
					final FrameLayout tmpLayout = llZoom;
					getHandler().post(new Runnable() {
						@Override
						public void run() {
							tmpLayout.addView(iv);
						}
					});

					// Frame parameters replace the linear ones because the image's parent is now a
					// FrameLayout. A non-full-width image gets 40 dp side margins and is centred,
					// unless the no-alignment branch already chose FIT_XY.
					if (a.fullWidth) {

						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						lp.setMargins(m5px, m5px, m5px, m5px);
						iv.setLayoutParams(lp);
					} else {
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						lp.leftMargin = (int) (40 * Utility.getDensity(null));
						lp.rightMargin = (int) (40 * Utility.getDensity(null));
						lp.bottomMargin = m5px;
						lp.topMargin = m5px;
						iv.setLayoutParams(lp);

						if (iv.getScaleType() != ImageView.ScaleType.FIT_XY) {
							iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
						}
					}

					// Full-width zoomed images are sized again, 10 px narrower than the display.
					// The height keeps the drawable's ratio: with a 1080 px display and a 540×270
					// drawable, the view is 1070×535.
					if (a.fullWidth) {
						w = Utility.getDisplaySize(this).x - 10;
						iv.getLayoutParams().width = (int) w;
						iv.getLayoutParams().height = (int) ((drw.getMinimumHeight() * w) / drw.getMinimumWidth());
						iv.setScaleType(ImageView.ScaleType.FIT_XY);
					}

					iv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(OggettoActivity.this, ImageViewActivity.class);
							i.putExtra("image", image);
							startActivity(i);
						}
					});

					ImageView ivzoom = new ImageView(OggettoActivity.this);
					ivzoom.setImageResource(R.drawable.zoom);

					// This int overload uses the 0–255 scale, so 178 makes the icon about 70%
					// opaque.
					ivzoom.setAlpha(178);
					FrameLayout.LayoutParams flzoom = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					flzoom.gravity = Gravity.TOP | Gravity.LEFT;
					ivzoom.setLayoutParams(flzoom);

					final ImageView ivzoomF = ivzoom;
					getHandler().post(new Runnable() {
						@Override
						public void run() {
							tmpLayout.addView(ivzoomF);
						}
					});

					attributeView = llZoom;

				} else {
					attributeView = iv;
				}

			}
			else if (a.type.equals("MAPPA")) {
				// A MAPPA attribute with no value is skipped before the pause and the add step.
				// Otherwise the map fragment is added by a fragment transaction straight into the
				// R.id.llOggetti container, so attributeView stays null. The map itself is set up
				// later, in the closing runnable, once mMapFragment is known to be set.
				if (a.value == null) {
					continue;
				}
				latLon = a.value.toString();
				// A fragment already present under the tag, for example after a restart, is reused
				// rather than added again.
				mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
				if (mMapFragment == null) {

					// Costruzione della mappa
					GoogleMapOptions options = new GoogleMapOptions().liteMode(true).mapToolbarEnabled(false).zoomGesturesEnabled(true).zoomControlsEnabled(true).maxZoomPreference(100f);
					mMapFragment = SupportMapFragment.newInstance(options);
					FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
					fragmentTransaction.add(R.id.llOggetti, mMapFragment, MAP_FRAGMENT_TAG);
					fragmentTransaction.commit();

				}
			}
			else if (a.type.equals("MULTILINE") || a.type.equals("TEMPLATE")) {
				// The container is built here, and the WebView is made and filled inside a posted
				// runnable, because a WebView must be created and used on the UI thread. Type 3282
				// gets no themed background.
				final LinearLayout llwv = new LinearLayout(this);
				if (3282L != Long.parseLong(oggetto.attrValueByName("IdTipoOggetto").toString())) {
					GradientDrawable gd = (GradientDrawable) ThemeSettings.getTextBackgroundDrawable();
					if (Build.VERSION.SDK_INT < 23) {
						llwv.setBackgroundDrawable(gd);
					} else {
						llwv.setBackground(gd);
					}
				}

				getHandler().post(new Runnable() {
					@Override
					public void run() {

						wvWeb = new WebView(OggettoActivity.this);
						wvWeb.resumeTimers();
						wvWeb.onResume();
						wvWeb.clearCache(true);

						// URLs handled here return true, so the WebView does not load them. The
						// schemes are tested in order: skype, tel, mailto, then any URL containing
						// ".pdf", then http. Because of that order, an http link to a PDF opens in
						// PdfViewerActivity. Any other URL returns false and loads inside the
						// WebView.
						wvWeb.setWebViewClient(new WebViewClient() {
							@Override
							public boolean shouldOverrideUrlLoading(WebView wv, String url) {
								boolean handled = false;
								if (url.toLowerCase().startsWith("skype:")) {
									try {
										Intent sky = new Intent("android.intent.action.VIEW");
										sky.setData(Uri.parse(url));
										startActivity(sky);
									} catch (Throwable th) {
									}
									handled = true;
								} else if (url.toLowerCase().startsWith("tel:")) {
									Intent intent = new Intent(Intent.ACTION_DIAL);
									intent.setData(Uri.parse(url));
									startActivity(intent);
									handled = true;
								} else if (url.toLowerCase().startsWith("mailto:")) {
									try {
										// The recipient is the URL with "mailto:" removed, sent as
										// EXTRA_EMAIL on a send intent. The intent starts only if
										// some activity can take it, and the link counts as
										// handled either way.
										Intent i = new Intent(Intent.ACTION_SEND);
										i.setType("*/*");
										i.putExtra(Intent.EXTRA_EMAIL, new String[] { url.replace("mailto:", "") });
										if (i.resolveActivity(getPackageManager()) != null) {
											startActivity(i);
										}
									} catch (Throwable th) {

									}
									handled = true;
								} else if (url.toLowerCase().contains(".pdf")) {
									TipoOggetto to = ApplicationData.findTipoOggetto((Long) oggetto.attrValueByName("IdTipoOggetto"));
									// Everything after the first ".pdf" is dropped, so
									// "doc.pdf?page=2" becomes "doc.pdf". The viewer gets the
									// object's type label as its title, or "" when the type is not
									// found, plus the object's Id.
									String s = url.split("\\.pdf")[0] + ".pdf";
									Intent i = new Intent(getBaseContext(), PdfViewerActivity.class);
									i.putExtra("pdf", s);
									if (to != null) {
										i.putExtra("titolo", to.getLabelTipoOggetto());
									} else {
										i.putExtra("titolo", "");
									}
									i.putExtra("id", (Long) oggetto.attrValueByName("Id"));
									startActivity(i);
									handled = true;
								} else if (url.toLowerCase().startsWith("http")) {
									try {
										Uri webpage = Uri.parse(url);
										Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
										if (intent.resolveActivity(getPackageManager()) != null) {
											startActivity(intent);
										}
									} catch (Throwable e) {
									}
									handled = true;
								}

								return handled;
							}
						});

						wvWeb.setWebChromeClient(new WebChromeClient() {
							@Override
							public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
								// Page console output is logged at error level together with its
								// source and line. Returning true marks the message as handled.
								Log.e("WEB-CONSOLE", consoleMessage.message() + "\n\ton " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber());
								return true;
							}
						});

						// A null value leaves the container without a WebView. Template attributes
						// get the user's variables put in before the fragment is wrapped.
						if (a.value != null) {

							String text;

							text = a.value.toString();

							if (a.isTemplate) {
								text = Utility.replaceUserVars(getApplicationContext(), evtUser, text);
							}

							// The fragment is wrapped in a full UTF-8 page. The page declares a
							// font loaded from 'Helvetica.ttf' relative to the base URL and
							// colours the body with the theme's default text colour.
							text = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + "<html>" +

							"	<head>" +

							"       <meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />" +

							"		<style>" +

							"       @font-face {" + "           font-family: 'MyHelvetica';" +
							"               src: url('Helvetica.ttf');" + "           }" +

							"			body {" + "               font-family: 'MyHelvetica';" +
							"				color:" + ThemeSettings.textColorHexDefault() + ";" + "			}" +
							"		</style>" + "	</head>" +
							"	<body>" + text
							+ "	</body>" + "</html>";

							// JavaScript and DOM storage are turned on for the content.
							wvWeb.setDrawingCacheEnabled(false);
							wvWeb.getSettings().setDomStorageEnabled(true);
							wvWeb.getSettings().setJavaScriptEnabled(true);
							wvWeb.getSettings().setAllowFileAccess(true);
							if (Build.VERSION.SDK_INT >= 16) {
								// On API 16 and above, pages loaded from file URLs may not read
								// other file or cross-origin content.
								wvWeb.getSettings().setAllowFileAccessFromFileURLs(false);
								wvWeb.getSettings().setAllowUniversalAccessFromFileURLs(false);
							}
							wvWeb.getSettings().setPluginState(WebSettings.PluginState.ON);
							wvWeb.getSettings().setDefaultTextEncodingName("utf-8");
							wvWeb.setVisibility(View.VISIBLE);
							wvWeb.setBackgroundColor(Color.TRANSPARENT);
							// The assets base URL lets relative references in the page, such as
							// the font file, resolve from the app's assets.
							wvWeb.loadDataWithBaseURL("file:///android_asset/", text, "text/html", "utf-8", "");
							llwv.addView(wvWeb);

							Utility.setViewGroupTextColor(llwv, ThemeSettings.textColorDefault());

						}

					}
				});

				// A null name skips adding the container. The posted runnable still creates and
				// fills the WebView for it.
				if (a.name == null) {
					continue;
				}
				attributeView = llwv;

			} else if (a.type.equals("VIDEO")) {
				// A VIDEO attribute becomes a right-aligned "view video" row with an icon. Type
				// 3282 gets no cell background.
				final LinearLayout llwv = new LinearLayout(this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.setMargins(m5px, m5px, m5px, m5px);
				lp.gravity = Gravity.RIGHT;
				llwv.setGravity(Gravity.RIGHT);
				llwv.setLayoutParams(lp);

				if (3282L != Long.parseLong(oggetto.attrValueByName("IdTipoOggetto").toString())) {
					Drawable gd = ThemeSettings.Cell.getBackgroundDrawable();
					if (Build.VERSION.SDK_INT < 23) {
						llwv.setBackgroundDrawable(gd);
					} else {
						llwv.setBackground(gd);
					}
				}

				TextView tv = new TextView(this);
				tv.setText(R.string.view_video);
				tv.setGravity(Gravity.RIGHT | Gravity.CENTER);
				tv.setHeight((int) (35 * Utility.getDensity(this)));
				tv.setCompoundDrawablePadding(1);
				tv.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.video_icon), null);

				// The value must be a String. It is passed as "pathVideo" to VideoViewActivity.
				tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(getBaseContext(), VideoViewActivity.class);
						i.putExtra("pathVideo", (String) a.value);
						startActivity(i);
					}
				});
				llwv.addView(tv);
				Utility.setViewGroupTextColor(llwv, ThemeSettings.Cell.textColor());

				attributeView = llwv;
			} else if (a.type.equals("BOOKING")) {
				// il valore corrisponde all'id della sessione
				if (bookingList == null) {
					bookingList = new GroupedCollection();
				}
				// A BOOKING attribute adds no view here. Its session is only gathered into
				// bookingList and rendered after the loop. An unknown session id, or a value that
				// does not parse as a long, is caught and printed, and that attribute is skipped.
				try {
					SessioneCheckin sc = ApplicationData.findSessioneCheckin(Long.parseLong(a.value.toString()));
					// Only booking sessions that have a start date are kept. Sessions are grouped
					// by that start date through findItem and addItem.
					if (sc.isBooking() && sc.getSessione_ValidoDal() != null) {
						GroupedCollection.Item item = bookingList.findItem(sc.getSessione_ValidoDal());
						if (item == null) {
							item = bookingList.addItem(sc.getSessione_ValidoDal());
						}
						Map<String, Object> ls = new HashMap<String, Object>();
						ls.put("idSessione", a.value);
						ls.put("descrizione", sc.getNome());
						if (sc.getSessione_ValidoDal() != null) {
							ls.put("start_date", sc.getSessione_ValidoDal());
						} else
							ls.put("start_date", null);
						// An end date is kept only when it falls after the start. Otherwise it is
						// null, and the row shows the start time alone.
						if (sc.getSessione_ValidoAl() != null && sc.getSessione_ValidoAl().after(sc.getSessione_ValidoDal())) {
							ls.put("end_date", sc.getSessione_ValidoAl());
						} else {
							ls.put("end_date", null);
						}
						item.addItem(ls);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// This branch covers plain text, DATA, DOCUMENTO and web or URL values. Title
				// attributes go into the shared llTitle row; every other attribute gets its own
				// cell.
				TextView tv = new TextView(this);
				int layout_width = ViewGroup.LayoutParams.MATCH_PARENT;
				if (a.titolo) {
					layout_width = ViewGroup.LayoutParams.WRAP_CONTENT;
				}

				// Alignment decides both the text gravity and whether the view stretches. A
				// centred attribute also recentres the whole shared title row, on the UI thread
				// since the row may already be on the screen.
				if ("C".equalsIgnoreCase(a.allineamento)) {
					getHandler().post(new Runnable() {
						@Override
						public void run() {
							llTitle.setGravity(Gravity.CENTER);
						}
					});
					layout_width = ViewGroup.LayoutParams.WRAP_CONTENT;
					tv.setGravity(Gravity.CENTER_HORIZONTAL);
				} else {
					if ("L".equalsIgnoreCase(a.allineamento)) {
						layout_width = ViewGroup.LayoutParams.MATCH_PARENT;
						tv.setGravity(Gravity.LEFT);
					} else {
						if ("R".equalsIgnoreCase(a.allineamento)) {
							layout_width = ViewGroup.LayoutParams.MATCH_PARENT;
							tv.setGravity(Gravity.RIGHT);
						} else {
							if ("J".equalsIgnoreCase(a.allineamento)) {
								layout_width = ViewGroup.LayoutParams.MATCH_PARENT;
								tv.setGravity(Gravity.LEFT);
							}
						}
					}
				}

				// Documents always take the full width, with the text right-aligned beside a
				// document icon.
				if ("DOCUMENTO".equalsIgnoreCase(a.type)) {
					layout_width = ViewGroup.LayoutParams.MATCH_PARENT;
					tv.setGravity(Gravity.RIGHT | Gravity.CENTER);

				}

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(layout_width, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.setMargins(m5px, m5px, m5px, m5px);
				tv.setLayoutParams(lp);

				// A null value skips the attribute. The TextView and layout built so far are
				// discarded.
				if (a.value == null) {
					continue;
				}
				String text = a.value.toString();

				if (a.isTemplate) {
					text = Utility.replaceUserVars(getApplicationContext(), evtUser, text);
				}

				// A non-empty label is shown bold before the value. With label "Tel" and value
				// "123" the text is "Tel: 123", and the bold span covers indices 0 to 3 + 2 = 5,
				// that is "Tel: ".
				boolean buildLabel = !a.label.isEmpty();

				if ("DATA".equalsIgnoreCase(a.type)) {
					// The value must be a java.util.Date. It is shown in the device's locale date
					// format.
					text = android.text.format.DateFormat.getDateFormat(this).format((Date) a.value);
				} else if ("DOCUMENTO".equalsIgnoreCase(a.type)) {

					// The label, or a default "view document" string, is the only visible text.
					// Setting text to null skips the styling and link block below, and forcing
					// buildLabel false avoids a "label: " prefix. The document path is kept for
					// the click.
					if (!buildLabel)
						a.label = getString(R.string.view_document);

					buildLabel = false;

					tv.setText(a.label);

					final String pdf = text;
					text = null;

					Drawable drw = getResources().getDrawable(R.drawable.documento);
					tv.setHeight((int) (35 * Utility.getDensity(this)));
					tv.setCompoundDrawablePadding(1);
					tv.setCompoundDrawablesWithIntrinsicBounds(null, null, drw, null);

					tv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							TipoOggetto to = ApplicationData.findTipoOggetto((Long) oggetto.attrValueByName("IdTipoOggetto"));
							Intent i = new Intent(getBaseContext(), PdfViewerActivity.class);
							i.putExtra("pdf", pdf);
							if (to != null) {
								i.putExtra("titolo", to.getLabelTipoOggetto());
							} else {
								i.putExtra("titolo", "");
							}
							i.putExtra("id", (Long) oggetto.attrValueByName("Id"));
							startActivity(i);
						}
					});
				}
				// Holds the final text, after template substitution, that the link click listeners
				// send to HtmlActivity.
				final String urlText = text;
				if (text != null) {
					if (a.titolo) {
						tv.setTextAppearance(this, R.style.FontTextTitolo);
						tv.setTag(a.name + "@@titolo");
					} else {
						tv.setTextAppearance(this, R.style.FontText);
					}

					// Links are added on the UI thread. If any are found, the auto-link mask is
					// narrowed to web URLs.
					getHandler().post(new Runnable() {
						@Override
						public void run() {
							if (Linkify.addLinks(tv, Linkify.ALL)) {
								tv.setAutoLinkMask(Linkify.WEB_URLS);
							}
						}
					});

					tv.setText(text);

					// For names containing "web" or "link", or for the URL type, the value itself
					// is hidden behind a single space with wrapped width, unless the event id is
					// 355. The non-title branch below then shows the label or a default text
					// instead. A tap opens HtmlActivity with urlText and the toolbar and
					// back-button options read from the object.
					if (a.name.toLowerCase().contains("web") || a.name.toLowerCase().contains("link") || "URL".equalsIgnoreCase(a.type)) {
						if (ApplicationData.ID_EVENTO() != 355L) {
							tv.setText(" ");
							tv.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
						}
						tv.setClickable(true);
						tv.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent i = new Intent(OggettoActivity.this, HtmlActivity.class);
								i.putExtra("url", urlText);
								String param = Utility.getHtmlToolbarPositionFromObjKeySet(oggetto);
								i.putExtra("TOOLBAR_POSITION", param);
								param = Utility.getBackButtonVisibleFromObjKeySet(oggetto);
								i.putExtra("BACK_BUTTON_VISIBLE", param);
								startActivity(i);

							}
						});
					}

				}

				// This runs after any DOCUMENTO or web text change, so it wraps whatever tv holds
				// at this point.
				if (buildLabel) {
					SpannableString textConLabel = new SpannableString(a.label + ": " + tv.getText());
					textConLabel.setSpan(new StyleSpan(Typeface.BOLD), 0, a.label.length() + 2, 0);
					tv.setText(textConLabel);
				}

				// Title attributes use 20 sp wrapped text posted into llTitle. Since attributeView
				// becomes llTitle, only the first title attribute adds the row to ll.
				if (a.titolo) {
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
					lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;

					getHandler().post(new Runnable() {
						@Override
						public void run() {
							llTitle.addView(tv);
							Utility.setViewGroupTextColor(llTitle, ThemeSettings.textColorDefault());
						}
					});

					attributeView = llTitle;
				} else {
					// A non-title value gets its own cell with the theme's cell background, except
					// for type 3282.
					final LinearLayout lltv = new LinearLayout(this);
					LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					llp.gravity = Gravity.CENTER_HORIZONTAL;
					lltv.setLayoutParams(llp);
					llp.setMargins(m5px, m5px, m5px, m5px);

					if (3282L != Long.parseLong(oggetto.attrValueByName("IdTipoOggetto").toString())) {
						Drawable gd = ThemeSettings.Cell.getBackgroundDrawable();
						if (Build.VERSION.SDK_INT < 23) {
							lltv.setBackgroundDrawable(gd);
						} else {
							lltv.setBackground(gd);
						}
					}

					// The gravity follows the alignment letter. J and any other or empty value
					// fall back to LEFT.
					int gravity = Gravity.LEFT;

					if ("C".equalsIgnoreCase(a.allineamento)) {
						gravity = Gravity.CENTER;
					} else {
						if ("L".equalsIgnoreCase(a.allineamento)) {
							gravity = Gravity.LEFT;
						} else {
							if ("R".equalsIgnoreCase(a.allineamento)) {
								gravity = Gravity.RIGHT;
							} else {
								if ("J".equalsIgnoreCase(a.allineamento)) {
									gravity = Gravity.LEFT;
								}
							}
						}
					}

					LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) tv.getLayoutParams();
					p.gravity = gravity | Gravity.CENTER_VERTICAL;
					p.width = ViewGroup.LayoutParams.MATCH_PARENT;

					// The condition differs from the one above: "link" names and the URL type
					// always qualify, while "web" names qualify only when the event id is not 355.
					// The cell then shows the label, or a default "show web site" text, with a 35
					// dp site icon on its right. The whole cell opens HtmlActivity when tapped.
					if ((ApplicationData.ID_EVENTO() != 355L && a.name.toLowerCase().contains("web")) || a.name.toLowerCase().contains("link") || "URL".equalsIgnoreCase(a.type)) {
						ImageView iv = new ImageView(this);
						iv.setImageResource(R.drawable.sitoweb);
						int ivsize = (int) (35 * Utility.getDensity(this));
						LinearLayout.LayoutParams ivlp = new LinearLayout.LayoutParams(ivsize, ivsize);
						ivlp.setMargins(m5px, m5px, m5px, m5px);
						iv.setLayoutParams(ivlp);
						tv.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;

						if (!a.label.isEmpty()) {
							tv.setText(a.label);
						} else {
							tv.setText(getString(R.string.show_web_site));
						}

						lltv.setGravity(Gravity.RIGHT);

						getHandler().post(new Runnable() {
							@Override
							public void run() {
								lltv.setOrientation(LinearLayout.HORIZONTAL);

								lltv.addView(tv);
								lltv.addView(iv);
								Utility.setViewGroupTextColor(lltv, ThemeSettings.Cell.textColor());
							}
						});

						lltv.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent i = new Intent(OggettoActivity.this, HtmlActivity.class);
								i.putExtra("url", urlText);
								String param = Utility.getHtmlToolbarPositionFromObjKeySet(oggetto);
								i.putExtra("TOOLBAR_POSITION", param);
								param = Utility.getBackButtonVisibleFromObjKeySet(oggetto);
								i.putExtra("BACK_BUTTON_VISIBLE", param);
								startActivity(i);
							}
						});
					} else {
						getHandler().post(new Runnable() {
							@Override
							public void run() {
								lltv.addView(tv);
								Utility.setViewGroupTextColor(lltv, ThemeSettings.Cell.textColor());
							}
						});
					}
					attributeView = lltv;
				}
			}

			// The worker sleeps 100 ms after each attribute that reaches this point. With 12 such
			// attributes, build takes at least 1.2 s while the progress dialog is shown.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Each built view is posted to ll in attribute order. llTitle is posted only the first
			// time. A null view, as from BOOKING or MAPPA, only prints a message.
			if (attributeView != null) {
				if (attributeView == llTitle) {
					if (!titleAdded) {
						final View view = attributeView;
						getHandler().post(new Runnable() {
							@Override
							public void run() {
								ll.addView(view);
							}
						});
						titleAdded = true;
					}
				} else {
					final View view = attributeView;
					getHandler().post(new Runnable() {
						@Override
						public void run() {
							ll.addView(view);
						}
					});
				}
			} else {
				System.out.println("v is null");
			}
		}

		// Booking groups are sorted by date in ascending order. They are then drawn in one posted
		// runnable, so they follow every attribute view.
		if (bookingList != null && bookingList.itemsCount() > 0) {
			Collections.sort(bookingList.items(), new Comparator<GroupedCollection.Item>() {
				@Override
				public int compare(GroupedCollection.Item lhs, GroupedCollection.Item rhs) {
					return lhs.getGroupField().compareTo(rhs.getGroupField());
				}
			});

			// add to layout
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					// Group headers read like "05 march 2024": the month name comes from the
					// default locale and the text is lower-cased.
					SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
					LayoutInflater inflater = LayoutInflater.from(OggettoActivity.this);
					Drawable bkGroup = ThemeSettings.Cell.getBackgroundDrawable();
					Drawable bkSession = ThemeSettings.Cell.getBackgroundDrawableDark();

					int w = ViewGroup.LayoutParams.MATCH_PARENT;
					int h = ViewGroup.LayoutParams.WRAP_CONTENT;
					int m = Math.round(5 * Utility.getDensity(OggettoActivity.this));

					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
					lp.setMargins(m, m, m, m);

					for (GroupedCollection.Item item : bookingList.items()) {
						LinearLayout llDateGroup = (LinearLayout) inflater.inflate(R.layout.com_raltalix_myagenda_row_layout, null);
						TextView tvGroupDate = (TextView) llDateGroup.findViewById(R.id.tvMyAgendaRowData);
						LinearLayout llSessions = (LinearLayout) llDateGroup.findViewById(R.id.llMyAgendaRowSessions);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							llDateGroup.setBackground(bkGroup);
						} else {
							llDateGroup.setBackgroundDrawable(bkGroup);
						}
						llDateGroup.setLayoutParams(lp);
						tvGroupDate.setText(dateFormat.format(item.getGroupField()).toLowerCase());
						tvGroupDate.setTag("IS_CELL_TEXT");

						List<Map<String, Object>> sessions = item.items();
						for (Map<String, Object> session : sessions) {
							RelativeLayout llSession = (RelativeLayout) inflater.inflate(R.layout.com_raltalix_oggetto_myagenda, null);
							LinearLayout llMain = (LinearLayout) llSession.findViewById(R.id.ll_main);
							LinearLayout llDates = (LinearLayout) llSession.findViewById(R.id.ll_dates);

							TextView tvSessioneValidoDal = (TextView) llSession.findViewById(R.id.tvSessioneValidoDal);
							TextView tvSessioneValidoAl = (TextView) llSession.findViewById(R.id.tvSessioneValidoAl);
							TextView tvNomeSessione = (TextView) llSession.findViewById(R.id.tvNomeSessione);
							TextAwesome tvIcon = (TextAwesome) llSession.findViewById(R.id.myagenda_icon_details);

							// The row's children are cleared and re-added so that the session name
							// sits above the start and end times.
							llMain.removeAllViews();
							llMain.addView(tvNomeSessione);
							llMain.addView(llDates);

							tvSessioneValidoDal.setTag("IS_CELL_TEXT");
							tvSessioneValidoAl.setTag("IS_CELL_TEXT");
							tvNomeSessione.setTag("IS_CELL_TEXT");
							tvIcon.setTag("IS_CELL_TEXT");

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								llSession.setBackground(bkSession);
							} else {
								llSession.setBackgroundDrawable(bkSession);
							}
							// The start date is never null here, because only sessions with a
							// start date were grouped. It is shown in the device's time format.
							tvSessioneValidoDal.setText(DateFormat.getTimeFormat(llSession.getContext()).format(session.get("start_date")));
							tvSessioneValidoDal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

							// The end time is shown as " - hh:mm" only when it comes after the
							// start; otherwise that view is hidden.
							if (session.get("end_date") != null && ((Date) session.get("end_date")).after((Date) session.get("start_date"))) {
								tvSessioneValidoAl.setText(" - " + DateFormat.getTimeFormat(llSession.getContext()).format((Date) session.get("end_date")));
								tvSessioneValidoAl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
							} else {
								tvSessioneValidoAl.setVisibility(View.GONE);
							}

							if (session.get("descrizione") != null && session.get("descrizione").toString().trim().length() > 0) {
								tvNomeSessione.setText(session.get("descrizione").toString());
								tvNomeSessione.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
							} else {
								tvNomeSessione.setVisibility(View.GONE);
							}

							llSession.setTag(session.get("idSessione"));
							llSession.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {

									// The tag holds the original attribute value, the session id.
									// It is read back as text and parsed as a long.
									String idSessione = v.getTag().toString();
									Utility.showBookingSessionView(OggettoActivity.this, Long.parseLong(idSessione));

								}
							});
							llSessions.addView(llSession);
						}

						ll.addView(llDateGroup);
						Utility.setViewGroupTextColor(llDateGroup, ThemeSettings.Cell.textColor());
					}

				}
			});

		}

		// Posted last through getHandler, after the attribute and booking posts. The map is set up
		// only if a MAPPA attribute created the fragment.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				if (mMapFragment != null)
					setUpMapIfNeeded();

				// The id comes from the launching intent, with 0 when the extra is missing. It is
				// used both for the appointment lookup and for the rating view.
				long idOggetto = getIntent().getLongExtra("IdOggetto", 0);
				try {
					findAppuntamenti(ll, idOggetto);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// rating

				try {
					TipoOggetto to = ApplicationData.findTipoOggetto((Long) oggetto.attrValueByName("IdTipoOggetto"));
					// A rating view is added at the very end when the object's type has rating
					// turned on. A missing type throws here, and the exception is printed.
					if (to.isRating()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								RatingView rv = new RatingView(OggettoActivity.this, idOggetto, StatsManager.StatsType.MODULO);
								ll.addView(rv);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Builds one list row from a raw object map. Keys are reordered so that title keys come first.
	 * A map with one key becomes a group header. A BOOKING_SESSION type shows its label. Otherwise
	 * the first IMMAGINE value is loaded into the thumbnail and the title values are joined into
	 * one TextView. A non-null "gruppo" returns early as a centred header. The parameter hides the
	 * oggetto field.
	 */
	public View getViewOggetto(Map<String, Object> oggetto) {
		TipoOggetto to = ApplicationData.findTipoOggetto((Long) oggetto.get("IdTipoOggetto"));

		LayoutInflater inflater = LayoutInflater.from(OggettoActivity.this);
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.com_raltalix_dynamic_row_layout, null, false);

		TextAwesome ivFrecciaLista = (TextAwesome) view.findViewById(R.id.ivFrecciaLista);
		ImageView ivDinamicRow = (ImageView) view.findViewById(R.id.ivDinamicRow);
		LinearLayout llDynamicRow = (LinearLayout) view.findViewById(R.id.llDynamicRow);
		LinearLayout llDynamicRowSubtitle = (LinearLayout) view.findViewById(R.id.llDynamicRowSubtitle);
		LinearLayout llDynamicRowTitle = (LinearLayout) view.findViewById(R.id.llDynamicRowTitle);
		RelativeLayout rlDynamicRow = (RelativeLayout) view.findViewById(R.id.rlivDinamicRow);

		llDynamicRow.removeAllViews();
		llDynamicRowTitle.removeAllViews();
		llDynamicRowSubtitle.removeAllViews();

		llDynamicRow.addView(llDynamicRowTitle);
		llDynamicRow.addView(llDynamicRowSubtitle);

		// The row starts with a "wait" placeholder hidden. It becomes visible only when an image
		// key yields a non-empty URL.
		ivDinamicRow.setImageResource(R.drawable.wait);

		ivDinamicRow.setVisibility(View.GONE);
		rlDynamicRow.setVisibility(View.GONE);

		// title keys first, then the remaining keys in their original order
		Map<String, Object> tmp = new PositionPreserveMap<String, Object>();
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

		oggetto = tmp;

		// The theme text colour goes first, so the event-222 white below overrides it.
		Utility.setViewGroupTextColor(view, ThemeSettings.Cell.textColor());
		// A one-key map is a group header. For example, the map {"Id": 42} shows the label, or
		// else the description, of object 42's type. Any lookup failure leaves the header empty.
		if (oggetto.keySet().size() == 1) {
			// group
			TextView tv = new TextView(view.getContext());
			if (oggetto.get("gruppo") == null) {
				try {
					Map<String, Object> obj = ApplicationData.findOggetto((long) oggetto.get("Id"));
					TipoOggetto to2 = ApplicationData.findTipoOggetto((Long) obj.get("IdTipoOggetto"));
					String text = to2.getLabel();
					if (text == null)
						text = to2.getDescrizione();
					tv.setText(text);
				} catch (Exception e) {
				}
			} else {
				tv.setText("" + oggetto.get("gruppo"));
			}

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.LEFT;
			lp.rightMargin = (int) (5 * Utility.getDensity(null));
			tv.setLayoutParams(lp);
			tv.setTextAppearance(view.getContext(), R.style.FontTextLista);
			tv.setTextColor(ThemeSettings.Cell.textColor());

			// For event 222, white text for the header and the arrow overrides the theme colour
			// set above.
			if (ApplicationData.ID_EVENTO() == 222L) {
				int color = Color.WHITE;
				try {
					tv.setTextColor(color);
					ivFrecciaLista.setTextColor(color);
				} catch (Exception e) {
				}
			}

			llDynamicRowTitle.addView(tv);
		}

		else {
			if (!"BOOKING_SESSION".equalsIgnoreCase(to.getTag())) {
				boolean imageAlreadySet = false;

				for (String key : oggetto.keySet()) {

					// The Id key and the "@@" metadata keys are skipped. Keys marked invisible are
					// skipped too, unless they are also marked for preview.
					if (key.equals("Id") || key.contains("@@") || (oggetto.keySet().contains(key + "@@invisible") && !oggetto.keySet().contains(key + "@@preview"))) {
						continue;
					}

					// gruppo
					String group = (String) oggetto.get("gruppo");
					// A non-null "gruppo" returns at the first visible key, as a transparent
					// centred header with no arrow or image. This path skips the cell background
					// and margins that are applied at the end of the method.
					if (group != null) {
						TextView tv = new TextView(view.getContext());
						tv.setTextAppearance(view.getContext(), R.style.FontTextTitolo);

						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						lp.topMargin = (int) (5 * Utility.getDensity(null));
						tv.setGravity(Gravity.CENTER);
						lp.gravity = Gravity.CENTER;

						tv.setLayoutParams(lp);
						tv.setText(group);

						llDynamicRow.addView(tv);

						llDynamicRow.setGravity(Gravity.CENTER);
						llDynamicRow.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
						view.findViewById(R.id.ivFrecciaLista).setVisibility(View.GONE);
						view.findViewById(R.id.rlivDinamicRow).setVisibility(View.GONE);
						view.setBackgroundColor(view.getResources().getColor(android.R.color.transparent));
						view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

						Utility.setViewGroupTextColor(view, ThemeSettings.Cell.textColor());

						return view;
					}

					// Layout params are set only when the row container has none yet, which in
					// practice means the first visible key.
					if (llDynamicRow.getLayoutParams() == null) {
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						llDynamicRow.setGravity(Gravity.CENTER_VERTICAL);
						lp.addRule(RelativeLayout.CENTER_VERTICAL);

						llDynamicRow.setLayoutParams(lp);
					}

					String type = (String) oggetto.get(key + "@@type");

					// The image container is shown when any value in the map is "IMMAGINE", that
					// is, when some key has an "@@type" marker of that kind.
					if (oggetto.values().contains("IMMAGINE")) {
						view.findViewById(R.id.rlivDinamicRow).setVisibility(View.VISIBLE);
					} else {
						view.findViewById(R.id.rlivDinamicRow).setVisibility(View.GONE);
					}

					// Only the first image key is loaded, through the image loader. An empty URL
					// leaves the thumbnail hidden.
					if ("IMMAGINE".equalsIgnoreCase(type) && !imageAlreadySet) {
						imageAlreadySet = true;
						try {
							String url = Utility.drawableUrl(oggetto.get(key).toString(), 1);
							if (!url.isEmpty()) {
								ivDinamicRow.setVisibility(View.VISIBLE);
								ImageLoader.getInstance().displayImage(url, ivDinamicRow, new ImageLoadingListener() {
									@Override
									public void onLoadingStarted(String imageUri, View view) {

									}

									@Override
									public void onLoadingFailed(final String imageUri, final View view, FailReason failReason) {
										// On failure the view is made visible on the UI thread, so
										// the "wait" placeholder stays in view.
										OggettoActivity.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												view.setVisibility(View.VISIBLE);
											}
										});

									}

									@Override
									public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {

										OggettoActivity.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												((ImageView) view).setImageBitmap(loadedImage);
											}
										});

									}

									@Override
									public void onLoadingCancelled(String imageUri, View view) {

									}
								});
							}

						} catch (Exception e) {
						}

					} else {
						// titolo
						if (oggetto.containsKey(key + "@@titolo")) {
							// The first title key creates the title TextView. Each later title is
							// appended to that first child with a space. For example, "Alpha" and
							// then "Beta" give "Alpha  Beta ".
							String text = oggetto.get(key).toString();
							TextView tv = new TextView(view.getContext());

							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							lp.gravity = Gravity.CENTER_VERTICAL;
							lp.rightMargin = (int) (5 * Utility.getDensity(null));
							tv.setLayoutParams(lp);
							tv.setText(text + " ");

							if (llDynamicRowTitle.getChildCount() > 0) {
								TextView tv2 = (TextView) (llDynamicRowTitle.getChildAt(0));
								tv2.setText(tv2.getText() + " " + tv.getText());

							} else {
								// For event 304 the list text style is not applied, and the
								// TextView keeps its default appearance.
								if (ApplicationData.ID_EVENTO() != 304L) {
									tv.setTextAppearance(view.getContext(), R.style.FontTextLista);
								}

								llDynamicRowTitle.addView(tv);
							}

							tv.setTextColor(ThemeSettings.Cell.textColor());

							if (ApplicationData.ID_EVENTO() == 222L) {
								int color = Color.WHITE;
								try {
									tv.setTextColor(color);
									ivFrecciaLista.setTextColor(color);
								} catch (Exception e) {
								}
							}
						}
					}
				}
			} else {
				// booking session

				String text = to.getLabel();
				// A booking-session row shows only its type's label, joined in the same way as
				// titles.
				TextView tv = new TextView(view.getContext());

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER_VERTICAL;
				lp.rightMargin = (int) (5 * Utility.getDensity(null));
				tv.setLayoutParams(lp);
				tv.setText(text + " ");

				if (llDynamicRowTitle.getChildCount() > 0) {
					TextView tv2 = (TextView) (llDynamicRowTitle.getChildAt(0));
					tv2.setText(tv2.getText() + " " + tv.getText());

				} else {
					if (ApplicationData.ID_EVENTO() != 304L) {
						tv.setTextAppearance(view.getContext(), R.style.FontTextLista);
					}

					llDynamicRowTitle.addView(tv);
				}
				tv.setTextColor(ThemeSettings.Cell.textColor());
			}
		}

		// Every path except the early "gruppo" return ends here with the cell background.
		Drawable gd = ThemeSettings.Cell.getBackgroundDrawable();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			view.setBackground(gd);
		} else {
			view.setBackgroundDrawable(gd);
		}

		// Rows are spaced 5 dp apart by a top margin only.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int m5px = Math.round(5 * Utility.getDensity(null));
		lp.setMargins(0, m5px, 0, 0);
		view.setLayoutParams(lp);

		return view;
	}

	/**
	 * Called on the UI thread from build's closing runnable. It adds a block of the object's
	 * appointments, grouped by date and sorted, or adds nothing when there are none.
	 */
	private void findAppuntamenti(final ViewGroup parent, long idOggetto) {

		// Appointments come from the relatore lookup for this object's id. Both null and an empty
		// list return without adding anything to parent.
		final List<Appuntamento> agende = ApplicationData.findAppuntamentiRelatore(idOggetto);

		if (agende == null || agende.size() == 0) {
			return;
		}

		// group the appointments by date
		GroupedCollection appuntamenti = new GroupedCollection();
		for (Appuntamento app : agende) {

			// Items are grouped by each appointment's getDataOra value through findItem, and a new
			// group is created for a key not yet present.
			GroupedCollection.Item item = appuntamenti.findItem(app.getDataOra());
			if (item == null) {
				item = appuntamenti.addItem(app.getDataOra());
			}

			Map<String, Object> ls = new HashMap<String, Object>();
			ls.put("idSessione", app.getId());
			ls.put("descrizione", app.getTitolo());

			if (app.getDataOra() != null) {
				ls.put("start_date", app.getDataOra());
			} else {
				ls.put("start_date", null);
			}

			// As with bookings, an end time is kept only when it falls after the start.
			if (app.getDataOraFine() != null && app.getDataOraFine().after(app.getDataOra())) {
				ls.put("end_date", app.getDataOraFine());
			} else {
				ls.put("end_date", null);
			}

			item.addItem(ls);

		}

		// Groups are sorted by their date in ascending order before they are drawn.
		Collections.sort(appuntamenti.items(), new Comparator<GroupedCollection.Item>() {
			@Override
			public int compare(GroupedCollection.Item lhs, GroupedCollection.Item rhs) {
				return lhs.getGroupField().compareTo(rhs.getGroupField());
			}
		});

		// build layout
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
		LayoutInflater inflater = LayoutInflater.from(OggettoActivity.this);
		Drawable bkGroup = ThemeSettings.Cell.getBackgroundDrawable();
		Drawable bkSession = ThemeSettings.Cell.getBackgroundDrawableDark();

		int w = ViewGroup.LayoutParams.MATCH_PARENT;
		int h = ViewGroup.LayoutParams.WRAP_CONTENT;
		int m = Math.round(5 * Utility.getDensity(OggettoActivity.this));
		// Margins are 5 dp and 20 dp. At density 3.0 they come to 15 px and 60 px, and the 20 dp
		// margin spaces the whole block above and below.
		int m2 = Math.round(20 * Utility.getDensity(OggettoActivity.this));

		LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(w, h);
		lp3.setMargins(0, 0, 0, m);

		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(w, h);
		lp2.setMargins(m, m2, m, m2);

		// The block comes from an inflated layout, and each date group is appended to it.
		ViewGroup viewGroupAgende = (ViewGroup) inflater.inflate(R.layout.layout_appuntamenti_associati, null);
		viewGroupAgende.setLayoutParams(lp2);
		Utility.setViewGroupTextColor(viewGroupAgende, ThemeSettings.textColorDefault());

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
		lp.setMargins(m, m, m, m);

		for (GroupedCollection.Item item : appuntamenti.items()) {
			LinearLayout llDateGroup = (LinearLayout) inflater.inflate(R.layout.com_raltalix_myagenda_row_layout, null);
			TextView tvGroupDate = (TextView) llDateGroup.findViewById(R.id.tvMyAgendaRowData);
			LinearLayout llSessions = (LinearLayout) llDateGroup.findViewById(R.id.llMyAgendaRowSessions);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				llDateGroup.setBackground(bkGroup);
			} else {
				llDateGroup.setBackgroundDrawable(bkGroup);
			}
			tvGroupDate.setText(dateFormat.format(item.getGroupField()).toLowerCase());

			List<Map<String, Object>> sessions = item.items();
			for (Map<String, Object> session : sessions) {
				RelativeLayout llSession = (RelativeLayout) inflater.inflate(R.layout.com_raltalix_oggetto_myagenda, null);
				TextView tvSessioneValidoDal = (TextView) llSession.findViewById(R.id.tvSessioneValidoDal);
				TextView tvSessioneValidoAl = (TextView) llSession.findViewById(R.id.tvSessioneValidoAl);
				TextView tvNomeSessione = (TextView) llSession.findViewById(R.id.tvNomeSessione);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					llSession.setBackground(bkSession);
				} else {
					llSession.setBackgroundDrawable(bkSession);
				}
				// Times here go through QuavovelDateUtils rather than the device time format used
				// for bookings.
				tvSessioneValidoDal.setText(QuavovelDateUtils.formatTime(getApplicationContext(), (Date) session.get("start_date"), false));
				tvSessioneValidoDal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

				if (session.get("end_date") != null && ((Date) session.get("end_date")).after((Date) session.get("start_date"))) {
					tvSessioneValidoAl.setText(" - " + QuavovelDateUtils.formatTime(getApplicationContext(), (Date) session.get("end_date"), false));
					tvSessioneValidoAl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				} else {
					tvSessioneValidoAl.setVisibility(View.GONE);
				}

				if (session.get("descrizione") != null && session.get("descrizione").toString().trim().length() > 0) {
					tvNomeSessione.setText(session.get("descrizione").toString());
					tvNomeSessione.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				} else {
					tvNomeSessione.setVisibility(View.GONE);
				}

				llSession.setTag(session.get("idSessione"));
				llSession.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag holds the appointment id as a Long. A tap opens AgendaActivity
						// with that id as "IdAppuntamento".
						long id = (long) v.getTag();
						Intent i = new Intent(OggettoActivity.this, AgendaActivity.class);
						i.putExtra("IdAppuntamento", id);
						startActivity(i);
					}
				});
				llSessions.addView(llSession);
				llSessions.setLayoutParams(lp);
			}

			llDateGroup.setLayoutParams(lp3);

			Utility.setViewGroupTextColor(llDateGroup, ThemeSettings.Cell.textColor());

			viewGroupAgende.addView(llDateGroup);
		}
		// The whole block is appended to the parent, after the attribute views that were posted
		// before it.
		parent.addView(viewGroupAgende);

	}

	/**
	 * Sets up the layout and loads the object. build then runs on a new thread, so the screen is
	 * built while the progress dialog shows.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_raltalix_oggetto);

		final LinearLayout ll = (LinearLayout) findViewById(R.id.llOggetti);

		long idOggetto = getIntent().getLongExtra("IdOggetto", 0);
		evtUser = ApplicationData.USER_FULL();

		// The object is loaded only when the field is still null. Metadata keys containing "@@"
		// are not added as fields themselves.
		if (oggetto == null) {
			Map<String, Object> mapObject = ApplicationData.findOggetto(idOggetto);
			oggetto = new Oggetto();
			for (String key : mapObject.keySet()) {
				if (!key.contains("@@")) {
					// Each field gets the whole map, so the Oggetto can read that field's "@@"
					// metadata keys from it.
					oggetto.addFieldFromMap(key, mapObject);
				}
			}

			// Sorting fixes the order in which build visits attributes, and so the order of the
			// views on screen.
			oggetto.sortAttributi();
		}

		// The type id must be a Long in the map. A missing id throws while unboxing, before build
		// starts.
		long idTipoOggetto = (Long) oggetto.attrValueByName("IdTipoOggetto");

		TipoOggetto to = ApplicationData.findTipoOggetto(idTipoOggetto);
		// Only USER_CUSTOM_FIELD types show the list title header with their type label.
		if (to != null && "USER_CUSTOM_FIELD".equalsIgnoreCase(to.getTag())) {
			final TextView tvTitoloList = (TextView) findViewById(R.id.tvTitoloList);
			tvTitoloList.setText(to.getLabelTipoOggetto());
			tvTitoloList.setVisibility(View.VISIBLE);
		}

		// The dialog is shown before the worker starts and is closed from the worker once build
		// returns.
		final ProgressDialog pd = ProgressDialog.show(OggettoActivity.this, getString(R.string.app_name), getString(R.string.download_data));

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					build(ll);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				// The dialog closes whether build returns or throws. Views it posted may still be
				// waiting on the UI thread.
				pd.dismiss();
			}
		}).start();

	}

	/**
	 * The share button appears only when bookmarks are enabled in ConfigConstants.
	 */
	@Override
	protected boolean showShareButton() {
		return ConfigConstants.BOOKMARKS;
	}

	/**
	 * Builds a new menu each time. Share and download are hidden. Exactly one of add and remove is
	 * shown, based on whether this object is already bookmarked. Menu items not found in the
	 * resource are ignored.
	 */
	@Override
	protected void buildPopupMenu(View view) {
		popupMenu = new PopupMenu(this, view);
		popupMenu.inflate(R.menu.share_button_menu);

		long idOggetto = getIntent().getLongExtra("IdOggetto", 0);
		List<Map<String, Object>> bookmarks = IoUtils.readBookmarks();

		boolean oggettoTrovato = false;
		for (Map<String, Object> item : bookmarks) {
			// Bookmark ids are stored as text, so the object id is compared as a string: 42
			// matches "42".
			if (item.get("tipo").equals("Oggetto") && item.get("id").equals("" + idOggetto)) {
				oggettoTrovato = true;
				break;
			}
		}

		MenuItem item = popupMenu.getMenu().findItem(R.id.share);
		if (item != null)
			item.setVisible(false);

		item = popupMenu.getMenu().findItem(R.id.download);
		if (item != null)
			item.setVisible(false);

		item = popupMenu.getMenu().findItem(R.id.add_to_bookmarks);
		if (item != null)
			item.setVisible(!oggettoTrovato);

		item = popupMenu.getMenu().findItem(R.id.remove_from_bookmarks);
		if (item != null)
			item.setVisible(oggettoTrovato);

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				boolean handled = false;

				// Only the two bookmark items are handled. Any other item returns false.
				if (item.getItemId() == R.id.add_to_bookmarks) {
					addToBookmark();
					handled = true;
				} else if (item.getItemId() == R.id.remove_from_bookmarks) {
					removeFromBookmarks();
					handled = true;
				}

				return handled;
			}
		});

		popupMenu.show();
	}

	/**
	 * Does nothing when the "IdOggetto" extra is missing (0) or not positive. I/O errors are only
	 * printed.
	 */
	private void addToBookmark() {
		long idOggetto = getIntent().getLongExtra("IdOggetto", 0);
		if (idOggetto > 0) {
			try {
				IoUtils.saveBookmark("Oggetto", "" + idOggetto);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uses the same id rule as addToBookmark.
	 */
	private void removeFromBookmarks() {
		long idOggetto = getIntent().getLongExtra("IdOggetto", 0);
		if (idOggetto > 0) {
			try {
				IoUtils.deleteBookmark("Oggetto", "" + idOggetto);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Pauses the WebView before the activity pauses.
	 */
	@Override
	public void onPause() {
		if (wvWeb != null) {
			// pauseTimers pauses JavaScript timers for every WebView in the process. onResume
			// resumes them.
			wvWeb.pauseTimers();
			if (Build.VERSION.SDK_INT >= 11) {
				wvWeb.onPause();
			}
		}
		super.onPause();
	}

	/**
	 * The WebView is detached from its parent and cleared before it is destroyed. Each step is
	 * guarded so that a WebView never added to a parent still gets destroyed.
	 */
	@Override
	public void onDestroy() {
		if (wvWeb != null) {

			// getParent is null when the posted runnable has not yet added the WebView. The
			// resulting exception is caught.
			try {
				((ViewGroup) wvWeb.getParent()).removeView(wvWeb);
			} catch (Exception e) {
			}

			try {
				wvWeb.removeAllViews();
			} catch (Exception e) {
			}

			// destroy runs before super.onDestroy.
			wvWeb.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Mirrors onPause by resuming the WebView and its timers.
	 */
	@Override
	protected void onResume() {

		if (wvWeb != null) {
			if (Build.VERSION.SDK_INT >= 11) {
				wvWeb.onResume();
			}
			wvWeb.resumeTimers();
		}

		super.onResume();
		// The map is set up again only while mMap is null, so repeated resumes do not add another
		// marker.
		if (mMapFragment != null)
			setUpMapIfNeeded();
	}

	/**
	 * Sets up the map if it has not already been obtained: once the map fragment is ready, it is sized and
	 * {@link #setUpMap()} is called.
	 */
	private void setUpMapIfNeeded() {

		// After a map has been obtained, later calls return without doing anything.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
			// Check if we were successful in obtaining the map.
			if (mMapFragment != null) {

				// The callback runs on the main thread. It stores the map, sizes the fragment's
				// view and then places the marker.
				mMapFragment.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap googleMap) {
						mMap = googleMap;

						// The map height is 65% of the screen width, 702 px on a 1080 px wide
						// display. Margins of 5 dp are set on the left, top and right.
						mMapFragment.getView().getLayoutParams().height = (int) (Utility.getDisplaySize(OggettoActivity.this).x * 0.65);
						((LinearLayout.LayoutParams) mMapFragment.getView().getLayoutParams()).leftMargin = Math.round(Utility.getDensity(null) * 5);
						((LinearLayout.LayoutParams) mMapFragment.getView().getLayoutParams()).topMargin = Math.round(Utility.getDensity(null) * 5);
						((LinearLayout.LayoutParams) mMapFragment.getView().getLayoutParams()).rightMargin = Math.round(Utility.getDensity(null) * 5);
						mMapFragment.getView().requestLayout();

						try {
							// A failure to initialise the maps library is only printed. setUpMap
							// still runs.
							MapsInitializer.initialize(OggettoActivity.this);
						} catch (Exception e) {
							e.printStackTrace();
						}
						setUpMap();
					}
				});

			}
		}
	}

	/**
	 * Adds a marker at the position in {@link #latLon}, moves the camera there and opens navigation when the
	 * marker is tapped.
	 *
	 * This should only be called when we are sure that {@link #mMap} is not null.
	 */
	private void setUpMap() {

		// latLon is "lat,lon".
		double lat = Double.parseDouble(latLon.split(",")[0]);
		double lon = Double.parseDouble(latLon.split(",")[1]);

		// Costruzione del markerOptions
		MarkerOptions marker = new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker));
		// For example, a latLon of "10.5,20.25" places the marker at latitude 10.5 and longitude
		// 20.25. A value without a comma, or one that is not numeric, throws here.
		mMap.addMarker(marker);
		// The camera moves smoothly to the marker at zoom level 15.
		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 15));

		// The marker position as "lat,lon", used for the navigation query.
		final String pos = marker.getPosition().latitude + "," + marker.getPosition().longitude;
		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + pos));
				startActivity(i);
				// Returning false lets the map's default marker behaviour run after the navigation
				// intent is started.
				return false;
			}
		});

	}

	/**
	 * When the screen was opened with "fromLogin", Back starts HomeActivity instead of calling
	 * super, so this activity is not finished by the key press.
	 */
	@Override
	public void onBackPressed() {
		boolean fromLogin = getIntent().getBooleanExtra("fromLogin", false);
		if (fromLogin) {
			startActivity(new Intent(this, HomeActivity.class));

		} else {
			super.onBackPressed();
		}
	}
}
