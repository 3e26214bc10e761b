package com.teltaro.camerahd.photoview;

import android.view.View;

/**
 * Static helpers that forward animation posting to the SDK-specific implementation.
 */
public class Compat {

    /**
     * Blocks instantiation, even through reflection that bypasses the private constructor's access
     * check.
     */
    private Compat() {
        throw new AssertionError();
    }

    private static final int SIXTY_FPS_INTERVAL = 1000 / 60;

	
	public static void postOnAnimation(View view, Runnable runnable) {
        SDK16.postOnAnimation(view, runnable);

    }

}
