package com.teltaro.camerahd.util;

import android.content.Context;

import java.io.File;
import java.util.Locale;

public class Utils {

    private Utils() {
        throw new AssertionError();
    }

    /**
     * True when the folder is missing or holds nothing.
     */
    public static boolean isDirectoryEmpty(File directory) {
        File[] files = directory.listFiles();
        return files == null || files.length == 0;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * True when the name ends with one of the endings, such as ".jpg".
     */
    public static boolean checkFileType(String fileName, String[] endings) {
        for (String ending : endings) {
            if (fileName.endsWith(ending)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A readable size: "512 B", "1.5 KB", "2.3 MB", "1.0 GB".
     */
    public static String convertFileSize(long size) {
        final long kb = 1024;
        final long mb = kb * 1024;
        final long gb = mb * 1024;
        if (size >= gb) {
            return String.format(Locale.US, "%.1f GB", (float) size / gb);
        } else if (size >= mb) {
            return String.format(Locale.US, "%.1f MB", (float) size / mb);
        } else if (size >= kb) {
            return String.format(Locale.US, "%.1f KB", (float) size / kb);
        }
        return size + " B";
    }
}
