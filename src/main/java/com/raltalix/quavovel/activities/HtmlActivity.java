/*
 * Shows a WebView loaded from the launching Intent, either as an inline HTML string or as a URL
 * that buildQueryString extends with user, event, device and location parameters.
 * CustomWebViewClient takes over every navigation. It sends APKs, PDFs, mailto, image, video,
 * market and intent links, profile links and QR-object links to downloads or other activities, and
 * reloads all other links through buildQueryString. An optional back/forward/refresh toolbar,
 * placed by an Intent extra, is re-synced with WebView history after each page finishes. Web file
 * inputs pass through onShowFileChooser, a permission check, a choice dialog and onActivityResult,
 * which must answer the stored callback once. QR scans return with request code 101 and are
 * handled per event id.
 */
package com.raltalix.quavovel.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garvezo.pushnotifications.PushManager;
import com.google.zxing.client.android.CaptureActivity;
import com.raltalix.quavovel.ConfigConstants;
import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.synchro.AsyncCallback;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Relies on DeaActivity for the action bar and drawer views it looks up, and overrides its
 * updateUI, showHeaderImage and showShareButton hooks.
 */
public class HtmlActivity extends DeaActivity {

	/**
	 * Extra keys for the page content; onCreate checks HTML first, so when both are present the
	 * URL extra is only used for the video-rotation check.
	 */
	public static final String HTML = "html";
	public static final String URL = "url";

	/**
	 * Accepted values are "top", "bottom" and "none", compared ignoring case; a missing value is
	 * treated as "bottom" by buildToolbarHtml.
	 */
	public static final String PARAM_TOOLBAR_POSITION = "TOOLBAR_POSITION";
	private WebView webView;
	private TextAwesome historyBackButton;
	private TextAwesome historyNextButton;
	/**
	 * Read from the IS_MODULO_SOCIAL extra in onCreate; when false, updateUpoState does nothing.
	 */
	private boolean isModuloSocial;
	/**
	 * Set by buildToolbarHtml; onConfigurationChanged only shows or hides the toolbar when this is
	 * true, so a toolbar turned off by "none" stays hidden after rotation.
	 */
	private boolean toolbarHtmlEnabled;
	/**
	 * Request codes that onActivityResult and onRequestPermissionsResult use to route results; QR
	 * scans use the literal 101 instead.
	 */
	private static final int REQUEST_CODE_FOR_MEDIA = 1002;
	private static final int REQUEST_CODE_FOR_TAKE_PHOTO_SOCIAL = 1004;
	private static final int PERMISSION_CAMERA_REQUEST_CODE = 1010;
	/**
	 * Wait dialog shared by onCreate, onPageStarted and onPageFinished; a null value means none is
	 * showing, so onPageStarted only opens a new one when this is null.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Last known page URL. It is written by onCreate, both history handlers, the UPO toggle,
	 * shouldOverrideUrlLoading and onPageFinished, and read by updateUpoState to pick the toggle
	 * state.
	 */
	private String currentUrl;
	/**
	 * Pending WebView file-chooser callback; every path that answers it sets it back to null so
	 * the value is delivered only once.
	 */
	private ValueCallback<Uri[]> fileUploadCallback;
	/**
	 * Absolute path of the file handed to the camera by takePhoto; onActivityResult turns it into
	 * the uploaded Uri.
	 */
	private String currentPhotoPath = "";

	/**
	 * Toolbar buttons exist only when the toolbar is built, so a null icon is ignored; a disabled
	 * icon is hidden (GONE) instead of greyed out.
	 */
	private void setIconEnabled(TextAwesome icon, boolean enabled) {
		if (icon != null) {
			icon.setEnabled(enabled);
			if (enabled) {
				icon.setVisibility(View.VISIBLE);
			} else {
				icon.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Steps back and, if the WebView still reports the URL it had before the step, calls itself
	 * again to step further; recursion ends once canGoBack is false. The toolbar icons are then
	 * re-synced from history state.
	 */
	public void onHistoryBack(View v) {
		currentUrl = webView.getUrl();

		if (webView.canGoBack()) {
			webView.goBack();
			if (currentUrl != null && webView.getUrl() != null) {
				if (webView.getUrl().equals(currentUrl)) {
					onHistoryBack(v);
				}
			}
		}

		// The clicked view is cast to TextAwesome, so this handler must only be bound to the back
		// button.
		setIconEnabled((TextAwesome) v, webView.canGoBack());
		setIconEnabled(historyNextButton, webView.canGoForward());
	}

	/**
	 * Forward counterpart of onHistoryBack, with the same recursion rule; it ends once
	 * canGoForward is false.
	 */
	public void onHistoryNext(View v) {
		currentUrl = webView.getUrl();

		if (webView.canGoForward()) {
			webView.goForward();
			if (currentUrl != null && webView.getUrl() != null) {
				if (webView.getUrl().equals(currentUrl)) {
					onHistoryNext(v);
				}
			}
		}

		setIconEnabled(historyBackButton, webView.canGoBack());
		setIconEnabled((TextAwesome) v, webView.canGoForward());
	}

	/**
	 * In social mode, shows the extra action-bar button as a toggle for the UPO query flag on the
	 * current URL. It is called after each load so the icon and click action match the page now
	 * shown.
	 */
	private void updateUpoState() {
		if (isModuloSocial) {
			// Detection ignores case and needs the flag to follow "?" or "&"; the value is
			// captured when this runs, so the click listener uses the state of the page that was
			// current at that moment.
			final boolean isUpo = (currentUrl != null && (currentUrl.toLowerCase().contains("?upo=1") || currentUrl.toLowerCase().contains("&upo=1")));

			View parent = findViewById(R.id.actionbar);
			TextAwesome btnExtra = (TextAwesome) parent.findViewById(R.id.button_extra);

			btnExtra.setVisibility(View.VISIBLE);

			btnExtra.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isUpo) {
						// Removes the flag in its upper-case form, e.g. "list.aspx?UPO=1&id=5"
						// becomes "list.aspx?id=5" and "list.aspx?id=5&UPO=1" becomes
						// "list.aspx?id=5".
						currentUrl = currentUrl.replace("?UPO=1&", "?").replace("?UPO=1", "").replace("&UPO=1", "");
						webView.loadUrl(currentUrl);
					} else {
						// Adds the flag with the right separator, e.g. "list.aspx" becomes
						// "list.aspx?UPO=1" and "list.aspx?id=5" becomes "list.aspx?id=5&UPO=1".
						currentUrl = currentUrl + (currentUrl.contains("?") ? "&" : "?") + "UPO=1";
						webView.loadUrl(currentUrl);
					}
				}

			});

			// The icon shows the current mode: the single-user glyph while the flag is set, the
			// group glyph otherwise.
			if (isUpo) {
				btnExtra.setText(R.string.fa_user);
			} else {
				btnExtra.setText(R.string.fa_users);
			}
		}

	}

	public void onPageRefresh(View v) {
		webView.reload();
	}

	/**
	 * Assigned in buildToolbarHtml only when the toolbar is shown; only its text color is set
	 * there.
	 */
	TextAwesome pageRefreshButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// webView must be looked up before buildToolbarHtml runs, because that method reads and
		// edits the WebView's layout params.
		setContentView(R.layout.com_raltalix_html);
		webView = (WebView) findViewById(R.id.web_view);

		// LOCK_NAVIGATION keeps the side drawer closed and hides the menu button, so the user
		// cannot leave through the drawer.
		boolean lockNavigation = getIntent().getBooleanExtra("LOCK_NAVIGATION", false);
		if (lockNavigation) {
			DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.relativeLayoutMain);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			findViewById(R.id.menu_button).setVisibility(View.GONE);
		}

		buildToolbarHtml();

		try {
			String html;

			isModuloSocial = getIntent().getBooleanExtra("IS_MODULO_SOCIAL", false);

			currentUrl = getIntent().getStringExtra(URL);

			// The null check is needed because the URL extra is absent when inline HTML is
			// supplied.
			if ((currentUrl != null && (currentUrl.toLowerCase().contains("youtube.com") || currentUrl.toLowerCase().contains("vimeo.com")))) {
				// allow free rotation for video pages
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}

			html = getIntent().getStringExtra(HTML);

			webView.setBackgroundColor(Color.TRANSPARENT);
			webView.setWebViewClient(new CustomWebViewClient(this));
			// This is the inner WebChromeClient subclass defined below, not the platform class, so
			// page console logging and the file-chooser handling both apply.
			webView.setWebChromeClient(new WebChromeClient() {
				public boolean onConsoleMessage(ConsoleMessage cm) {
					Log.i("WV", cm.message());
					return super.onConsoleMessage(cm);
				}
			});

			// Clears the whole WebView cache, including disk files, on every open, so pages are
			// fetched fresh.
			webView.clearCache(true);

			webView.setFocusable(true);
			webView.setFocusableInTouchMode(true);
			// The JavaScript bridge is exposed under the name "AndroidWrapper" only for event id
			// 453; onBackPressed and buildQueryString also treat that id specially.
			if (ApplicationData.ID_EVENTO() == 453L) {
				webView.addJavascriptInterface(new AndroidJsWrapperMediolanum(this), "AndroidWrapper");
			}

			webView.setSaveEnabled(true);
			webView.getSettings().setDomStorageEnabled(true);

			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setJavaScriptEnabled(true);
			// File URLs may load, but pages from file URLs cannot read other files or other
			// origins.
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
			webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
			webView.getSettings().setLoadWithOverviewMode(true);

			// Mixed-content mode exists only from API 21; from that level on, HTTPS pages may load
			// HTTP resources.
			if (Build.VERSION.SDK_INT >= 21) {
				webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			}

			// The inline-HTML path skips the network check, URL rewriting and updateUpoState.
			if (html != null) {
				webView.loadData(html, "text/html", "utf-8");
				webView.setBackgroundColor(Color.TRANSPARENT);
			} else {
				// When offline, returns before the wait dialog is created, so nothing is left
				// waiting for a page that never loads.
				if (!IoUtils.isNetworkConnected()) {
					String downloadError = getResources().getString(R.string.download_error);
					Utility.showToast(this, downloadError);
					return;
				}

				if (!currentUrl.startsWith("http") && !currentUrl.startsWith("file://")) {
					currentUrl = "http://" + currentUrl;
				}
				// HLS playlists go to VideoActivity; NO_HISTORY keeps that player out of the back
				// stack.
				if (currentUrl.endsWith("m3u8")) {
					Intent i = new Intent(this, VideoActivity.class);
					i.putExtra("urlVideo", currentUrl);
					i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(i);
					return;
				}

				// * BBR *
				if (ApplicationData.ID_EVENTO() == ConfigConstants.EVT_BBR) {
					if (!currentUrl.equalsIgnoreCase("http://webmail.partner.example")) {
						webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
						webView.getSettings().setLoadWithOverviewMode(true);
					}
				}

				if (currentUrl.toLowerCase().endsWith("pdf")) {

					if (ApplicationData.ID_EVENTO() != ConfigConstants.EVT_BBR) {
						final Intent i = new Intent(this.getBaseContext(), PdfViewerActivity.class);
						String pdf;
						pdf = URLEncoder.encode(currentUrl.replaceAll("\\+", "%20").replaceAll("%2F", "/"));
						i.putExtra("pdf", pdf);
						i.putExtra("titolo", "PDF");
						startActivity(i);
					} else {

						// For the BBR event the PDF is downloaded with the saved auth cookie on a
						// worker thread and then opened by an external viewer.
						final String pdf;
						pdf = URLEncoder.encode(currentUrl.replaceAll("\\+", "%20").replaceAll("%2F", "/"));

						final ProgressDialog prd = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.please_wait));

						new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									String cookie = Utility.loadUserPreference(ApplicationData.APPLICATION, "AUTH_COOKIE");

									File file;
									// The encoded string keeps its leading "http", so URLs built
									// above take this branch, and Uri.decode undoes the encoding;
									// any other string is treated as a path on the export host.
									if (pdf.startsWith("http")) {
										file = IoUtils.saveFileToSdCard(Uri.decode(pdf), cookie);
									} else {
										file = IoUtils.saveFileToSdCard("https://export.eventhost.example/" + pdf, cookie);
									}
									final File file2 = file;
									prd.dismiss();

									// Starting the viewer Intent is posted back to the UI thread;
									// download errors only close the dialog and print the stack
									// trace.
									HtmlActivity.this.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											Intent intent = new Intent(Intent.ACTION_VIEW);
											intent.setDataAndType(Uri.fromFile(file2), Utility.getContentType(file2.getName()));
											startActivity(intent);
										}

									});
								} catch (Exception e) {
									prd.dismiss();
									e.printStackTrace();
								}
							}
						}).start();

					}
					// Returning skips font setup and the wait dialog, because no page is loaded
					// into the WebView on this path.
					return;
				} else {
					webView.getSettings().setUseWideViewPort(true);

					if (currentUrl.equalsIgnoreCase("http://www.eventsite.example/repository/customer/consumatori/index.html") || currentUrl
							.equalsIgnoreCase("http://www.sviluppoeconomico.gov.it/index.php?option=com_content&view=article&viewType=1&idarea1=593&idarea2=0&idarea3=0&idarea4=0&andor=AND&sectionid=0&andorcat=AND&partebassaType=0&idareaCalendario1=0&MvediT=1&showMenu=1&showCat=1&showArchiveNewsBotton=0&idmenu=2263&id=2012688")) {
						webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
						webView.getSettings().setLoadWithOverviewMode(true);
					}
					// Adds the session, device and location parameters before any event-specific
					// changes.
					currentUrl = buildQueryString(currentUrl);

					// For event id 222 the password is added as id unless "?id=" is already
					// present, e.g. "p.aspx" becomes "p.aspx?id=<password>" and "p.aspx?x=1"
					// becomes "p.aspx?x=1&id=<password>".
					if (ApplicationData.ID_EVENTO() == 222L && !currentUrl.contains("?id=")) {
						if (currentUrl.contains("?")) {
							currentUrl += ("&id=" + ApplicationData.PASSWORD());
						} else {
							currentUrl += ("?id=" + ApplicationData.PASSWORD());
						}

					}

					if (currentUrl.toLowerCase().contains("//www.youtube.com/embed/")) {
						currentUrl = Utility.checkUrlParameters(currentUrl, "rel", "0");
						currentUrl = Utility.checkUrlParameters(currentUrl, "showinfo", "0");
						webView.loadUrl(currentUrl);
					} else {
						if (!currentUrl.contains("getYoutubeVideo"))
							currentUrl = currentUrl.replaceAll("//export.", "//cms.");
						webView.loadUrl(currentUrl);
					}

					updateUpoState();
				}
			}

			Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);

			// Opened after loadUrl has been called; onPageFinished closes it and sets the field
			// back to null.
			progressDialog = Utility.showWaitDialog(this, true);
		} catch (Exception e) {
			progressDialog = null;
			e.printStackTrace();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Checks the orientation of the screen
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			findViewById(R.id.actionbar_container).setVisibility(View.VISIBLE);
			if (toolbarHtmlEnabled) {
				findViewById(R.id.toolbar_html).setVisibility(View.VISIBLE);
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			findViewById(R.id.actionbar_container).setVisibility(View.GONE);
			if (toolbarHtmlEnabled) {
				findViewById(R.id.toolbar_html).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean showHeaderImage() {
		if (getIntent().hasExtra("MOSTRA_HEADER")) {
			return getIntent().getBooleanExtra("MOSTRA_HEADER", true);
		} else
			return super.showHeaderImage();
	}

	/**
	 * Adds query parameters through Utility.checkUrlParameters in one of three ways: player flags
	 * for embedded-video URLs, session, device and location data for the app's own host domain, or
	 * a uid for event 453. Any other URL is returned unchanged.
	 */
	private String buildQueryString(String url) {
		if (url.toLowerCase().contains("//www.youtube.com/embed/")) {
			url = Utility.checkUrlParameters(url, "rel", "0");
			url = Utility.checkUrlParameters(url, "showinfo", "0");
			url = Utility.checkUrlParameters(url, "autoplay", "1");
		} else if (("." + Uri.parse(url).getHost()).toLowerCase().endsWith(".eventhost.example")) {
			url = Utility.checkUrlParameters(url, "QUAVOVEL_LOGGED_USER", ApplicationData.USER());
			url = Utility.checkUrlParameters(url, "QUAVOVEL_LOGGED_USER_ID", String.valueOf(ApplicationData.ID_USER()));
			url = Utility.checkUrlParameters(url, "IdEvento", String.valueOf(ApplicationData.ID_EVENTO()));
			url = Utility.checkUrlParameters(url, "UDID", Utility.getDeviceId(this));
			url = Utility.checkUrlParameters(url, "DEVICEWIDTH", String.valueOf(Utility.getDisplaySize(this).x));
			url = Utility.checkUrlParameters(url, "DEVICEHEIGHT", String.valueOf(Utility.getDisplaySize(this).y));
			// The push client id is sent only after the push library is initialized and once an id
			// has been stored.
			if (PushManager.libraryInitialized() && !Preferences.instance(this).pushClientDeviceId().isEmpty()) {
				url = Utility.checkUrlParameters(url, "QUAVOVEL_ONESIGNAL_PLAYER_ID", Preferences.instance(this).pushClientDeviceId());
			}

			// The DEBUG flag is added only when the URL does not already contain the text "DEBUG"
			// anywhere.
			if (ApplicationData.DEBUG && !url.contains("DEBUG")) {
				url = Utility.checkUrlParameters(url, "DEBUG", "1");
			}

			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (lm != null) {
				Location loc = null;
				// Both location permissions must be granted. The last known GPS fix is used first
				// and the network fix as fallback; no new fix is requested, so loc can stay null.
				if ((checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if (loc == null) {
						loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
				}
				// The map page URL never gets coordinates; every other host URL gets them when a
				// fix exists.
				if (!url.toLowerCase().contains("//portal.eventhost.example/sedi.mappa.aspx") && (loc != null)) {
					url = Utility.checkUrlParameters(url, "QUAVOVEL_POSITION_LAT", String.valueOf(loc.getLatitude()));
					url = Utility.checkUrlParameters(url, "QUAVOVEL_POSITION_LNG", String.valueOf(loc.getLongitude()));
				}
			}
		} else if (ApplicationData.ID_EVENTO() == 453L) {
			// Adds uid from EvtUser.getPass(); if no full user is loaded, the URL is left
			// unchanged.
			EvtUser u = ApplicationData.USER_FULL();
			if (u != null) {
				url = Utility.checkUrlParameters(url, "uid", u.getPass());
			}

		}
		return url;
	}

	@Override
	protected boolean showShareButton() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode != RESULT_OK) {
			if (fileUploadCallback != null) {
				fileUploadCallback.onReceiveValue(null);
				fileUploadCallback = null;
			}
		} else {
			if (fileUploadCallback != null) {

				if (requestCode == REQUEST_CODE_FOR_TAKE_PHOTO_SOCIAL) {

					Uri[] dataUris = null;

					try {
						// Builds the upload Uri from the path that createImageFile recorded before
						// the camera started; on failure null is delivered, the same as a cancel.
						dataUris = new Uri[] { Uri.fromFile(new File(currentPhotoPath)) };
					} catch (Exception ignored) {
					}

					fileUploadCallback.onReceiveValue(dataUris);
					fileUploadCallback = null;
					return;
				} else if (requestCode == REQUEST_CODE_FOR_MEDIA) {

					Uri[] dataUris = null;

					try {
						// Camera video and gallery picks both return their Uri in the result
						// Intent; a null intent throws here and null is delivered.
						dataUris = new Uri[] { intent.getData() };
					} catch (Exception ignored) {

					}

					fileUploadCallback.onReceiveValue(dataUris);
					fileUploadCallback = null;
					return;
				}

			}

			// Request code 101 comes from the CaptureActivity launch in shouldOverrideUrlLoading.
			// It is reached only when no upload callback consumed the result first.
			if (requestCode == 101) {
				try {
					if (ApplicationData.ID_EVENTO() == 262L || ApplicationData.ID_EVENTO() == 365L) {
						final String data = intent.getStringExtra("data");
						String filtro = intent.getStringExtra("filtro");

						// The scan is rejected only when a filter exists and the data neither
						// equals nor contains it, ignoring case: with filter "STAND", data
						// "stand-12" passes and "booth" fails.
						if (filtro != null && !data.equalsIgnoreCase(filtro) && !data.toUpperCase().contains(filtro.toUpperCase())) {
							Utility.showAlert(this, "Codice QR non valido!");
						} else {
							// The GET is sent in the background without waiting. The page steps
							// back and reports success right away, whatever the server answers.
							new AsyncTask<Void, Void, Void>() {

								@Override
								protected Void doInBackground(Void... params) {
									String url = "http://qr3.eventhost.example/QRRead.ashx?IdUser=" + ApplicationData.ID_USER() + "&IdEvento=" + ApplicationData.ID_EVENTO() + "&QR=" + data + "&QUAVOVEL_LOGGED_USER=" + ApplicationData.USER();

									Utility.sendRequestGet(url);

									return null;
								}
							}.execute();

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									webView.goBack();
									Utility.showAlert(HtmlActivity.this, "Codice QR letto con successo!");
								}
							});
						}
					} else if (ApplicationData.ID_EVENTO() == 414L) {
						final String data = intent.getStringExtra("data");
						String filtro = intent.getStringExtra("filtro");

						// Same flow as the branch above, sent to a different QR read host.
						if (filtro != null && !data.equalsIgnoreCase(filtro) && !data.toUpperCase().contains(filtro.toUpperCase())) {
							Utility.showAlert(this, "Codice QR non valido!");
						} else {
							new AsyncTask<Void, Void, Void>() {

								@Override
								protected Void doInBackground(Void... params) {
									String url = "http://qr1.eventhost.example/QRRead.ashx?IdUser=" + ApplicationData.ID_USER() + "&IdEvento=" + ApplicationData.ID_EVENTO() + "&QR=" + data + "&QUAVOVEL_LOGGED_USER=" + ApplicationData.USER();

									Utility.sendRequestGet(url);

									return null;
								}
							}.execute();

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									webView.goBack();
									Utility.showAlert(HtmlActivity.this, "Codice QR letto con successo!");
								}
							});
						}
					} else if (ApplicationData.ID_EVENTO() == 437L) {
						final String data = intent.getStringExtra("data");
						String filtro = intent.getStringExtra("filtro");

						// Same flow again, sent to a third QR read host.
						if (filtro != null && !data.equalsIgnoreCase(filtro) && !data.toUpperCase().contains(filtro.toUpperCase())) {
							Utility.showAlert(this, "Codice QR non valido!");
						} else {
							new AsyncTask<Void, Void, Void>() {

								@Override
								protected Void doInBackground(Void... params) {
									String url = "http://qr2.eventhost.example/QRRead.ashx?IdUser=" + ApplicationData.ID_USER() + "&IdEvento=" + ApplicationData.ID_EVENTO() + "&QR=" + data + "&QUAVOVEL_LOGGED_USER=" + ApplicationData.USER();

									Utility.sendRequestGet(url);

									return null;
								}
							}.execute();

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									webView.goBack();
									Utility.showAlert(HtmlActivity.this, "Codice QR letto con successo!");
								}
							});
						}
					} else if (ApplicationData.ID_EVENTO() == 417) {
						final String data = intent.getStringExtra("data");
						String filtro = intent.getStringExtra("filtro");

						// Here the server decides whether the code is valid; a true result reloads
						// the page so it shows the updated state, and any error counts as an
						// invalid code.
						IoUtils.sendGamificationQRCode(filtro, data, new AsyncCallback<Boolean>() {

							@Override
							public void error(Exception exc) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										Utility.showAlert(HtmlActivity.this, R.string.invalid_qr_code);
									}
								});
							}

							@Override
							public void done(final Boolean result) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (result) {
											Utility.showAlert(HtmlActivity.this, R.string.qr_code_successfully_read);
											webView.reload();
										} else {
											Utility.showAlert(HtmlActivity.this, R.string.invalid_qr_code);
										}
									}
								});
							}
						});
					} else if (ApplicationData.ID_EVENTO() == 357) {

						// The scanned data is added to the query as read, followed by the user id.
						String url = "http://webapp.eventhost.example/357Event/handler/checkqr.ashx?qrCode=" + intent.getStringExtra("data");
						url += "&QUAVOVEL_LOGGED_USER_ID=" + ApplicationData.ID_USER();

						// Runs the check off the UI thread. A reply with status "ok" and a url
						// opens that URL; an error field is shown as a toast; any other outcome
						// returns "" and does nothing.
						new AsyncTask<String, String, String>() {

							@Override
							protected String doInBackground(String... params) {
								try {
									OkHttpClient httpClient = new OkHttpClient();
									Request request = new Request.Builder().url(params[0]).build();
									Response response = httpClient.newCall(request).execute();

									if (response.code() == 200) {
										JSONObject json = new JSONObject(response.body().string());
										if (json.has("status") && json.getString("status").equalsIgnoreCase("ok") && json.has("url")) {
											return json.getString("url");
										} else if (json.has("error")) {
											final String error = json.getString("error");
											HtmlActivity.this.runOnUiThread(new Runnable() {

												@Override
												public void run() {
													Utility.showToast(HtmlActivity.this, error);
												}
											});
										}

									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								return "";
							}

							@Override
							protected void onPostExecute(String s) {
								if (s != null && !s.isEmpty()) {
									Intent sourceIntent = getIntent();
									// Opens the returned URL in a new HtmlActivity that copies the
									// header, back-button and toolbar extras. CLEAR_TOP finishes
									// activities stacked above an existing HtmlActivity instead of
									// adding another one on top.
									Intent i = new Intent(HtmlActivity.this, HtmlActivity.class);
									i.putExtra(URL, s);
									i.putExtra("MOSTRA_HEADER", sourceIntent.getBooleanExtra("MOSTRA_HEADER", false));
									if (sourceIntent.hasExtra("BACK_BUTTON_VISIBLE")) {
										i.putExtra("BACK_BUTTON_VISIBLE", sourceIntent.getStringExtra("BACK_BUTTON_VISIBLE"));
									}
									if (sourceIntent.hasExtra(HtmlActivity.PARAM_TOOLBAR_POSITION)) {
										i.putExtra(HtmlActivity.PARAM_TOOLBAR_POSITION, sourceIntent.getStringExtra(HtmlActivity.PARAM_TOOLBAR_POSITION));
									}

									i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(i);
								}
							}

						}.execute(url);
					} else {
						String url = intent.getStringExtra("data");
						String urlStr = "";
						{
							if (!url.contains("QUAVOVEL_LOGGED_USER"))
								urlStr += "QUAVOVEL_LOGGED_USER=" + ApplicationData.USER();
							if (!url.contains("QUAVOVEL_LOGGED_USER_ID"))
								urlStr += "&QUAVOVEL_LOGGED_USER_ID=" + ApplicationData.ID_USER();
							if (!url.contains("QUAVOVEL_DEVICE_LANGUAGE"))
								urlStr += "&QUAVOVEL_DEVICE_LANGUAGE=" + ApplicationData.LINGUA;
							if (!url.contains("IdEvento"))
								urlStr += "&IdEvento=" + ApplicationData.ID_EVENTO();
							if (!url.contains("UDID"))
								urlStr += "&UDID=" + Utility.getDeviceId(this);
							if (url.contains("?"))
								url += "&" + urlStr;
							else
								url += "?" + urlStr;
						}

						// Stops the load that is running before the scanned URL is loaded.
						webView.stopLoading();
						webView.loadUrl(url);
					}

				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * JavaScript bridge registered as "AndroidWrapper" for event 453; its one method lets the page
	 * switch between portrait and landscape.
	 */
	private class AndroidJsWrapperMediolanum {

		Context ctx;

		AndroidJsWrapperMediolanum(Context ctx) {
			this.ctx = ctx;
		}

		@JavascriptInterface
		// must be added for API 17 or higher
		public void rotate() {

			// Toggles based on the current orientation: portrait is locked to sensor landscape,
			// anything else is locked to portrait; onBackPressed and onConfigurationChanged
			// release the lock.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				HtmlActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				HtmlActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

		}

	}

	/**
	 * Rebuilt on every call from onCreate and updateUI, so layout rules are removed before new
	 * ones are added. Without that, the top and bottom anchors would both apply at once.
	 */
	private void buildToolbarHtml() {
		LinearLayout toolbarHtml = (LinearLayout) findViewById(R.id.toolbar_html);

		if (toolbarHtml != null) {
			Intent i = this.getIntent();
			if (i.getBooleanExtra("HIDE_HTML_TOOLBAR", false)) {
				toolbarHtml.setVisibility(View.GONE);
			} else {

				String position = i.getStringExtra(PARAM_TOOLBAR_POSITION);
				if (position == null) {
					position = "bottom";
				}
				// Any position other than "none" enables the toolbar; a value other than "top" or
				// "bottom" keeps the rules from the XML layout.
				toolbarHtmlEnabled = true;

				if (position.equalsIgnoreCase("none")) {
					toolbarHtml.setVisibility(View.GONE);
					toolbarHtmlEnabled = false;
				} else {
					historyBackButton = (TextAwesome) toolbarHtml.findViewById(R.id.history_back_button);
					historyNextButton = (TextAwesome) toolbarHtml.findViewById(R.id.history_next_button);
					pageRefreshButton = (TextAwesome) toolbarHtml.findViewById(R.id.page_refresh_button);

					// Both history buttons start hidden; onPageFinished shows them once history
					// allows a move.
					setIconEnabled(historyBackButton, false);
					setIconEnabled(historyNextButton, false);

					pageRefreshButton.setTextColor(ThemeSettings.ActionBar.textColor());
					historyBackButton.setTextColor(ThemeSettings.ActionBar.textColor());
					historyNextButton.setTextColor(ThemeSettings.ActionBar.textColor());

					RelativeLayout.LayoutParams layoutParamsToolbar = (RelativeLayout.LayoutParams) toolbarHtml.getLayoutParams();
					RelativeLayout.LayoutParams layoutParamsWebView = (RelativeLayout.LayoutParams) webView.getLayoutParams();

					toolbarHtml.setBackgroundColor(ThemeSettings.ActionBar.fillColor());

					if (position.equalsIgnoreCase("top")) {
						// removeRule exists only from API 17; on older levels, adding a rule with
						// anchor 0 clears it instead.
						if (Build.VERSION.SDK_INT > 16) {
							layoutParamsToolbar.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							layoutParamsWebView.removeRule(RelativeLayout.ABOVE);
						} else {
							layoutParamsToolbar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
							layoutParamsWebView.addRule(RelativeLayout.ABOVE, 0);
						}
						// Top: toolbar under the action bar container, WebView under the toolbar.
						layoutParamsToolbar.addRule(RelativeLayout.BELOW, R.id.actionbar_container);
						layoutParamsWebView.addRule(RelativeLayout.BELOW, R.id.toolbar_html);
					} else if (position.equalsIgnoreCase("bottom")) {
						if (Build.VERSION.SDK_INT > 16) {
							layoutParamsToolbar.removeRule(RelativeLayout.BELOW);
						} else {
							layoutParamsToolbar.addRule(RelativeLayout.BELOW, 0);
						}
						// Bottom: toolbar pinned to the parent's bottom edge, WebView placed
						// between the action bar and the toolbar.
						layoutParamsToolbar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						layoutParamsWebView.addRule(RelativeLayout.BELOW, R.id.actionbar_container);
						layoutParamsWebView.addRule(RelativeLayout.ABOVE, R.id.toolbar_html);
					}
				}
			}
		}
	}

	@Override
	protected void updateUI() {
		super.updateUI();
		buildToolbarHtml();
	}

	/**
	 * Shares its name with the platform class, so inside this activity the name WebChromeClient
	 * means this subclass.
	 */
	class WebChromeClient extends android.webkit.WebChromeClient {

		/**
		 * Saves the callback and params in fields because the permission request is asynchronous
		 * and onRequestPermissionsResult must replay the request. Returning true means the
		 * activity now owns the callback.
		 */
		public boolean onShowFileChooser(final WebView webView, ValueCallback<Uri[]> filePathCallback, final WebChromeClient.FileChooserParams fileChooserParams) {

			mFileChooserParams = fileChooserParams;
			mFilePathCallback = filePathCallback;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

				// From API 23, camera and storage read permission must both be granted before the
				// chooser dialog opens.
				if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[] { Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE }, PERMISSION_CAMERA_REQUEST_CODE);

				} else {
					doOpenFileInput();
				}
			} else {

				doOpenFileInput();
			}

			return true;
		}
	}

	@Override
	public void onBackPressed() {
		if (ApplicationData.ID_EVENTO() == 453L) {
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				return;
			}
		}

		boolean fromLogin = getIntent().getBooleanExtra("fromLogin", false);
		if (fromLogin) {
			Intent i = new Intent(HtmlActivity.this, HomeActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onResume() {
		// Timers are resumed here because onPause paused them; pauseTimers applies to every
		// WebView in the process.
		if (webView != null) {
			if (Build.VERSION.SDK_INT >= 11) {
				webView.onResume();
			}
			webView.resumeTimers();
		}

		super.onResume();

	}

	@Override
	public void onPause() {
		// Pauses the process-wide WebView timers and this WebView's own processing while the
		// activity is in the background.
		webView.pauseTimers();
		if (Build.VERSION.SDK_INT >= 11) {
			webView.onPause();
		}
		super.onPause();

	}

	@Override
	public void onDestroy() {

		// The WebView is detached from its parent before destroy(); each step ignores errors, for
		// example when there is no parent.
		try {
			((ViewGroup) webView.getParent()).removeView(webView);
		} catch (Exception ignored) {
		}

		try {
			webView.removeAllViews();
		} catch (Exception ignored) {
		}

		webView.destroy();
		super.onDestroy();
	}

	/**
	 * Navigation handler tied to this activity. It keeps the cookie of pages whose URL has
	 * auth_type=1, which is used for BBR PDF downloads, and uses act as the owner of the wait
	 * dialog.
	 */
	class CustomWebViewClient extends WebViewClient {
		private String cookie;
		private HtmlActivity act;

		public CustomWebViewClient(HtmlActivity act) {
			this.act = act;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// APK links are downloaded with the saved auth cookie on a worker thread and handed to
			// ACTION_VIEW on the UI thread.
			if (url.toLowerCase().endsWith(".apk")) {
				final String apk = url;

				final ProgressDialog prd = ProgressDialog.show(HtmlActivity.this, HtmlActivity.this.getString(R.string.app_name), HtmlActivity.this.getString(R.string.please_wait));

				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							String cookie = Utility.loadUserPreference(ApplicationData.APPLICATION, "AUTH_COOKIE");
							final File file2 = IoUtils.saveFileToSdCard(apk, cookie);
							prd.dismiss();
							HtmlActivity.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.fromFile(file2), Utility.getContentType(file2.getName()));
									startActivity(intent);
								}
							});
						} catch (Exception e) {
							prd.dismiss();
							e.printStackTrace();
						}
					}
				}).start();

				return true;
			} else if (url.toLowerCase().startsWith("mailto:")) {
				// NOTE: url in lower case
				String email = url.toLowerCase().replace("mailto:", "");

				// Offers a chooser of send-capable apps with the address filled in as the
				// recipient.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("*/*");

				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
				HtmlActivity.this.startActivity(Intent.createChooser(intent, HtmlActivity.this.getString(R.string.email)));

				return true;
			} else if (view.getUrl() != null && view.getUrl().toLowerCase().contains("//portal.eventhost.example/sedi.get.aspx")) {
				// forward link to new activity
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
				return true;
			}

			else if ((url.toLowerCase().contains("://m.eventhost.example/oggetto.aspx?idoggetto=")) || (url.toLowerCase().contains("://m.eventhost.example/oggetto.asp?idoggetto="))) {

				// Reads IdOggetto and filtro from the query, ignoring key case; e.g.
				// "?IdOggetto=42&filtro=A" gives 42 and "A". A parse failure leaves the id at 0,
				// and the link then falls through to the checks below.
				long idOggetto = 0;
				String filtro = null;

				try {
					URL urlObject = new URL(url);
					String q = urlObject.getQuery();
					for (String p : q.split("&")) {
						String[] tmp = p.split("=");
						if (tmp[0].equalsIgnoreCase("IdOggetto")) {
							idOggetto = Long.parseLong(tmp[1]);
						} else if (tmp[0].equalsIgnoreCase("filtro")) {
							filtro = tmp[1];
						}
					}
				} catch (Exception ignore) {
				}

				System.out.println("--------PARS---------");
				Log.i("QR__", "FILTRO:" + filtro + " IDOGGETTO:" + idOggetto);
				System.out.println("--------PARS---------");

				if (idOggetto > 0) {

					Intent intent = new Intent(HtmlActivity.this, CaptureActivity.class);
					if (filtro == null) {
						// Without a filter in the link, the object's stored Filtro is used; a
						// missing value becomes the text "null".
						Map<String, Object> obj = ApplicationData.findOggetto(idOggetto);

						intent.putExtra("filtro", ("" + obj.get("Filtro")));
					} else {
						intent.putExtra("filtro", filtro);
					}
					// The scan result comes back through onActivityResult with request code 101.
					startActivityForResult(intent, 101);

					return true;
				}
			}

			// PDFs go to the in-app viewer, or for the BBR event are downloaded with this client's
			// cookie, which stays null until an auth_type=1 page has finished loading.
			if (Utility.isUrlPdf(url)) {
				if (ApplicationData.ID_EVENTO() != ConfigConstants.EVT_BBR) {
					Intent i = new Intent(HtmlActivity.this.getBaseContext(), PdfViewerActivity.class);
					i.putExtra("pdf", url);
					i.putExtra("titolo", "PDF");
					HtmlActivity.this.startActivity(i);
				} else {
					final String pdf = url;

					final ProgressDialog prd = ProgressDialog.show(HtmlActivity.this, HtmlActivity.this.getString(R.string.app_name), HtmlActivity.this.getString(R.string.please_wait));

					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								File file;
								// As in onCreate, a relative PDF path is resolved against the
								// export host.
								if (pdf.startsWith("http")) {
									file = IoUtils.saveFileToSdCard(pdf, cookie);
								} else {
									file = IoUtils.saveFileToSdCard("https://export.eventhost.example/" + pdf, cookie);
								}
								final File file2 = file;
								prd.dismiss();

								HtmlActivity.this.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setDataAndType(Uri.fromFile(file2), Utility.getContentType(file2.getName()));
										startActivity(intent);
									}

								});
							} catch (Exception e) {
								prd.dismiss();
								e.printStackTrace();
							}
						}
					}).start();
				}
			} else {
				// Profile links open the user's own profile when the id matches the logged-in
				// user. Other profiles open in ViewProfileActivity except for event 426, which
				// opens nothing.
				if (url.toLowerCase().startsWith("http://m.eventhost.example/profilo.asp?idoggetto=")) {
					Uri uri = Uri.parse(url);
					String idOggetto = uri.getQueryParameter("idoggetto");

					if (idOggetto != null && !idOggetto.isEmpty()) {
						Intent intent = null;
						if (Long.parseLong(idOggetto) == ApplicationData.ID_USER()) {
							intent = new Intent(HtmlActivity.this, ProfileActivity.class);
						} else if (ApplicationData.ID_EVENTO() != 426) {
							intent = new Intent(HtmlActivity.this, ViewProfileActivity.class);
							intent.putExtra("id", Long.parseLong(idOggetto));
							intent.putExtra("IS_NEW_CONTACT", false);
						}

						if (intent != null) {
							HtmlActivity.this.startActivity(intent);
						}
					}
				} else {
					// Image and video links outside the social section open in the app's viewers;
					// inside it they fall through.
					if (!url.contains("cms.eventhost.example/social")) {
						if (Utility.isUrlImage(url)) {
							Intent i = new Intent(HtmlActivity.this, ImageViewActivity.class);
							i.putExtra("image", url);
							HtmlActivity.this.startActivity(i);
							return true;
						}
						if (Utility.isUrlVideo(url)) {
							Intent intent = new Intent(HtmlActivity.this, VideoActivity.class);
							intent.putExtra("urlVideo", url);
							HtmlActivity.this.startActivity(intent);
							return true;
						}
					}

					// handle custom marker market://details?id=PACKAGE to
					// launch activity
					if (url.toLowerCase().startsWith("market://")) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						HtmlActivity.this.startActivity(i);
					} else
						// handle custom scheme intent // e.g.
						// intent://?id=[PACKAGE_NAME]#Intent;action=android.intent.action.VIEW;scheme=market;package=com.android.vending;end
						if (url.toLowerCase().startsWith("intent://") && (url.toLowerCase().contains("package="))) {
							int pkgPosStart = url.indexOf("package=") + "package=".length();
							int pkgPosEnd = url.indexOf(";", pkgPosStart);
							String pkg = url.substring(pkgPosStart, pkgPosEnd);

							Intent i = HtmlActivity.this.getPackageManager().getLaunchIntentForPackage(pkg);
							if (i == null) {
								String market = "market://details?id=" + pkg;
								i = new Intent(Intent.ACTION_VIEW, Uri.parse(market));
							}
							HtmlActivity.this.startActivity(i);
						} else {

							// Ordinary links get the same parameters as the first load; currentUrl
							// is updated now so the UPO toggle follows the new page before it
							// finishes.
							String s = buildQueryString(url);

							System.out.println("----------URL----------\n" + s + "\n----------URL----------");

							view.loadUrl(s);
							currentUrl = s;
							updateUpoState();
						}
				}
			}

			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (url.contains("auth_type=1")) {
				cookie = CookieManager.getInstance().getCookie(url);
			}
			super.onPageFinished(view, url);

			setIconEnabled(historyBackButton, view.canGoBack());
			setIconEnabled(historyNextButton, view.canGoForward());

			currentUrl = url;
			updateUpoState();

			// Dismiss errors, for example after the window has gone, are ignored; the field is
			// still cleared so the next page start can open a new dialog.
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (Exception ignored) {
				}
				progressDialog = null;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Opens a wait dialog only when none is showing, so redirects do not stack dialogs.
			if (progressDialog == null) {
				progressDialog = Utility.showWaitDialog(act, true);
			}
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
		}
	}

	/**
	 * Creates a unique file such as "JPEG_<yyyyMMdd_HHmmss>_<random>.jpg" under the external
	 * cache's Pictures folder, creating that folder if needed. It records the path before the
	 * camera is started.
	 */
	private File createImageFile() throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = new File(getExternalCacheDir(), "Pictures");

		if (!storageDir.exists()) {
			storageDir.mkdirs();
		}

		File image = File.createTempFile(imageFileName, ".jpg", storageDir);
		currentPhotoPath = image.getAbsolutePath();
		return image;
	}

	/**
	 * Shows a dialog that cannot be dismissed, so one button always runs. An "image" accept type
	 * adds a photo option, a "video" type adds a record option, and every type gets a gallery
	 * option plus a cancel that answers the callback with null.
	 */
	protected void openFileInput(final ValueCallback<Uri[]> valueCallback, final String acceptType) {

		if (valueCallback != null) {

			fileUploadCallback = valueCallback;

			AlertDialog.Builder ab = new AlertDialog.Builder(this).setTitle(R.string.app_name).setCancelable(false);

			if (acceptType.toLowerCase().contains("image")) {
				ab.setMessage(R.string.foto_mode).setPositiveButton(R.string.scatta, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						takePhoto();
					}
				});
			} else if (acceptType.toLowerCase().contains("video")) {
				ab.setMessage(R.string.video_mode).setPositiveButton(R.string.registra, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						takeVideo();
					}
				});
			}

			ab.setNeutralButton(R.string.gallery, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					pickMedia(acceptType);
				}
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					if (fileUploadCallback != null) {
						fileUploadCallback.onReceiveValue(null);
						fileUploadCallback = null;
					}
				}
			}).show();

		}
	}

	/**
	 * The camera writes to a FileProvider Uri whose authority is the package name; the result is
	 * read back from currentPhotoPath, not from the result Intent.
	 */
	private void takePhoto() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

			File photoFile = null;

			try {
				photoFile = createImageFile();
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			if (photoFile != null) {
				Uri photoURI = FileProvider.getUriForFile(getBaseContext(), getPackageName(), photoFile);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				startActivityForResult(takePictureIntent, REQUEST_CODE_FOR_TAKE_PHOTO_SOCIAL);
			}
		}
	}

	/**
	 * Uses the media request code, so onActivityResult reads the recorded video's Uri from the
	 * result Intent.
	 */
	private void takeVideo() {
		Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

		if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {

			startActivityForResult(takeVideoIntent, REQUEST_CODE_FOR_MEDIA);
		}
	}

	/**
	 * Opens a content picker limited to the page's accept type; its result also uses the media
	 * request code.
	 */
	private void pickMedia(String acceptType) {
		Intent i = new Intent();
		i.setType(acceptType);
		i.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(i, "Select"), REQUEST_CODE_FOR_MEDIA);
	}

	/**
	 * Saved by onShowFileChooser so doOpenFileInput can run again after a permission prompt.
	 */
	private ValueCallback<Uri[]> mFilePathCallback;

	android.webkit.WebChromeClient.FileChooserParams mFileChooserParams;

	/**
	 * Uses only the first accept type the page declares; any failure, such as an empty array, is
	 * ignored and no dialog opens.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void doOpenFileInput() {

		try {
			String acceptType = mFileChooserParams.getAcceptTypes()[0];

			openFileInput(mFilePathCallback, acceptType);

		} catch (Throwable ignored) {
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PERMISSION_CAMERA_REQUEST_CODE) {
			// perm stays true only if every result is granted; an empty result array, as when the
			// prompt is interrupted, also leaves it true.
			boolean perm = true;

			for (int gr : grantResults) {
				if (perm && gr == PackageManager.PERMISSION_GRANTED) {
					perm = true;
				} else {
					perm = false;
				}
			}

			if (perm) {
				doOpenFileInput();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
