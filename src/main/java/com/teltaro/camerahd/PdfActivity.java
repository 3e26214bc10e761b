/*
 * Builds a one-page PDF from five text fields and up to eight picked images laid out in a
 * ConstraintLayout, then writes it to a file. onCreate binds the views, and a one-shot layout
 * listener records the root's measured size, which later becomes the page size. Tapping an image
 * slot opens the gallery picker with that slot's request code, and onActivityResult routes the
 * returned URI back to the slot and hides its prompt; a long press clears the slot. The create
 * button draws the root layout onto a PdfDocument page on a pool thread, saves it, then dismisses
 * the dialog and either finishes or shows a failure toast.
 */
package com.teltaro.camerahd;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.teltaro.camerahd.util.MyThreadPool;
import com.teltaro.camerahd.views.CustomActivityActionBar;
import com.serenegiant.encoder.MediaMuxerWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PdfActivity extends IBaseActivity {
    /**
     * Request codes 1 to 8 each tie one picker launch to one image slot; onActivityResult switches
     * on them, so each value must stay unique.
     */
    private static final int REQUEST_IMAGE_SELECT1 = 1;
    private static final int REQUEST_IMAGE_SELECT2 = 2;
    private static final int REQUEST_IMAGE_SELECT3 = 3;
    private static final int REQUEST_IMAGE_SELECT4 = 4;
    private static final int REQUEST_IMAGE_SELECT5 = 5;
    private static final int REQUEST_IMAGE_SELECT6 = 6;
    private static final int REQUEST_IMAGE_SELECT7 = 7;
    private static final int REQUEST_IMAGE_SELECT8 = 8;
    private ConstraintLayout rootLayout;
    private EditText startLine;
    private EditText editModel;
    private EditText editDate;

    /**
     * Measured pixel size of rootLayout, filled in by getPdfRootSize's layout listener and passed
     * as the PDF page width and height; both stay 0 until the first layout pass completes.
     */
    private int rootWidth;


    private int rootHeight;
    private EditText editDes;

    private EditText editAuthor;

    /**
     * Eight image slots, each paired with a selectX prompt TextView that is hidden while the slot
     * holds an image and shown again when a long press clears it.
     */
    private ImageView imageView1;

    private ImageView imageView2;

    private ImageView imageView3;

    private ImageView imageView4;

    private ImageView imageView5;

    private ImageView imageView6;

    private ImageView imageView7;

    private ImageView imageView8;


    private TextView selectOne;

    private TextView selectTwo;

    private TextView selectThree;

    private TextView selectFour;

    private TextView selectFive;

    private TextView selectSix;

    private TextView selectSeven;

    private TextView selectEight;
    /**
     * Non-cancelable dialog shown while the page is rendered and saved off the UI thread; its
     * message is set once in initView and reused for every save.
     */
    private ProgressDialog progressDialog;
    /**
     * Opens the gallery picker for images; the request code comes back unchanged in
     * onActivityResult and selects which slot receives the chosen URI.
     */
    private void selectImage(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled pick or a missing result intent leaves the slot and its prompt as they were.
        if (resultCode == RESULT_OK && data != null) {
            Uri selectedImageUri = data.getData();
            // Only codes 1 to 8 match a case; any other request code falls through with no effect.
            switch (requestCode) {
                case REQUEST_IMAGE_SELECT1 -> {
                    imageView1.setImageURI(selectedImageUri);
                    selectOne.setVisibility(View.GONE);
                }
                case REQUEST_IMAGE_SELECT2 -> {
                    imageView2.setImageURI(selectedImageUri);
                    selectTwo.setVisibility(View.GONE);
                }
                case REQUEST_IMAGE_SELECT3 -> {
                    imageView3.setImageURI(selectedImageUri);
                    selectThree.setVisibility(View.GONE);
                }
                case REQUEST_IMAGE_SELECT4 -> {
                    imageView4.setImageURI(selectedImageUri);
                    selectFour.setVisibility(View.GONE);
                }
                case REQUEST_IMAGE_SELECT5 -> {
                    imageView5.setImageURI(selectedImageUri);
                    selectFive.setVisibility(View.GONE);
                }
                case REQUEST_IMAGE_SELECT6 -> {
                    imageView6.setImageURI(selectedImageUri);
                    selectSix.setVisibility(View.GONE);
                }
                case REQUEST_IMAGE_SELECT7 -> {
                    imageView7.setImageURI(selectedImageUri);
                    selectSeven.setVisibility(View.GONE);
                }
                case REQUEST_IMAGE_SELECT8 -> {
                    imageView8.setImageURI(selectedImageUri);
                    selectEight.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            CustomActivityActionBar.setCustomActionBar(actionBar, R.layout.createpdfactivity_actionbar);
        }
        // initView must run after setContentView so findViewById can find the views, and
        // getPdfRootSize needs the rootLayout that initView assigns.
        setContentView(R.layout.activity_pdf);
        initView();
        getPdfRootSize();
    }

    /**
     * Waits for a global layout because getWidth and getHeight return 0 before the view is
     * measured; the listener removes itself so later layout changes do not overwrite the recorded
     * size.
     */
    private void getPdfRootSize(){
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootWidth = rootLayout.getWidth();
                rootHeight = rootLayout.getHeight();
                rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private void initView() {
        rootLayout = findViewById(R.id.pdf_root);
        startLine = findViewById(R.id.start_line);
        editModel = findViewById(R.id.edit_model);
        editDate = findViewById(R.id.edit_date);
        editDes = findViewById(R.id.edit_des);
        editAuthor = findViewById(R.id.edit_author);
        imageView1 = findViewById(R.id.image_select1);
        imageView2 = findViewById(R.id.image_select2);
        imageView3 = findViewById(R.id.image_select3);
        imageView4 = findViewById(R.id.image_select4);
        imageView5 = findViewById(R.id.image_select5);
        imageView6 = findViewById(R.id.image_select6);
        imageView7 = findViewById(R.id.image_select7);
        imageView8 = findViewById(R.id.image_select8);
        selectOne = findViewById(R.id.text_select1);
        selectTwo = findViewById(R.id.text_select2);
        selectThree = findViewById(R.id.text_select3);
        selectFour = findViewById(R.id.text_select4);
        selectFive = findViewById(R.id.text_select5);
        selectSix = findViewById(R.id.text_select6);
        selectSeven = findViewById(R.id.text_select7);
        selectEight = findViewById(R.id.text_select8);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.text_pdf_saving));
        progressDialog.setCancelable(false);
        // All text fields and image slots share mClickListener, which only acts on the image slot
        // IDs.
        startLine.setOnClickListener(mClickListener);
        editModel.setOnClickListener(mClickListener);
        editDate.setOnClickListener(mClickListener);
        editDes.setOnClickListener(mClickListener);
        editAuthor.setOnClickListener(mClickListener);
        imageView1.setOnClickListener(mClickListener);
        imageView2.setOnClickListener(mClickListener);
        imageView3.setOnClickListener(mClickListener);
        imageView4.setOnClickListener(mClickListener);
        imageView5.setOnClickListener(mClickListener);
        imageView6.setOnClickListener(mClickListener);
        imageView7.setOnClickListener(mClickListener);
        imageView8.setOnClickListener(mClickListener);
        // A long press removes the picked image and restores the slot's prompt; returning true
        // consumes the event so no click, and thus no picker, follows.
        imageView1.setOnLongClickListener(view -> {
            imageView1.setImageDrawable(null);
            selectOne.setVisibility(View.VISIBLE);
            return true;
        });
        imageView2.setOnLongClickListener(view -> {
            imageView2.setImageDrawable(null);
            selectTwo.setVisibility(View.VISIBLE);
            return true;
        });
        imageView3.setOnLongClickListener(view -> {
            imageView3.setImageDrawable(null);
            selectThree.setVisibility(View.VISIBLE);
            return true;
        });
        imageView4.setOnLongClickListener(view -> {
            imageView4.setImageDrawable(null);
            selectFour.setVisibility(View.VISIBLE);
            return true;
        });
        imageView5.setOnLongClickListener(view -> {
            imageView5.setImageDrawable(null);
            selectFive.setVisibility(View.VISIBLE);
            return true;
        });
        imageView6.setOnLongClickListener(view -> {
            imageView6.setImageDrawable(null);
            selectSix.setVisibility(View.VISIBLE);
            return true;
        });
        imageView7.setOnLongClickListener(view -> {
            imageView7.setImageDrawable(null);
            selectSeven.setVisibility(View.VISIBLE);
            return true;
        });
        imageView8.setOnLongClickListener(view -> {
            imageView8.setImageDrawable(null);
            selectEight.setVisibility(View.VISIBLE);
            return true;
        });
        // Reformats the date while it is typed; formatDateString handles the re-entry that setText
        // would otherwise cause.
        editDate.addTextChangedListener(textWatcher);
    }

    /**
     * Detaches the watcher before setText, because setText fires afterTextChanged again and would
     * re-enter this method; it is re-attached afterwards. After an eight-digit entry the text
     * becomes ten characters and the cursor is moved to index 10, the end.
     */
    private void formatDateString(@NonNull Editable editable) {
        String inputString = editable.toString();
        editDate.removeTextChangedListener(textWatcher);
        String formattedString = formatDate(inputString);
        editDate.setText(formattedString);
        editDate.setSelection(formattedString.length()); // set cursor to end
        editDate.addTextChangedListener(textWatcher);
    }

    /**
     * Exactly eight digits are split 4-2-2 with dashes, e.g. "12345678" becomes "1234-56-78";
     * anything else, such as "1234-56-" left by deleting, is returned unchanged. The result has ten
     * characters, so it is not reformatted on the next pass.
     */
    private String formatDate(String rawString) {
        if (rawString.matches("\\d{8}")) {
            return rawString.substring(0,4) + "-" + rawString.substring(4,6) +  "-" +  rawString.substring(6);
        }
        return rawString;
    }

    /**
     * Only afterTextChanged does work; the other two callbacks exist because the interface
     * requires them.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            formatDateString(editable);
        }
    };

    /**
     * Click handler bound from the layout; uses the size captured by getPdfRootSize so the page
     * matches the on-screen root.
     */
    public void onPDFCreatePressed(View view) {
        createPdfByLayout(rootWidth, rootHeight);
    }

    public void onPdfActionbarBackPressed(View view) {
        finish();
    }

    /**
     *  Renders the root layout into a single-page pdf and saves it.
     * @param width pdf width
     * @param height pdf height
     *
     */
    private void createPdfByLayout(int width,  int height) {
        // Focus is cleared first so a text cursor or focus highlight in an EditText is not drawn
        // into the page.
        clearAllEditViewFocus();
        progressDialog.show();
        // Rendering and file writing run on the shared pool so the UI thread stays free while the
        // dialog is showing.
        MyThreadPool.THREAD_POOL_EXECUTOR.execute(() -> {
            PdfDocument document = new PdfDocument();
            // Page number 1 sized from the root's pixels; PdfDocument reads these as PostScript
            // points, so a 1080 by 1920 pixel root gives a 1080 by 1920 point page.
            PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(width, height, 1).create());
            Canvas canvas = page.getCanvas();
            // View.draw copies the layout's current state, including picked images and typed text,
            // onto the page canvas.
            rootLayout.draw(canvas);
            document.finishPage(page);
            boolean success = savePdfDocument(document);
            // The document is closed after the save attempt whether or not the write succeeded.
            document.close();
            // View and dialog calls go back to the main thread; on success the activity finishes,
            // otherwise it stays open with its content so the save can be retried.
            runOnUiThread(() -> {
                progressDialog.dismiss();
                if (success) {
                    finish();
                }else {
                    Toast.makeText(this, getString(R.string.text_pdf_save_fail), Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    private void clearAllEditViewFocus() {
        startLine.clearFocus();
        editModel.clearFocus();
        editDate.clearFocus();
        editDes.clearFocus();
        editAuthor.clearFocus();
    }

    private boolean savePdfDocument(PdfDocument document) {
        // An IOException anywhere in this block is printed and reported as false, which the caller
        // turns into a toast.
        try {
            final File pdfFile = MediaMuxerWrapper.getCaptureFile(this, ".pdf");
            // try-with-resources closes the stream even when writeTo throws.
            try (FileOutputStream outputStream = new FileOutputStream(pdfFile)) {
                document.writeTo(outputStream);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Maps each image slot ID to its request code; the text field IDs registered in initView match
     * no branch, so tapping those fields leaves only the normal EditText behaviour.
     */
    View.OnClickListener mClickListener = view -> {
        if (view.getId() == R.id.image_select1) {
            selectImage(REQUEST_IMAGE_SELECT1);
        }else if (view.getId() ==  R.id.image_select2) {
            selectImage(REQUEST_IMAGE_SELECT2);
        }else  if (view.getId() ==  R.id.image_select3) {
            selectImage(REQUEST_IMAGE_SELECT3);
        }
        else if (view.getId() ==  R.id.image_select4) {
            selectImage(REQUEST_IMAGE_SELECT4);
        }
        else  if (view.getId() ==  R.id.image_select5) {
            selectImage(REQUEST_IMAGE_SELECT5);
        }else if (view.getId() ==  R.id.image_select6) {
            selectImage(REQUEST_IMAGE_SELECT6);
        }
        else  if (view.getId() ==  R.id.image_select7) {
            selectImage(REQUEST_IMAGE_SELECT7);
        }else  if (view.getId() ==  R.id.image_select8) {
            selectImage(REQUEST_IMAGE_SELECT8);
        }
    };

}
