package com.teltaro.camerahd.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view drawn through its image matrix, so the owner can zoom and pan it with
 * setImageMatrix.
 */
public class ZoomableImageView extends AppCompatImageView {

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }
}
