/*
 * Fetches a PDF on a background thread, renders its pages into a list and offers share, download
 * and bookmark actions. onCreate resolves the "pdf" extra through urlDocumento. It then downloads
 * the document to the cache with the stored cookie, or opens it as a local file, and hands the
 * result to mostra on the UI thread. mostra opens the shared PdfRenderer, and every list row
 * renders one page from it on demand. mFile is set only after the renderer opens, and the popup
 * menu, share and download all depend on it.
 */
package com.raltalix.quavovel.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.FileProvider;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.raltalix.quavovel.ConfigConstants;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.synchro.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Document viewer: fetches the PDF (extra "pdf": URL, path on the document host, possibly
 * URL-encoded, or local file) with the session cookie and shows its pages under "titolo". The
 * extra button shares the file (SHARE_PDF), saves a copy in Downloads and, for a repository
 * document, adds or removes its bookmark.
 */
public class PdfViewerActivity extends DeaActivity {

    /**
     * Base for paths that are neither URLs nor local files; it ends with "/", so urlDocumento
     * strips leading slashes before appending.
     */
    private static final String HOST_DOCUMENTI = "https://export.eventhost.example/";
    /**
     * Request code that scarica passes to Utility.checkPermissions for the storage permission.
     */
    private static final int PERMESSO_DOWNLOAD = 1;

    /**
     * The raw extra, kept because the bookmark id and the downloaded copy's name are both derived
     * from it again later.
     */
    private String mPdf;
    private File mFile;
    /**
     * Holds the open file descriptor for the whole life of the screen; the adapter opens pages
     * from it and onDestroy closes it.
     */
    private PdfRenderer mRenderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_pdfviewer);

        mostraTitolo(getIntent().getStringExtra("titolo"));

        // The extra must be present, since urlDocumento calls matches on it straight away.
        mPdf = getIntent().getStringExtra("pdf");
        final String url = urlDocumento(mPdf);
        final String cookie = Utility.loadUserPreference(this, "AUTH_COOKIE");
        final ProgressDialog progress = Utility.showWaitDialog(this, true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = null;
                try {
                    // A failed download leaves file null; mostra then fails to build the renderer
                    // and shows the download error there.
                    file = url.startsWith("http") ? IoUtils.saveFileToCacheDir(url, cookie) : new File(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final File scaricato = file;
                // The renderer and the list must be set up on the UI thread, so the result is
                // handed back through runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        mostra(scaricato);
                    }
                });
            }
        }).start();
    }

    /**
     * Where a document is: URLs and existing local files as they are, a URL that the caller has
     * encoded (MediaActivity, HtmlActivity) decoded, any other path (encoded or not) on the
     * document host.
     */
    static String urlDocumento(String path) {
        // An existing local file is returned before any decoding, so a file name containing "%" is
        // never altered.
        if (path.matches("(?i)https?://.*") || new File(path).isFile())
            return path;
        // Decoding first means a path that was already encoded is not encoded twice: "a%20b.pdf"
        // becomes "a b.pdf" and, at the end, "a%20b.pdf" again rather than "a%2520b.pdf".
        String p = Uri.decode(path);
        if (p.matches("(?i)https?://.*"))
            return p;
        // Example: "/docs/x y.pdf" loses its slash, so the result is the host followed by
        // "docs/x%20y.pdf" with no double slash.
        while (p.startsWith("/"))
            p = p.substring(1);
        // "/" is passed as an allowed character so the path keeps its separators while spaces and
        // other characters are percent-encoded.
        return HOST_DOCUMENTI + Uri.encode(p, "/");
    }

    private void mostra(File file) {
        try {
            // A null file, a non-PDF or a damaged file all throw here, and the screen closes with
            // the download error toast.
            mRenderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
        } catch (Exception e) {
            e.printStackTrace();
            Utility.showToast(this, R.string.download_error);
            finish();
            return;
        }
        // mFile is assigned only after the renderer opened, so the menu actions never see a
        // document that cannot be read.
        mFile = file;

        ListView lv = (ListView) findViewById(R.id.lvPdf);
        lv.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mRenderer.getPageCount();
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled: a reused ImageView keeps its layout settings and only gets a
                // new bitmap.
                ImageView iv = (ImageView) convertView;
                if (iv == null) {
                    iv = new ImageView(PdfViewerActivity.this);
                    iv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    iv.setAdjustViewBounds(true);
                }
                // the page is drawn as wide as the list, on white
                PdfRenderer.Page page = mRenderer.openPage(position);
                // Before the first layout the list's width is 0, so the display width is used
                // instead.
                int w = parent.getWidth() > 0 ? parent.getWidth() : Utility.getDisplaySize(PdfViewerActivity.this).x;
                // The height keeps the page's aspect ratio. For example, with w 1080 and a 612×792
                // page, 1080×792/612 gives 1397 by integer division. The Math.max calls keep both
                // the divisor and the bitmap height at least 1.
                Bitmap bitmap = Bitmap.createBitmap(w, Math.max(1, w * page.getHeight() / Math.max(1, page.getWidth())), Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // PdfRenderer allows only one open page at a time, so the page must be closed
                // before the next row opens another.
                page.close();
                iv.setImageBitmap(bitmap);
                return iv;
            }
        });
    }

    @Override
    protected boolean showShareButton() {
        return true;
    }

    @Override
    protected void buildPopupMenu(View button) {
        // Until a document has opened, the extra button does nothing.
        if (mFile == null)
            return;

        // only repository documents can be bookmarked: the bookmarks list finds them by path
        final String percorso = Uri.decode(mPdf);
        // Bookmarking is offered only when the feature is on and the decoded path matches a
        // repository entry.
        boolean preferibile = ConfigConstants.BOOKMARKS && !ApplicationData.findFsEntry(percorso).isEmpty();
        boolean preferito = false;
        // A repository bookmark matching this path decides whether "add" or "remove" is shown, so
        // exactly one of the two appears when bookmarking is allowed.
        for (Map<String, Object> b : IoUtils.readBookmarks()) {
            if ("Repository".equals(b.get("tipo")) && percorso.equals(b.get("id"))) {
                preferito = true;
                break;
            }
        }

        PopupMenu popupMenu = new PopupMenu(this, button);
        popupMenu.inflate(R.menu.share_button_menu);
        popupMenu.getMenu().findItem(R.id.share).setVisible(ConfigConstants.SHARE_PDF);
        popupMenu.getMenu().findItem(R.id.add_to_bookmarks).setVisible(preferibile && !preferito);
        popupMenu.getMenu().findItem(R.id.remove_from_bookmarks).setVisible(preferibile && preferito);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                try {
                    if (item.getItemId() == R.id.share) {
                        condividi();
                    } else if (item.getItemId() == R.id.download) {
                        scarica();
                    } else if (item.getItemId() == R.id.add_to_bookmarks) {
                        IoUtils.saveBookmark("Repository", percorso);
                    } else if (item.getItemId() == R.id.remove_from_bookmarks) {
                        IoUtils.deleteBookmark("Repository", percorso);
                    } else {
                        // Returning false leaves unhandled menu items to the default handling.
                        return false;
                    }
                } catch (IOException e) {
                    // Failures from the bookmark calls or from scarica are reported here, and the
                    // click still counts as handled.
                    Utility.traceAndNotifyError(PdfViewerActivity.this, e);
                }
                return true;
            }
        });
        popupMenu.show();
    }

    private void condividi() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType(Utility.getContentType(mFile.getName()));
        // The FileProvider authority is the package name, so the manifest's provider must be
        // declared with that authority.
        i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName(), mFile));
        i.putExtra(Intent.EXTRA_SUBJECT, getIntent().getStringExtra("titolo"));
        // Without this flag the receiving app could not read the content URI.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(i, getString(R.string.share)));
    }

    /** A copy in the public Downloads folder, named as the document. */
    private void scarica() throws IOException {
        // When checkPermissions reports false, nothing is copied and the user has to choose
        // Download again.
        if (!Utility.checkPermissions(this, PERMESSO_DOWNLOAD, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            return;
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        // The copy takes the URL's last path segment as its name, e.g. "x y.pdf" for
        // ".../docs/x%20y.pdf". A file of the same name in Downloads is overwritten.
        File copia = new File(dir, Uri.parse(urlDocumento(mPdf)).getLastPathSegment());
        InputStream in = new FileInputStream(mFile);
        OutputStream out = new FileOutputStream(copia);
        try {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1)
                out.write(buf, 0, n);
        } finally {
            in.close();
            out.close();
        }
        Utility.showToast(this, getString(R.string.pdf_salvato, dir.getName()));
    }

    @Override
    public void onDestroy() {
        // The renderer is null when opening failed, and closing it releases the descriptor opened
        // in mostra.
        if (mRenderer != null)
            mRenderer.close();
        super.onDestroy();
    }
}
