/*
 * Stand-in for the UVC camera library's media muxer wrapper: only its naming of capture files,
 * by capture time, in the app's photo, video or document folder.
 */
package com.serenegiant.encoder;

import android.content.Context;

import com.teltaro.camerahd.util.PathConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Capture file names.
 */
public final class MediaMuxerWrapper {

    private static final String DATE_FORMAT = "yyyy-MM-dd-HH-mm-ss";

    private MediaMuxerWrapper() {
    }

    /**
     * A file that does not exist yet, named after the current date and time, with extension ext
     * (".jpg", ".mp4" or ".pdf"), in the folder for that kind under
     * PathConfig.getRootPath; the folder is made when missing. The file itself is not created, and
     * a folder that cannot be made shows as the caller's IOException when it writes the file.
     *
     * <p>Names are "yyyy-MM-dd-HH-mm-ss" + ext; when that is taken, "_001", "_002", ... is added
     * before ext. As '.' sorts before '_' and the numbers have a fixed width, names still sort in
     * time order.
     */
    public static synchronized File getCaptureFile(Context context, String ext) {
        File dir = new File(PathConfig.getRootPath(context) + folderFor(ext));
        dir.mkdirs();
        String stamp = new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
        File file = new File(dir, stamp + ext);
        for (int n = 1; file.exists(); n++) {
            file = new File(dir, String.format(Locale.US, "%s_%03d%s", stamp, n, ext));
        }
        return file;
    }

    private static String folderFor(String ext) {
        switch (ext.toLowerCase(Locale.US)) {
            case ".jpg":
                return PathConfig.PHOTOS_PATH;
            case ".mp4":
                return PathConfig.VIDEOS_PATH;
            case ".pdf":
                return PathConfig.DOCS_PATH;
            default:
                throw new IllegalArgumentException("no folder for " + ext);
        }
    }
}
