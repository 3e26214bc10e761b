/*
 * Drives the PDF form activity under Robolectric with native graphics, so bitmaps and drawing
 * behave as on a device. The tests check three things: typed dates get dashes inserted, an image
 * slot is filled from a pick result and cleared by a long click, and saving either writes a
 * one-page PDF or shows a failure toast. Each test builds a fresh activity. The save tests poll
 * with AppHarness.await until the activity finishes or a toast appears, rather than assuming the
 * save is complete when the handler returns.
 */
package com.teltaro.camerahd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.teltaro.camerahd.util.PathConfig;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

/** The PDF form: date format, image slots, saving the form as a one-page PDF. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfActivityTest {

    @Test
    public void formatsDateAndFillsAndClearsImageSlot() throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist and
        // listeners are attached before any text is set.
        PdfActivity activity = Robolectric.buildActivity(PdfActivity.class).setup().get();
        EditText date = activity.findViewById(R.id.edit_date);
        // Eight digits are reformatted as year-month-day: "20240102" becomes "2024-01-02".
        date.setText("20240102");
        assertEquals("2024-01-02", date.getText().toString());
        // Seven digits are not a full date and stay exactly as typed.
        date.setText("2024012");
        assertEquals("2024012", date.getText().toString());
        date.setText("2024-01-"); // two deletions from a formatted date
        // The trailing dash is kept rather than stripped or reformatted, so deleting backwards
        // through a formatted date is not fought by the formatter.
        assertEquals("2024-01-", date.getText().toString());

        ImageView slot = activity.findViewById(R.id.image_select1);
        View hint = activity.findViewById(R.id.text_select1);
        slot.performClick();
        // Clicking the slot must start an ACTION_PICK activity for result; the shadow records the
        // request instead of launching anything.
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A real 40x30 red PNG in the cache folder lets the activity decode an actual image from a
        // file Uri.
        File png = new File(activity.getCacheDir(), "red.png");
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Sends RESULT_OK back on the same request intent with the file Uri as data, as the system
        // would after the user picks an image.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertNotNull(slot.getDrawable());
        // The hint text under the slot is hidden once the slot shows an image.
        assertEquals(View.GONE, hint.getVisibility());

        // A long click empties the slot and brings the hint back.
        slot.performLongClick();
        assertNull(slot.getDrawable());
        assertEquals(View.VISIBLE, hint.getVisibility());
    }

    @Test
    public void savesFormAsOnePagePdf() throws Exception {
        PdfActivity activity = Robolectric.buildActivity(PdfActivity.class).setup().get();
        View form = activity.findViewById(R.id.pdf_root);
        ((EditText) activity.findViewById(R.id.edit_date)).setText("20240102");
        // Calls the save handler directly with no view, as a layout onClick would.
        activity.onPDFCreatePressed(null);
        // Finishing the activity is the signal that the save succeeded; the wait ends only then.
        AppHarness.await(activity::isFinishing);

        // Exactly one PDF must be in the documents folder under the app's root path.
        File[] pdfs = new File(PathConfig.getRootPath(activity) + PathConfig.DOCS_PATH).listFiles();
        assertEquals(1, pdfs.length);
        try (PDDocument pdf = Loader.loadPDF(pdfs[0])) {
            assertEquals(1, pdf.getNumberOfPages());
            // The page's media box matches the form view's size in pixels, with zero tolerance, so
            // one view pixel becomes one PDF unit.
            assertEquals(form.getWidth(), pdf.getPage(0).getMediaBox().getWidth(), 0);
            assertEquals(form.getHeight(), pdf.getPage(0).getMediaBox().getHeight(), 0);
            // PDFBox renders the page back into an image; any pixel other than opaque white
            // (0xffffffff) shows the form was actually drawn.
            BufferedImage page = new PDFRenderer(pdf).renderImage(0);
            int[] px = page.getRGB(0, 0, page.getWidth(), page.getHeight(), null, 0, page.getWidth());
            assertTrue("page is blank", java.util.Arrays.stream(px).anyMatch(p -> p != 0xffffffff));
        }
    }

    @Test
    public void failedSaveShowsToastAndStays() throws Exception {
        PdfActivity activity = Robolectric.buildActivity(PdfActivity.class).setup().get();
        // A plain file where the documents folder should be: the PDF cannot be written.
        new File(PathConfig.getRootPath(activity) + PathConfig.DOCS_PATH).createNewFile();
        activity.onPDFCreatePressed(null);
        // A failed save is reported only by a toast, so the test waits for one to appear.
        AppHarness.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.text_pdf_save_fail), ShadowToast.getTextOfLatestToast());
        // The activity stays open after a failure, so the user can retry.
        assertFalse(activity.isFinishing());
    }
}
