// Stands in for the host's PDF engine under Robolectric, which has none: each page is drawn into a
// bitmap, and writeTo hands the bitmaps to PDFBox as one image page each.
package com.teltaro.camerahd.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** PdfDocument whose pages are bitmaps of the page size, one pixel per point. */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<Bitmap> pages = new ArrayList<>();
    private PdfDocument.Page current;
    private Bitmap currentBitmap;

    /** A non-zero handle, so the framework's close() and CloseGuard see an open document. */
    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    /** Starts a page whose canvas draws into a new bitmap of the page's size. */
    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        if (current != null) {
            throw new IllegalStateException("Current page not finished!");
        }
        currentBitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        current = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(currentBitmap)),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
        return current;
    }

    /** Keeps the current page's bitmap for writeTo. */
    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        if (page != current) {
            throw new IllegalStateException("invalid page");
        }
        pages.add(currentBitmap);
        current = null;
    }

    /** Writes one page per finished page, showing its bitmap; leaves out open, as the host does. */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (PDDocument pdf = new PDDocument()) {
            for (Bitmap bitmap : pages) {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                int[] argb = new int[w * h];
                bitmap.getPixels(argb, 0, w, 0, 0, w, h);
                BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                image.setRGB(0, 0, w, h, argb, 0, w);
                PDPage page = new PDPage(new PDRectangle(w, h));
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.drawImage(LosslessFactory.createFromImage(pdf, image), 0, 0, w, h);
                }
            }
            pdf.save(bytes);
        }
        bytes.writeTo(out);
    }

}
