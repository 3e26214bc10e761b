/*
 * Callback contract for delivering loaded photo, video and document path lists, an all-loaded
 * signal, or the exception that stopped loading.
 */
package com.teltaro.camerahd.util;

import java.util.List;

public interface DataLoadInterface {
    void onPhotoListLoaded(List<String> picList);

    void onVideoListLoaded(List<String> videoList);

    void onDocListLoaded(List<String> docList);

    void onAllDataLoaded();

    void onDataLoadFailed(Exception e);
}
