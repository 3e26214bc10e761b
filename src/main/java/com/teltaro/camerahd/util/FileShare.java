package com.teltaro.camerahd.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.teltaro.camerahd.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FileShare {
    /**
     * Held weakly so this helper does not keep an activity alive; once the context is collected,
     * shareFiles does nothing.
     */
    private final WeakReference<Context> contextRef;

    public FileShare(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    public void shareFiles(ArrayList<String> filePaths) {
        Context context = contextRef.get();
        if (context == null || filePaths == null || filePaths.isEmpty()) {
            return;
        }

        if (filePaths.size() == 1) {
            shareSingleFile(context, filePaths.get(0));
        } else {
            shareMultipleFiles(context, filePaths);
        }
    }

    private void shareSingleFile(Context context, String filePath) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(getMimeType(filePath));
        // The authority string must match a FileProvider declared for the app, and getUriForFile
        // throws IllegalArgumentException for a file outside that provider's configured paths.
        Uri fileUri = FileProvider.getUriForFile(context, "com.teltaro.camerahd.fileprovider", new File(filePath));
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.text_share_files)));
    }

    private void shareMultipleFiles(Context context, ArrayList<String> filePaths) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // With mixed files such as a.jpg and b.mp4 the intent advertises image/jpeg, so receivers
        // filter on the first file's type alone.
        shareIntent.setType(getMimeType(filePaths.get(0))); // Set type based on first file
        ArrayList<Uri> uriList = new ArrayList<>();
        for (String filePath : filePaths) {
            Uri fileUri = FileProvider.getUriForFile(context, "com.teltaro.camerahd.fileprovider", new File(filePath));
            uriList.add(fileUri);
        }
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.text_share_files)));
    }

    private String getMimeType(String url) {
        String mimeType = null;
        // For a path without a usable extension this yields an empty string, the lookup then
        // returns null and the fallback applies. Example: "/x/IMG_1.JPG" gives "JPG", lowered to
        // "jpg", mapped to image/jpeg.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String lowerCaseExtension = extension.toLowerCase();
            mimeType = mimeTypeMap.getMimeTypeFromExtension(lowerCaseExtension);
        }
        return mimeType != null ? mimeType : "*/*"; // Fallback to generic type if mimeType is null
    }
}
