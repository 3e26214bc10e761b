/*
 * Holds storage path constants and a selected storage choice, and scans folders for media files by
 * extension. Image and document lists cover one folder and are built fresh per call, while video
 * scanning recurses into non-hidden subfolders and fills one static list that getVideosList
 * returns.
 */
package com.teltaro.camerahd.util;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PathConfig {
    public static final String DOCS_PATH = "/i-CameraHDDocuments";
    public static final String PHOTOS_PATH = "/i-CameraHDPhotos";
    public static final String VIDEOS_PATH = "/i-CameraHDVideos";


    private static final String PARENTFOLDER = "DCIM/";
    private final static String DOCS = "Documents";
    private static final String PHOTOS = "Photos";
    private static final String VIDEOS = "Videos";
    public static SdcardSelector sdcardItem = SdcardSelector.BUILT_IN;
    private static final List<String> videoList = new ArrayList<>();

    private PathConfig() {
        throw new AssertionError();
    }

    public static String getRootPath(Context context) {
        // Returns the app's private internal files directory as a string.
        return String.valueOf(context.getFilesDir());
    }

    public static List<String> getImagesList(File parentFolder) {
        List<String> fileList = new ArrayList<>();
        // Matching ignores case, so IMG.JPG counts; listFiles returns null for a missing folder, a
        // non-folder or an I/O error, which gives an empty list. Order follows listFiles and is
        // unspecified.
        File[] files = parentFolder.listFiles(file -> file.isFile() &&
                (file.getAbsolutePath().toLowerCase().endsWith(".bmp") ||
                        file.getAbsolutePath().toLowerCase().endsWith(".jpg") ||
                        file.getAbsolutePath().toLowerCase().endsWith(".png")));
        if (files != null) {
            for (File file : files) {
                if (!fileList.contains(file.getAbsolutePath())) {
                    fileList.add(file.getAbsolutePath());
                }
            }
        }

        return fileList;
    }

    public static List<String> getVideosList(File parentFolder) {
        // The returned list is the shared static instance: the next call clears and refills it, so
        // callers wanting a stable result must copy it.
        videoList.clear();
        collectVideos(parentFolder);
        return videoList;
    }

    public static List<String> getDocsList(File parentFolder) {
        List<String> fileList = new ArrayList<>();
        File[] files = parentFolder.listFiles(file -> file.isFile() && file.getAbsolutePath().toLowerCase().endsWith(".pdf"));

        if (files != null) {
            for (File file : files) {
                if (!fileList.contains(file.getAbsolutePath())) {
                    fileList.add(file.getAbsolutePath());
                }
            }
        }

        return fileList;
    }


    private static void collectVideos(File dir) {
        // fileList is local to each folder visited, so de-duplication covers only one directory's
        // files; matches go to the shared videoList.
        List<String> fileList = new ArrayList<>();

        File[] videoFiles = dir.listFiles();
        if (videoFiles != null && videoFiles.length > 0) {
            for (int i = 0; i < videoFiles.length; i++) {
                if (videoFiles[i].isFile()) {
                    if (videoFiles[i].getAbsolutePath().toLowerCase().endsWith(".avi") ||
                            videoFiles[i].getAbsolutePath().toLowerCase().endsWith(".3gp") ||
                            videoFiles[i].getAbsolutePath().toLowerCase().endsWith(".mp4")) {
                        String filename = videoFiles[i].getAbsolutePath();
                        File file = new File(filename);
                        if (file.exists() && !fileList.contains(file.getAbsolutePath())) {
                            fileList.add(file.getAbsolutePath());
                            videoList.add(file.toString());
                        }
                    }
                    continue;
                }
                if (videoFiles[i].isDirectory()) {
                    // skip hidden directories
                    if (videoFiles[i].getPath().indexOf("/.") == -1) {
                        collectVideos(videoFiles[i]);
                    }
                }
            }
        }
    }

    public enum SdcardSelector {
        BUILT_IN,
        EXTERNAL
    }
}
