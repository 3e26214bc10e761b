/*
 * Opens the English intro guide named in pdf_paths.json and checks that the shown bitmap is twice
 * the size of the PDF's first page, reading that size with PDFBox. It then feeds synthetic touch
 * events straight to onTouchEvent: first a two-finger spread to zoom, then a one-finger drag to
 * pan. It reads the image matrix after each gesture. The pan check compares against the matrix
 * captured right after the pinch, so the two gestures must run in this order.
 */
package com.teltaro.camerahd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.widget.ImageView;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The intro PDF is shown at twice its page size, can be pinched between 1x and 3x and panned when zoomed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfViewerActivityTest {

    /**
     * Reads a whole asset through the application context. Both the JSON and the PDF bytes come
     * from here, so PDFBox measures the same file the activity displays.
     */
    private static byte[] asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    /** A two-finger event with the fingers at x1 and x2 on one line. */
    private static MotionEvent pinch(int action, float x1, float x2) {
        // Pointer ids 0 and 1 are both fingers at y = 200, so the span between them is simply the
        // distance between x1 and x2.
        PointerProperties[] props = {new PointerProperties(), new PointerProperties()};
        PointerCoords[] coords = {new PointerCoords(), new PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i].x = i == 0 ? x1 : x2;
            coords[i].y = 200;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. The event has two pointers, no meta or button
        // state, a precision of 1 on both axes, and zero device, edge flags, source and flags.
        return MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void showsIntroPageAndPinches() throws Exception {
        String json = new String(asset("pdf_paths.json"), StandardCharsets.UTF_8);
        // The guide's file name is found under languages, then en, then introduce.
        String intro = new JSONObject(json).getJSONObject("languages").getJSONObject("en").getString("introduce");
        PDRectangle page;
        try (PDDocument pdf = Loader.loadPDF(asset(intro))) {
            // The crop box is the page area the activity is expected to render. Its width is cast
            // to int before doubling, so a width of 595.5 would give 595 × 2 = 1190.
            page = pdf.getPage(0).getCropBox();
        }
        // The activity takes the asset name in the "pdfPath" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfViewerActivity.class).putExtra("pdfPath", intro);
        PdfViewerActivity activity = Robolectric.buildActivity(PdfViewerActivity.class, intent).setup().get();

        ImageView view = activity.findViewById(R.id.pdfImageView);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals((int) page.getWidth() * 2, bitmap.getWidth());
        assertEquals((int) page.getHeight() * 2, bitmap.getHeight());
        // A freshly created bitmap of the same size and config is all zero pixels; differing from
        // it proves something was drawn.
        assertFalse("nothing rendered", bitmap.sameAs(Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig())));

        // The first finger goes down at x = 60. The second comes down at x = 260 with pointer
        // index 1 packed into the action bits, so the starting span is 200.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 60, 200, 0);
        activity.onTouchEvent(down);
        activity.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 260));
        // Seven moves keep the fingers centred on x = 160 and widen the span from 200 to 800, four
        // times the start, which would exceed 3x unless the zoom is capped.
        for (int spread = 100; spread <= 400; spread += 50) {
            activity.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 160 - spread, 160 + spread));
        }
        float[] m = new float[9];
        view.getImageMatrix().getValues(m);
        assertTrue("scale " + m[Matrix.MSCALE_X], m[Matrix.MSCALE_X] > 1 && m[Matrix.MSCALE_X] <= 3);
        // The second finger lifts at the last positions, 160 − 400 and 160 + 400, and then the
        // first finger lifts.
        activity.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -240, 560));
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -240, 200, 0));

        // A one-finger drag of 40 x 20 in two moves pans the zoomed page by exactly that much.
        long t = SystemClock.uptimeMillis() + 1000;
        activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Two moves of 20 × 10 each add up to the 40 × 20 drag.
        activity.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 120, 110, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 140, 120, 0));
        float[] panned = new float[9];
        view.getImageMatrix().getValues(panned);
        // Translation is compared with the values read after the pinch, within 0.01, so only the
        // drag's movement is measured.
        assertEquals(40, panned[Matrix.MTRANS_X] - m[Matrix.MTRANS_X], 0.01);
        assertEquals(20, panned[Matrix.MTRANS_Y] - m[Matrix.MTRANS_Y], 0.01);

        // The action bar's back handler, called with no view, finishes the viewer.
        activity.onPDFActionbarBackPressed(null);
        assertTrue(activity.isFinishing());
    }
}
