package com.teltaro.camerahd.photoview;

import android.view.View;

/**
 * Animation posting available from API 16 on.
 */
public class SDK16 {

    public static void postOnAnimation(View view, Runnable runnable) {
        view.postOnAnimation(runnable);
    }
}
