/*
 * Shows the first page of a PDF bundled in the app's assets as a zoomable, pannable bitmap.
 * onCreate reads the asset name from the "pdfPath" extra, copies the asset to temp.pdf in internal
 * storage because PdfRenderer needs a file descriptor, renders page 0 at twice its size and
 * centers it horizontally. Pinch gestures change scaleFactor through ScaleListener, and one-finger
 * drags pan only while zoomed in; both edit the shared matrix. onDestroy closes the page, renderer
 * and descriptor.
 */
package com.teltaro.camerahd;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.teltaro.camerahd.util.Utils;
import com.teltaro.camerahd.views.CustomActivityActionBar;
import com.teltaro.camerahd.views.ZoomableImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PdfViewerActivity extends IBaseActivity {
    private PdfRenderer pdfRenderer;
    private PdfRenderer.Page currentPage;
    private ZoomableImageView imageView;
    /**
     * Shared image transform: the centering in onCreate, the scale from ScaleListener and drag
     * translations all act on this one object.
     */
    private Matrix matrix = new Matrix();
    /**
     * Last touch position, used to compute each move's pan delta.
     */
    private float startX, startY;
    private ParcelFileDescriptor parcelFileDescriptor;
    private ScaleGestureDetector scaleGestureDetector;
    private final float defaultScaleFactor = 1.0f;
    private float scaleFactor = defaultScaleFactor; // 기본 배율

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            CustomActivityActionBar.setCustomActionBar(actionBar, R.layout.pdfactivity_actionbar);
        }
        imageView = findViewById(R.id.pdfImageView);
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());
        String pdfPath = getIntent().getStringExtra("pdfPath");
        File tempFile = new File(getFilesDir(), "temp.pdf");
        copyAsset(pdfPath, tempFile);
        try (InputStream assetInputStream = getAssets().open(pdfPath);
             FileOutputStream tempOutputStream = new FileOutputStream(tempFile)) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = assetInputStream.read(buffer)) > 0) {
                tempOutputStream.write(buffer,0, read);
            }
            parcelFileDescriptor = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY);
            pdfRenderer = new PdfRenderer(parcelFileDescriptor);
            currentPage = pdfRenderer.openPage(0);

            // Rendered at double the page size for sharper detail when zoomed; a 300 by 400 page
            // gives a 600 by 800 bitmap.
            Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth() * 2, currentPage.getHeight() *2, Bitmap.Config.ARGB_8888);
            currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);

            int screenWidth = Utils.getScreenWidth(this);

            // Centers the bitmap horizontally: on a 1080 px screen a 600 px bitmap gets translateX
            // (1080 - 600) / 2 = 240.
            float translateX = (screenWidth  - bitmap.getWidth() * defaultScaleFactor)/2;
            matrix.postTranslate(translateX, 0);
            matrix.postScale(1.0f, 1.0f);
            imageView.setImageBitmap(bitmap);
            imageView.setImageMatrix(matrix);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void copyAsset(String assetName, File outFile) {
        try (InputStream in = getAssets().open(assetName);
             FileOutputStream out = new FileOutputStream(outFile)) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void onPDFActionbarBackPressed(View view) {
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        // Panning needs exactly one pointer and a zoom above 1, so at default zoom drags do
        // nothing and two-finger gestures reach only the scale detector.
        if (event.getPointerCount() == 1) {
            if (scaleFactor > defaultScaleFactor) {
                float x = event.getX();
                float y = event.getY();
                float dx = x - startX;
                float dy = y - startY;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN -> {
                        startX = event.getX();
                        startY = event.getY();
                    }
                    case MotionEvent.ACTION_MOVE -> {
                        matrix.postTranslate(dx, dy);
                        imageView.setImageMatrix(matrix);
                        // Storing the new position keeps each move's delta relative to the
                        // previous event rather than to the drag start.
                        startX = x;
                        startY = y;
                    }
                }
            }
        }
        // Always consumes the event so the scale detector keeps receiving the rest of the gesture.
        return true;
    }

    @Override
    protected void onDestroy() {
        // Closed in reverse order of opening: the page before its renderer, then the descriptor
        // the renderer reads from.
        try {
            if (currentPage != null) {
                currentPage.close();
            }
            if (pdfRenderer != null) {
                pdfRenderer.close();
            }
            if (parcelFileDescriptor != null) {
                parcelFileDescriptor.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleFactor *= detector.getScaleFactor();
            // Clamped to 1.0 through 3.0; at 2.5 a pinch factor of 1.5 gives 3.75, stored as 3.0.
            // setScale then replaces the matrix contents, including earlier translations.
            scaleFactor = Math.max(1.0f, Math.min(scaleFactor, 3.0f));
            matrix.setScale(scaleFactor, scaleFactor);
            imageView.setImageMatrix(matrix);
            return true;
        }
    }
}
