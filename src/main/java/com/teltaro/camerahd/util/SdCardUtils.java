package com.teltaro.camerahd.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SdCardUtils {

    private SdCardUtils() {
        throw new AssertionError();
    }

    /**
     * Lists the three folders on MyThreadPool, each list newest first (descending path order, as
     * the names are capture times), then reports them in the order photos, videos, documents,
     * done. A failure is reported through onDataLoadFailed instead.
     */
    public static void loadData(File photoDir, File videoDir, File docDir, DataLoadInterface callback) {
        MyThreadPool.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                List<String> photos = PathConfig.getImagesList(photoDir);
                List<String> videos;
                // getVideosList fills one shared list, so it is read under a lock and copied.
                synchronized (PathConfig.class) {
                    videos = new ArrayList<>(PathConfig.getVideosList(videoDir));
                }
                List<String> docs = PathConfig.getDocsList(docDir);
                Collections.sort(photos, Collections.reverseOrder());
                Collections.sort(videos, Collections.reverseOrder());
                Collections.sort(docs, Collections.reverseOrder());
                callback.onPhotoListLoaded(photos);
                callback.onVideoListLoaded(videos);
                callback.onDocListLoaded(docs);
                callback.onAllDataLoaded();
            } catch (Exception e) {
                LogUtil.e(e.toString());
                callback.onDataLoadFailed(e);
            }
        });
    }
}
