/*
 * Unit checks for the helpers under the start screen. FormatParser is fed size replies shaped like
 * a UVC camera's JSON. PdfPathManager reads a pdf_paths.json packed into a temporary zip and
 * served by its own AssetManager. SharedPreferencesUtils is checked for its defaults. reply wraps
 * a size list in a one-format reply, and labels flattens parsed sizes to "WxH" text, so size lists
 * compare as one string.
 */
package com.teltaro.camerahd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.teltaro.camerahd.util.FormatParser;
import com.teltaro.camerahd.util.PdfPathManager;
import com.teltaro.camerahd.util.SharedPreferencesUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules under the start screen: camera sizes, guide paths per locale, stored settings. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {
    /**
     * The temporary folder holds the zip and is created and removed around each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A camera's reply as UVCCamera.getCameraSupportSize gives it. */
    private static String reply(String... sizes) {
        // The sizes go, quoted, into the one format's size array; reply("640x480") gives a size
        // array of ["640x480"].
        return "{\"formats\":[{\"index\":1,\"type\":6,\"default\":1,\"size\":[\"" + String.join("\",\"", sizes) + "\"]}]}";
    }

    private static String labels(List<FormatParser.PreviewSize> sizes) {
        StringBuilder out = new StringBuilder();
        for (FormatParser.PreviewSize size : sizes) {
            out.append(size.width).append('x').append(size.height).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void formatParserDropsDuplicatesSortsAndKeepsSizesOnBadReply() {
        FormatParser parser = new FormatParser();
        // Six entries with two duplicates become four, sorted ascending by width and then height.
        parser.parseJsonFormat(reply("1280x720", "640x480", "1280x720", "640x480", "320x240", "640x360"));
        assertEquals("320x240 640x360 640x480 1280x720", labels(parser.getPreviewSizes()));
        // A new reply replaces the earlier list instead of adding to it.
        parser.parseJsonFormat(reply("1024x768"));
        assertEquals("1024x768", labels(parser.getPreviewSizes()));
        // A reply with no formats, and a null reply, both leave the last good list in place.
        parser.parseJsonFormat("{\"size\":[\"640x480\"]}");
        parser.parseJsonFormat(null);
        assertEquals("1024x768", labels(parser.getPreviewSizes()));
    }

    @Test
    public void customPreviewSizesAddLargerSizesAfterTheLargest() {
        // Each case pairs the largest reported size with the larger sizes the custom list adds
        // after it. For example, 800x600 adds 1280x720 and 1280x960, and 2592x1944 adds none.
        String[][] cases = {{"800x600", "1280x720 1280x960"}, {"1280x720", "1920x1080"},
                {"1920x1080", "2560x1920"}, {"2592x1944", ""}};
        for (String[] c : cases) {
            FormatParser parser = new FormatParser();
            parser.parseJsonFormat(reply(c[0], "320x240"));
            assertEquals(("320x240 " + c[0] + " " + c[1]).trim(), labels(parser.getCustomPreviewSizes()));
            // The plain preview list is unchanged by the custom additions.
            assertEquals("320x240 " + c[0], labels(parser.getPreviewSizes()));
        }
    }

    @Test
    public void pdfPathManagerMapsChineseRegionsAndMissesOtherLanguages() throws Exception {
        File apk = tmp.newFile("guides.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The entry sits under assets/ in the zip, so the asset manager serves it as
            // pdf_paths.json.
            zip.putNextEntry(new ZipEntry("assets/pdf_paths.json"));
            zip.write(("{\"languages\":{\"en\":{\"introduce\":\"en.pdf\"},\"zh\":{\"introduce\":\"zh.pdf\"},"
                    + "\"zh_TW\":{\"introduce\":\"tw.pdf\"}}}").getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        // The wrapper returns the test's asset manager, so the path manager reads this JSON
        // instead of the app's own.
        PdfPathManager paths = new PdfPathManager(new ContextWrapper(AppHarness.app()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        });
        // Hong Kong and Taiwan map to the zh_TW entry. China as a country, even with English as
        // the language, and plain Chinese map to zh. The UK maps to en. French and an unknown key
        // give null.
        assertEquals("tw.pdf", paths.getPdfPath("introduce", new Locale("zh", "HK")));
        assertEquals("tw.pdf", paths.getPdfPath("introduce", Locale.TAIWAN));
        assertEquals("zh.pdf", paths.getPdfPath("introduce", Locale.CHINA));
        assertEquals("zh.pdf", paths.getPdfPath("introduce", new Locale("en", "CN")));
        assertEquals("zh.pdf", paths.getPdfPath("introduce", Locale.CHINESE));
        assertEquals("en.pdf", paths.getPdfPath("introduce", Locale.UK));
        assertNull(paths.getPdfPath("introduce", Locale.FRENCH));
        assertNull(paths.getPdfPath("manual", Locale.UK));
    }

    @Test
    public void preferencesDefaultsAndLocaleReadBack() {
        Context app = AppHarness.app();
        // Defaults on a fresh store: resolution index 0, sound and recorder on, privacy not
        // agreed, English locale.
        assertEquals(0, SharedPreferencesUtils.getSupportResolution(app));
        assertTrue(SharedPreferencesUtils.getSoundSwitch(app));
        assertTrue(SharedPreferencesUtils.getRecorderSwitch(app));
        assertFalse(SharedPreferencesUtils.getPrivacySwitch(app));
        assertEquals(Locale.ENGLISH, SharedPreferencesUtils.getLocale(app));
        SharedPreferencesUtils.setLocale(app, Locale.TAIWAN);
        // A stored locale keeps its country when read back.
        assertEquals(Locale.TAIWAN, SharedPreferencesUtils.getLocale(app));
    }
}
