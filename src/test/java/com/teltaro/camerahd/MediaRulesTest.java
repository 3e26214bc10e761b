/*
 * Tests the building blocks the media screens rely on, each directly. PathConfig's list methods
 * filter folders by file extension. ListViewAdapter tracks selection by row position. FileShare
 * builds share intents, and NativeImageLoader caches thumbnails. Files are created under the app's
 * root path through touch, and setUp clears file-provider roots before every test.
 */
package com.teltaro.camerahd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.widget.ListView;


import com.teltaro.camerahd.photoview.ListViewAdapter;
import com.teltaro.camerahd.util.FileShare;
import com.teltaro.camerahd.util.PathConfig;
import com.teltaro.camerahd.views.NativeImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The rules the media screens rest on: folder lists, row selection, sharing, thumbnail cache. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {
    /**
     * Every file the tests create lives under this root, which is taken from the app's path
     * configuration.
     */
    private final File root = new File(PathConfig.getRootPath(AppHarness.app()));

    @Before
    public void setUp() throws Exception {
        AppHarness.clearFileProviderRoots();
    }

    private File touch(String path) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        // createNewFile must return true, so a file already at that path fails the test at once
        // instead of skewing a list.
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void pathConfigListsByExtensionInAnyCase() throws Exception {
        // Extensions match in any case, so .JPG and .PNG count while .txt does not. The image list
        // also leaves out the file in a subfolder.
        File jpg = touch("p/a.JPG"), png = touch("p/b.png");
        touch("p/d.txt");
        touch("p/sub/e.jpg");
        // Videos, unlike images, are found in nested folders, but not in the hidden .hidden
        // folder. The .mkv file is left out.
        File mp4 = touch("v/a.MP4"), nested = touch("v/2024/b.3gp");
        touch("v/.hidden/c.mp4");
        touch("v/d.mkv");
        File pdf = touch("d/a.PDF");
        touch("d/b.txt");
        assertEquals(Set.of(jpg.getPath(), png.getPath()),
                new HashSet<>(PathConfig.getImagesList(new File(root, "p"))));
        assertEquals(Set.of(mp4.getPath(), nested.getPath()),
                new HashSet<>(PathConfig.getVideosList(new File(root, "v"))));
        assertEquals(List.of(pdf.getPath()), PathConfig.getDocsList(new File(root, "d")));
        // A folder that does not exist yields empty lists from all three methods.
        File missing = new File(root, "missing");
        assertTrue(PathConfig.getImagesList(missing).isEmpty());
        assertTrue(PathConfig.getVideosList(missing).isEmpty());
        assertTrue(PathConfig.getDocsList(missing).isEmpty());
    }

    @Test
    public void listViewAdapterSelectsByRowPosition() {
        // The list is mutable and handed to the adapter, so removing a row later changes what the
        // adapter sees.
        List<String> rows = new ArrayList<>(Arrays.asList("/a.jpg", "/b.jpg", "/c.jpg", "/d.jpg"));
        ListViewAdapter adapter = new ListViewAdapter(rows, new ListView(AppHarness.app()));
        adapter.setMultiSelectMode(true);
        adapter.toggleSelection(1);
        adapter.toggleSelection(3);
        // Toggling row 3 twice deselects it, leaving only position 1 mapped to its path.
        adapter.toggleSelection(3);
        assertEquals(Map.of(1, "/b.jpg"), adapter.getSelectPathsAndIndex());
        adapter.selectAll();
        assertEquals(4, adapter.getSelectedItemCount());
        adapter.clearSelects();
        assertEquals(0, adapter.getSelectedItemCount());
        // After row 0 is removed the rows are b, c and d, so position 2 now resolves to "/d.jpg".
        // Selection is stored by position and read against the current list.
        rows.remove(0); // a delete from the listed folder
        adapter.toggleSelection(2);
        assertEquals(List.of("/d.jpg"), adapter.getSelectPaths());
    }

    @Test
    public void fileShareSendsOneOrSeveralFilesAndNothingForNone() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File photo = touch(PathConfig.PHOTOS_PATH + "/a.jpg"), video = touch(PathConfig.VIDEOS_PATH + "/b.mp4");
        FileShare share = new FileShare(activity);
        // One path gives ACTION_SEND with a MIME type taken from the .jpg extension and a content
        // URI under the photos folder.
        share.shareFiles(new ArrayList<>(List.of(photo.getPath())));
        Intent one = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals("image/jpeg", one.getType());
        assertEquals("content://com.teltaro.camerahd.fileprovider/media/i-CameraHDPhotos/a.jpg",
                one.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        share.shareFiles(new ArrayList<>(List.of(photo.getPath(), video.getPath())));
        Intent several = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        ArrayList<Uri> uris = several.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Several paths give ACTION_SEND_MULTIPLE with the URIs in the order given, so the video
        // comes second.
        assertEquals("b.mp4", uris.get(1).getLastPathSegment());
        // An empty list starts no activity at all.
        share.shareFiles(new ArrayList<>());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void nativeImageLoaderReturnsTheCachedThumbnailOnASecondRequest() throws Exception {
        String photo = touch("p/a.jpg").getPath();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Bitmap[] loaded = new Bitmap[1];
        NativeImageLoader.NativeImageCallBack callBack = (bitmap, path) -> loaded[0] = bitmap;
        NativeImageLoader loader = NativeImageLoader.getInstance();
        // The first request finds nothing cached, so it returns null and delivers the decoded
        // bitmap later through the callback.
        assertNull(loader.loadNativeImage(NativeImageLoader.LOAD_TYPE.IMAGE, photo, new Point(0, 0), callBack));
        AppHarness.await(() -> loaded[0] != null);
        assertEquals(30, loaded[0].getWidth());
        // The second request for the same path returns the very bitmap delivered before, straight
        // from the cache without a callback.
        assertSame(loaded[0], loader.loadNativeImage(NativeImageLoader.LOAD_TYPE.IMAGE, photo, new Point(0, 0), callBack));
    }
}
