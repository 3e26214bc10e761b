package com.teltaro.camerahd;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.teltaro.camerahd.util.ActivityManager;

/**
 * Base of the app's own screens. Each one is registered with ActivityManager while it exists, so a
 * language change can recreate the screens that are still open.
 */
public class IBaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        ActivityManager.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
