/*
 * Robolectric shadow for the PDF engine behind PdfRenderer on API 35 and above. create reads the
 * whole file, counts its page objects and takes the page size from the first MediaBox. Every page
 * then reports that one size. Retaining, releasing, rendering and destroying do nothing, so a
 * bitmap passed in is left as it was.
 */
package com.raltalix.quavovel;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test-only shadow of the PDF engine under PdfRenderer (native pdfium, which Robolectric lacks):
 * reads the document's pages and the size of its first MediaBox; pages are drawn as blank.
 */
@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false, minSdk = 35)
public class ShadowPdfProcessor {

    /**
     * Matches "/Type /Page" but not "/Type /Pages", the page-tree node, through the negative
     * lookahead.
     */
    private static final Pattern PAGINA = Pattern.compile("/Type\\s*/Page(?!s)");
    /**
     * Captures the box's four numbers x1 y1 x2 y2; width is x2 - x1 and height is y2 - y1.
     */
    private static final Pattern MEDIABOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-.\\d]+)\\s+([-.\\d]+)\\s+([-.\\d]+)\\s+([-.\\d]+)");

    private int pagine;
    /**
     * 612 x 792 points, US Letter, is used when no MediaBox is found.
     */
    private int larghezza = 612;
    private int altezza = 792;

    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        // the descriptor stays open: PdfRenderer closes it
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            bos.write(buf, 0, n);
        // ISO-8859-1 maps each byte to one char, so binary streams cannot break decoding and the
        // regexes see every byte.
        String pdf = bos.toString("ISO-8859-1");
        // A file without the %PDF header fails here with an IOException.
        if (!pdf.startsWith("%PDF"))
            throw new IOException("file not in PDF format or corrupted");
        for (Matcher m = PAGINA.matcher(pdf); m.find(); )
            pagine++;
        Matcher m = MEDIABOX.matcher(pdf);
        if (m.find()) {
            // For example, [0 0 595.28 841.89] rounds to 595 x 842.
            larghezza = Math.round(Float.parseFloat(m.group(3)) - Float.parseFloat(m.group(1)));
            altezza = Math.round(Float.parseFloat(m.group(4)) - Float.parseFloat(m.group(2)));
        }
    }

    @Implementation
    protected int getNumPages() {
        return pagine;
    }

    @Implementation
    protected int getPageWidth(int pagina) {
        return larghezza;
    }

    @Implementation
    protected int getPageHeight(int pagina) {
        return altezza;
    }

    @Implementation
    protected void retainPage(int pagina) {
    }

    @Implementation
    protected void releasePage(int pagina) {
    }

    @Implementation
    protected void renderPage(int pagina, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean perStampa) {
    }

    @Implementation
    protected void ensurePdfDestroyed() {
    }
}
