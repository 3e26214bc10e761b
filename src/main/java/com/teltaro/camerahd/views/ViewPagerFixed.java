package com.teltaro.camerahd.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.teltaro.camerahd.util.LogUtil;

/**
 * ViewPager that survives pinching a zoomable page: ViewPager's touch handling throws
 * IllegalArgumentException ("pointerIndex out of range") when a pointer goes up mid-gesture, and
 * that one exception is ignored here.
 */
public class ViewPagerFixed extends ViewPager {

    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            LogUtil.e(e.toString());
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            LogUtil.e(e.toString());
        }
        return false;
    }
}
