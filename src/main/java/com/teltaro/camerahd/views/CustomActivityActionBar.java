/*
 * Replaces an ActionBar's standard contents with a caller-supplied layout, hiding the home icon,
 * title and logo and removing the shadow. It returns the same ActionBar so calls can be chained.
 */
package com.teltaro.camerahd.views;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

public class CustomActivityActionBar {
    private CustomActivityActionBar() {
        throw new AssertionError();
    }

    public static ActionBar setCustomActionBar(@NonNull ActionBar myActionBar, @LayoutRes int customActView) {
        //设置自定义Actionbar
        myActionBar.setDisplayShowCustomEnabled(true);
        //去除默认图标
        myActionBar.setDisplayShowHomeEnabled(false);
        myActionBar.setDisplayShowTitleEnabled(false);
        myActionBar.setDisplayUseLogoEnabled(false);
        //去除阴影
        myActionBar.setElevation(0);
        // Passing a layout id makes the bar inflate that layout as its custom view.
        myActionBar.setCustomView(customActView);
        return myActionBar;
    }
}
