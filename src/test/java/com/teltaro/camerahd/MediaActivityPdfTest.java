/*
 * Checks photo-to-PDF conversion on the media screen. It writes two blank JPEGs of different sizes
 * into the app's photos folder and opens the screen. It selects every photo through edit mode's
 * quick select and runs the conversion. It then checks the success toast and that exactly one file
 * lands in the documents folder. That PDF must have two pages whose media boxes match the photos'
 * pixel sizes, and the documents tab must list it as its only row.
 */
package com.teltaro.camerahd;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ListView;

import com.teltaro.camerahd.util.PathConfig;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

/** Selected photos become one PDF, a page per photo at its pixel size. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaActivityPdfTest {

    /**
     * Parent folders are created first because FileOutputStream fails when the folder is missing.
     * The bitmap stays blank, since only its width and height matter to the page sizes checked
     * later.
     */
    private static void writeJpeg(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void photosToPdf() throws Exception {
        String root = PathConfig.getRootPath(RuntimeEnvironment.getApplication());
        // The two photos get distinct shapes, 64x48 landscape and 30x50 portrait. A page built
        // from the wrong photo or with width and height swapped then fails the size check.
        writeJpeg(new File(root + PathConfig.PHOTOS_PATH, "2024-01-02-10-00-00.jpg"), 64, 48);
        writeJpeg(new File(root + PathConfig.PHOTOS_PATH, "2024-01-02-10-00-01.jpg"), 30, 50);
        MediaActivity activity = Robolectric.buildActivity(MediaActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.media_list_listview);
        // The adapter is set only once the background scan ends, so selecting before then would
        // find no rows.
        AppHarness.await(() -> list.getAdapter() != null);

        ViewGroup bar = (ViewGroup) activity.getSupportActionBar().getCustomView();
        // The last child of the custom action bar is handed in as the edit button, and edit mode
        // is what shows the quick-select and PDF buttons.
        activity.onActionbarEditPressed(bar.getChildAt(bar.getChildCount() - 1));
        activity.findViewById(R.id.select_quick).performClick();
        activity.findViewById(R.id.photos_to_pdf).performClick();
        assertEquals(activity.getString(R.string.text_topdf_success), ShadowToast.getTextOfLatestToast());

        // Exactly one file is expected, because the whole selection becomes a single document
        // rather than one per photo.
        File[] pdfs = new File(root + PathConfig.DOCS_PATH).listFiles();
        assertEquals(1, pdfs.length);
        try (PDDocument pdf = Loader.loadPDF(pdfs[0])) {
            assertEquals(2, pdf.getNumberOfPages());
            // Sizes go into a set because page order is not asserted, and the int casts turn a
            // width of 64.0 into "64".
            Set<String> sizes = new HashSet<>();
            for (int i = 0; i < 2; i++) {
                PDRectangle box = pdf.getPage(i).getMediaBox();
                sizes.add((int) box.getWidth() + "x" + (int) box.getHeight());
            }
            assertEquals(Set.of("64x48", "30x50"), sizes);
        }

        // Switching to the documents tab rescans its folder, so the new PDF shows up as the one
        // row.
        activity.findViewById(R.id.cv_doc_mode).performClick();
        AppHarness.idle();
        assertEquals(1, list.getAdapter().getCount());
    }
}
