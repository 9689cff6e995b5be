/*
 * Shows one level of the event's media tree as a list and opens whatever the user taps. The level
 * is chosen from the intent extras (a path, a parent id or neither), and its entries are turned
 * into row maps whose keys record whether each is a folder or which kind of document it is.
 * Tapping a folder starts another MediaActivity for that folder. Tapping a document logs a
 * statistic, sends an analytics page view when a tracker exists, and starts the matching viewer.
 * The refresh button downloads all content on a worker thread and then reopens the same level.
 */
package com.raltalix.quavovel.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.raltalix.quavovel.ConfigConstants;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.FsEntry;
import com.raltalix.quavovel.domain.models.Statistica;
import com.raltalix.quavovel.synchro.ContentDownloader;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.adapters.MediaListContentAdapter;
import com.raltalix.quavovel.ui.components.StatsManager;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The analytics tracker exists only when the event defines an analytics id, and it lives until
 * onDestroy.
 */
public class MediaActivity extends DeaActivity {

	/**
	 * Intent extra keys. They are used both to open this screen for a subfolder and to reopen it
	 * after a refresh.
	 */
	public final static String PATH = "_MEDIA_PATH_";
	public static String ID_PARENT = "_MEDIA_ID_PARENT_";
	public static String TITOLO = "_MEDIA_ID_TITOLO_";
	private GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_raltalix_media);
		String analytics = ApplicationData.evento().getGoogleAnalitics();
		if (analytics != null && analytics.trim().length() > 0) {
			tracker = GoogleAnalyticsTracker.getInstance();
			tracker.startNewSession(analytics, 20, this);
		}
		String titolo = getIntent().getStringExtra(TITOLO);
		final String path = getIntent().getStringExtra(PATH);
		// An id of 0 (no extra) together with no path means the top level of the tree.
		final long idParent = getIntent().getLongExtra(ID_PARENT, 0);
		final List<Map<String, Object>> data;
		// Created on the UI thread: the download thread posts its toast and the reopened screen
		// through it.
		final Handler handler = new Handler();
		View.OnClickListener refreshListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final ProgressDialog pd = ProgressDialog.show(MediaActivity.this, getString(R.string.app_name), getString(R.string.please_wait));

				// The download runs off the UI thread, which may not use the network.
				new Thread(new Runnable() {
					public void run() {
						try {
							ContentDownloader.downloadAll(getApplicationContext(), false, true);
						} catch (Exception e) {
							handler.post(new Runnable() {
								public void run() {
									Utility.showToast(v.getContext(), getString(R.string.download_error));
								}
							});
							return;
						} finally {
							// This runs before the early return in the catch, so the dialog is
							// dismissed whether the download fails or succeeds.
							pd.dismiss();
						}
						// Only reached after a successful download: the same level is reopened
						// with the same extras so that it reads the fresh data.
						final Intent i = new Intent(v.getContext(), MediaActivity.class);
						i.putExtra(ID_PARENT, idParent);
						i.putExtra(PATH, path);
						i.putExtra(TITOLO, titolo);
						handler.post(new Runnable() {
							public void run() {
								v.getContext().startActivity(i);
							}
						});
					}
				}).start();

			}
		};
		findViewById(R.id.tvMediaRefresh).setOnClickListener(refreshListener);
		findViewById(R.id.ivRefresh).setOnClickListener(refreshListener);

		List<FsEntry> eles = null;
		// A blank path counts as absent, so the lookup falls back to the parent id.
		if (path != null && path.trim().length() > 0) {
			//cartella base
			eles = ApplicationData.findFsEntry(path);
		} else {
			//primo livello
			eles = ApplicationData.findFsEntry(idParent);
		}

		List<FsEntry> entries = null;
		// With an id or any non-null path, the lookup returns the container and its children are
		// listed. With neither (id 0, path null) the lookup result is the list itself. If the
		// container is missing or has no first element, the screen shows an empty list instead of
		// failing. A non-null but blank path also takes this branch, using the entry found by id.
		if (idParent > 0 || path != null) {
			try {
				entries = eles.get(0).getEntries();
			} catch (Exception ex) {
				entries = new ArrayList<FsEntry>();
			}
		} else {
			entries = eles;
		}
		final TextView tvTitolo = (TextView) findViewById(R.id.tvMediaTitolo);
		if (titolo != null && titolo.trim().length() > 0) {
			tvTitolo.setText(titolo);
		} else {
			try {
				tvTitolo.setText(eles.get(0).getDescrizione());
			} catch (Exception e) {
			}
		}

		data = new ArrayList<Map<String, Object>>();
		// Each row map has "tipo" 'c' for a folder or 'd' for a document. A document also gets
		// exactly one of "pdf", "video" or "img" holding its full path, picked by type id. For
		// example, type 2 becomes "pdf" and type 7 becomes "img". "obj" keeps the entry itself.
		for (FsEntry t : entries) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("Nome", t.getDescrizione());

			item.put("id", t.getId());
			// tipo 3: cartella
			if (t.getIdTipo() == 3L) {
				item.put("tipo", 'c');
			} else {
				item.put("tipo", 'd');

				// tipo 2: pdf, tipo 4: video, altrimenti immagine
				if (t.getIdTipo() == 2L) {
					item.put("pdf", t.getPathCompleto());
				} else if (t.getIdTipo() == 4L) {
					item.put("video", t.getPathCompleto());
				} else {
					item.put("img", t.getPathCompleto());
				}
			}
			item.put("obj", t);
			data.add(item);
		}

		// An empty level shows the container's empty-folder message. If the container cannot be
		// read, the text stays at its layout default.
		if (data.size() == 0) {
			TextView tv = (TextView) findViewById(R.id.tvMediaNoContent);
			tv.setVisibility(View.VISIBLE);
			try {
				tv.setText(eles.get(0).getMsgCartellaVuota());
			} catch (Throwable e) {
			}
		}
		Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);

		// Only the "Nome" value is bound by these arrays, to the row's description view.
		String[] from = new String[] { "Nome" };
		int[] to = new int[] { R.id.tvDescrizioneMedia };
		MediaListContentAdapter adapter = new MediaListContentAdapter(this,
				R.layout.com_raltalix_documenti_row_layout, data,
				from, to);
		ListView lv = (ListView) findViewById(R.id.lvMedia);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
				Intent i = null;
				if ((Character) data.get(position).get("tipo") == 'd') {
					final Map<String, Object> item = data.get(position);
					final String titolo = (String) item.get("Nome");
					// The id stays 0 if the map holds no Long under "id".
					long idRep = 0;
					try {
						idRep = (Long) item.get("id");
					} catch (Exception e) {
					}
					StatsManager.StatsType type = null;
					// Documents reached inside a folder are logged as REPOSITORY and top-level
					// ones as HOME.
					if (idParent > 0) {
						type = StatsManager.StatsType.REPOSITORY;
					} else {
						type = StatsManager.StatsType.HOME;
					}
					Statistica stat = new Statistica(MediaActivity.this, idRep,
							StatsManager.StatsType.REPOSITORY, idParent, type);
					if (item.get("pdf") != null) {
						if (tracker != null) {
							tracker.setCustomVar(1, "UDID", Utility.getDeviceId(MediaActivity.this), 1);
							tracker.setCustomVar(2, "iOS Version", ApplicationData.USER(), 1);
							tracker.setCustomVar(3, "App Version", Utility.getAppVersion(MediaActivity.this), 1);
							tracker.setCustomVar(4, "Event ID", "" + ApplicationData.evento().getId(), 3);
							tracker.trackPageView("PDF: " + titolo);
						}

						// For this event, the PDF is downloaded with the stored auth cookie and
						// handed to an external viewer chosen by content type. The return skips
						// the final startActivity, since no intent is built on this path.
						if (ApplicationData.ID_EVENTO() == ConfigConstants.EVT_BBR) {
							// URLEncoder turns spaces into '+' and '/' into %2F. The two
							// replacements restore slashes and use %20 for spaces, so "docs/my
							// file.pdf" becomes "docs/my%20file.pdf".
							final String pdf = URLEncoder.encode(item.get("pdf").toString()).replaceAll("\\+", "%20").replaceAll("%2F", "/");

							final ProgressDialog prd = ProgressDialog.show(MediaActivity.this, getString(R.string.app_name), getString(R.string.please_wait));

							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										String cookie = Utility.loadUserPreference(
												ApplicationData.APPLICATION, "AUTH_COOKIE");
										final File file;
										// Absolute URLs are fetched decoded, as they were given;
										// relative paths are resolved against the export server.
										if (pdf.startsWith("http")) {
											file = IoUtils.saveFileToSdCard(Uri.decode(pdf), cookie);
										} else {
											//percorso relativo: documento sul server di export
											file = IoUtils.saveFileToSdCard("https://export.eventhost.example/" + pdf, cookie);
										}
										prd.dismiss();

										// The viewer is started on the UI thread once the file is
										// on local storage.
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Intent intent = new Intent(Intent.ACTION_VIEW);
												intent.setDataAndType(Uri.fromFile(file), Utility.getContentType(file.getName()));
												startActivity(intent);
											}
										});
									} catch (final Exception ex) {
										prd.dismiss();
										ex.printStackTrace();
									}
								}
							}).start();
							return;
						}//end BBR

						// Other events open the PDF in the app's own viewer. It receives the same
						// path encoding as above.
						i = new Intent(getBaseContext(), PdfViewerActivity.class);

						i.putExtra("pdf", URLEncoder.encode(item.get("pdf").toString()).replaceAll("\\+", "%20").replaceAll("%2F", "/"));
						i.putExtra("titolo", (String) item.get("Nome"));
						i.putExtra("id", (Long) item.get("id"));

					} else if (item.get("video") != null) {
						String video = (String) item.get("video");
						// With the redirect service enabled, non-Vimeo videos open in a web view
						// through a redirect URL carrying the UTF-8-encoded video address. Without
						// it they play in the native video view. Vimeo links go straight to the
						// web view in both cases.
						if (ConfigConstants.USE_YOUTUBE_QUAVOVEL_SERVICE) {
							if (video.toLowerCase().contains("vimeo")) {
								//video su vimeo: no youtube redirect
								i = new Intent(getBaseContext(), HtmlActivity.class);
								i.putExtra("url", video);
							} else {
								try {
									String url = "https://export.eventhost.example/getYoutubeVideo.ashx?m=redirect&url=" + URLEncoder.encode(video, "utf-8");

									i = new Intent(getBaseContext(), HtmlActivity.class);
									i.putExtra("url", url);
								} catch (Exception ex) {

								}
							}
						} else {
							if (video.toLowerCase().contains("vimeo")) {
								//video su vimeo: no youtube redirect
								i = new Intent(getBaseContext(), HtmlActivity.class);
								i.putExtra("url", video);
							} else {
								i = new Intent(getBaseContext(), VideoViewActivity.class);
								i.putExtra("pathVideo", (String) item.get("video"));
								i.putExtra("titolo", (String) item.get("Nome"));
							}
						}
						if (tracker != null) {
							tracker.setCustomVar(1, "UDID", Utility.getDeviceId(MediaActivity.this), 1);
							tracker.setCustomVar(2, "iOS Version", ApplicationData.USER(), 1);
							tracker.setCustomVar(3, "App Version", Utility.getAppVersion(MediaActivity.this), 1);
							tracker.setCustomVar(4, "Event ID", "" + ApplicationData.evento().getId(), 3);
							tracker.trackPageView(titolo + "_VIDEO_" + item.get("video"));
						}

					} else if (item.get("img") != null) {
						i = new Intent(getBaseContext(), ImageViewActivity.class);
						i.putExtra("image", (String) item.get("img"));
						if (tracker != null) {
							tracker.setCustomVar(1, "UDID", Utility.getDeviceId(MediaActivity.this), 1);
							tracker.setCustomVar(2, "iOS Version", ApplicationData.USER(), 1);
							tracker.setCustomVar(3, "App Version", Utility.getAppVersion(MediaActivity.this), 1);
							tracker.setCustomVar(4, "Event ID", "" + ApplicationData.evento().getId(), 3);
							tracker.trackPageView(titolo + "_IMG_" + item.get("img"));
						}

					} else {
						// Reached when a document's full path was null, since every non-folder
						// entry otherwise gets one of the three keys.
						i = new Intent(getBaseContext(), GalleryViewActivity.class);
						if (tracker != null) {
							tracker.setCustomVar(1, "UDID", Utility.getDeviceId(MediaActivity.this), 1);
							tracker.setCustomVar(2, "iOS Version", ApplicationData.USER(), 1);
							tracker.setCustomVar(3, "App Version", Utility.getAppVersion(MediaActivity.this), 1);
							tracker.setCustomVar(4, "Event ID", "" + ApplicationData.evento().getId(), 3);
							tracker.trackPageView(titolo + "_IMG_" + item.get("img"));
						}

						i.putExtra("pathImage", (String) item.get("img"));
						i.putExtra("titolo", (String) item.get("Nome"));
					}
					if (stat != null) {
						StatsManager.getInstance().addStats(stat);
					}
				} else {
					// A folder opens a nested screen by id only. No path is passed, so the lookup
					// there goes by id.
					i = new Intent(getBaseContext(), MediaActivity.class);
					i.putExtra(ID_PARENT, (Long) data.get(position).get("id"));
					i.putExtra(TITOLO, (String) data.get(position).get("Nome"));
				}

				startActivity(i);
			}
		});
	}

	@Override
	public void onDestroy() {
		// Ends the analytics session started in onCreate. The field is cleared so the session is
		// not stopped twice.
		if (tracker != null) {
			tracker.stopSession();
			tracker = null;
		}

		super.onDestroy();
	}
}
