// Stand-in for Android's PDF renderer (pdfium, which Robolectric lacks): takes the page count
// and page sizes from the PDF's page objects; rendering paints the target area white, as blank
// paper, and draws no content.
package ru.quatanex.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(className = "android.graphics.pdf.PdfProcessor", minSdk = 35, isInAndroidSdk = false)
public class ShadowPdfProcessor {
    /**
     * Counts only uncompressed page dictionaries naming /MediaBox after /Type /Page with no '>'
     * between; pdfium also reads pages in object streams and inherited media boxes.
     */
    private static final Pattern PAGE = Pattern.compile(
            "/Type\\s*/Page\\b[^>]*?/MediaBox\\s*\\[\\s*([\\d.]+)\\s+([\\d.]+)\\s+([\\d.]+)\\s+([\\d.]+)");
    /** Width and height in points of each page. */
    private final List<int[]> pages = new ArrayList<>();

    @Implementation
    protected void create(ParcelFileDescriptor input, @ClassName("android.graphics.pdf.LoadParams") Object params) throws IOException {
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        Matcher m = PAGE.matcher(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
        while (m.find()) {
            pages.add(new int[]{
                    Math.round(Float.parseFloat(m.group(3)) - Float.parseFloat(m.group(1))),
                    Math.round(Float.parseFloat(m.group(4)) - Float.parseFloat(m.group(2)))});
        }
        if (pages.isEmpty()) throw new IOException("not a PDF with pages");
    }

    @Implementation
    protected int getNumPages() {
        return pages.size();
    }

    @Implementation
    protected int getPageWidth(int page) {
        return pages.get(page)[0];
    }

    @Implementation
    protected int getPageHeight(int page) {
        return pages.get(page)[1];
    }

    /**
     * The transform and the other flags go unused; pdfium maps the page through the transform.
     */
    @Implementation
    protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform,
            @ClassName("android.graphics.pdf.RenderParams") Object params, boolean hideTextAnnotations) {
        Paint paper = new Paint();
        paper.setColor(Color.WHITE);
        new Canvas(bitmap).drawRect(clip != null ? clip : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paper);
    }

    @Implementation
    protected void retainPage(int page) {
    }

    @Implementation
    protected void releasePage(int page) {
    }

    @Implementation
    protected void ensurePdfDestroyed() {
    }
}
