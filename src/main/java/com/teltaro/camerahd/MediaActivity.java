/*
 * Shows the photos, videos and PDF documents kept under the app's storage root and lets the user
 * open, delete, share, merge into a PDF or copy them into the shared gallery. Each onStart rescans
 * the three folders, and the loader's callbacks refill photoList, videoList and docList through
 * the handler's queue before SCAN_OK builds or refreshes the list adapter. The mode cards point
 * mediaList at the photo or video list, or select the document list, then send CHANGE_DATA so the
 * adapter shows that list. The edit button toggles multi-select mode, which swaps the mode bar for
 * a menu acting on the adapter's current selection. Gallery copies run on a thread pool, and a
 * progress dialog counts each file through the shared itemsSaved counter.
 */
package com.teltaro.camerahd;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.teltaro.camerahd.photoview.ListViewAdapter;
import com.teltaro.camerahd.util.DataLoadInterface;
import com.teltaro.camerahd.util.FileShare;
import com.teltaro.camerahd.util.LogUtil;
import com.teltaro.camerahd.util.MyThreadPool;
import com.teltaro.camerahd.util.PathConfig;
import com.teltaro.camerahd.util.SdCardUtils;
import com.teltaro.camerahd.util.SharedHandler;
import com.teltaro.camerahd.views.CustomActivityActionBar;
import com.serenegiant.encoder.MediaMuxerWrapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MediaActivity extends IBaseActivity {

    /**
     * Request code for the storage permission; onRequestPermissionsResult acts only on results
     * carrying this value.
     */
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 4097;
    private ConstraintLayout bottomMenu;
    /**
     * The handler acts on SCAN_OK only while this still returns the activity, so it must be set in
     * onCreate before the first scan can finish.
     */
    private WeakReference<Context> contextWeakRef;
    private ListViewAdapter dataAdapter;
    private ImageView delFiles;
    private ImageView editButton;
    private ImageView fileShare;
    /**
     * Files handled so far in the current save batch; it is incremented on pool threads, shown by
     * updateProgressDialogMessage, and reset to 0 when it reaches the batch total.
     */
    private int itemsSaved;
    private ListView listView;
    /**
     * Alias for the list the adapter shows in photo or video mode: it starts as an empty list,
     * becomes photoList on the first SCAN_OK, and is repointed by the mode cards; document mode
     * uses docList instead.
     */
    private List<String> mediaList;
    private ConstraintLayout modeMenu;
    private ImageView photosToPdf;
    private AlertDialog progressDialog;
    private ImageView quickSelect;
    private ImageView saveFile;
    private CardView setDocMode;
    private CardView setPhotoMode;
    private CardView setVideoMode;

    public static final String ACTION_DELETE_PHOTO = "com.action.send.ACTION_DELETE_PHOTO";
    /**
     * Message codes for the handler: SCAN_OK follows a finished folder scan and CHANGE_DATA
     * follows a mode switch.
     */
    private final int SCAN_OK = 0;
    private final int CHANGE_DATA = 9;
    /**
     * Mode values, also sent as the CHANGE_DATA message's arg1 and passed to dialogDelete as the
     * item type.
     */
    private final int TYPE_PHOTO = 1;
    private final int TYPE_VIDEO = 2;
    private final int TYPE_DOC = 3;

    private final List<String> docList = new ArrayList<>();
    private final List<String> videoList = new ArrayList<>();
    private final List<String> photoList = new ArrayList<>();
    /**
     * Synchronized because pool threads add to it in saveFileAfterAndroid6To9 while the permission
     * result copies and clears it on the UI thread.
     */
    private final List<File> filesAwaitingPermission = Collections.synchronizedList(new ArrayList<>());
    private boolean isLoadData = false;
    private boolean isReadyToSelectAll = true;
    private int mode = TYPE_PHOTO;
    /**
     * Each message is handled on the thread that built the activity. SCAN_OK creates the adapter
     * on the first scan, bound to photoList, and only notifies it on later scans. CHANGE_DATA is
     * handled only after a scan has been queued and the adapter exists; it shows docList for
     * TYPE_DOC and otherwise mediaList, which the mode listener has already repointed before
     * sending the message.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Context context = contextWeakRef.get();
            if (msg.what == SCAN_OK && context != null) {
                if (dataAdapter == null) {
                    mediaList = photoList;
                    dataAdapter = new ListViewAdapter(mediaList, listView);
                    listView.setAdapter(dataAdapter);
                } else {
                    dataAdapter.notifyDataSetChanged();
                }
                return true;
            } else if (msg.what != CHANGE_DATA || !isLoadData || dataAdapter == null) {
                return false;
            } else {
                if (msg.arg1 == TYPE_DOC) {
                    dataAdapter.updateView(docList);
                } else {
                    dataAdapter.updateView(mediaList);
                }
                return false;
            }
        }
    });
    private boolean multiSelectMode = false;

    /**
     * Once every item is selected, flips the quick-select button to its "select none" state so the
     * next tap clears the selection.
     */
    private void checkAllSelected() {
        int allNumbers = dataAdapter.getAllItemCount();
        if (dataAdapter.getSelectedItemCount() == allNumbers) {
            isReadyToSelectAll = false;
            quickSelect.setImageResource(R.drawable.icamera_menu_select_null);
        }
    }

    /**
     * Keeps isReadyToSelectAll and the quick-select icon in step with the adapter's selection; the
     * quick-select button uses the flag to decide between selecting all and clearing.
     */
    private void selectNoItems() {
        isReadyToSelectAll = true;
        dataAdapter.clearSelects();
        quickSelect.setImageResource(R.drawable.icamera_menu_select_all);
    }

    private void selectAllItems() {
        isReadyToSelectAll = false;
        dataAdapter.selectAll();
        quickSelect.setImageResource(R.drawable.icamera_menu_select_null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d("onCreate");
        // The custom action bar is installed before the content view is set; its buttons call the
        // onActionbar... methods below.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            CustomActivityActionBar.setCustomActionBar(actionBar, R.layout.mediaactivity_actionbar);
        }
        setContentView(R.layout.activity_media);
        contextWeakRef = new WeakReference<>(this);
        // Views must be looked up before listeners are attached to them, so initList runs first.
        initList();
        initListener();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.d("onStart: ");
        // Rescans on every start, so files added or removed while another screen was in front show
        // up on return.
        loadMediaData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d("onResume:");
        // The adapter is null until the first scan's SCAN_OK has been handled.
        if (dataAdapter != null) {
            dataAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d("onDestroy");
    }

    public void onActionbarBackPressed(View view) {
        // The adapter exists only once the first scan has finished.
        if (dataAdapter != null && dataAdapter.isMultiSelectMode()) {
            // Turns multi-select off in the adapter as well before the activity closes.
            multiSelectMode = false;
            dataAdapter.setMultiSelectMode(multiSelectMode);
        }
        finish();
    }

    public void onActionbarEditPressed(View view) {
        // Nothing to select until the first scan has finished.
        if (dataAdapter == null) {
            return;
        }
        editButton = (ImageView) view;
        // Entering shows the bottom menu with a 500 ms fade-in and hides the mode bar; "to PDF" is
        // offered only in photo mode and "save" is hidden in document mode. Leaving restores the
        // mode bar and the quick-select icon.
        boolean enterMultiSelect = !multiSelectMode;
        multiSelectMode = enterMultiSelect;
        if (enterMultiSelect) {
            modeMenu.setVisibility(View.GONE);
            findViewById(R.id.to_create_pdf).setVisibility(View.INVISIBLE);
            editButton.setImageResource(R.drawable.icamera_media_cancel);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(500L);
            bottomMenu.setAnimation(alphaAnimation);
            if (mode == TYPE_PHOTO) {
                photosToPdf.setVisibility(View.VISIBLE);
            } else {
                photosToPdf.setVisibility(View.GONE);
            }
            if (mode == TYPE_DOC) {
                saveFile.setVisibility(View.GONE);
            } else {
                saveFile.setVisibility(View.VISIBLE);
            }
            bottomMenu.setVisibility(View.VISIBLE);
        } else {
            bottomMenu.setVisibility(View.GONE);
            modeMenu.setVisibility(View.VISIBLE);
            findViewById(R.id.to_create_pdf).setVisibility(View.VISIBLE);
            editButton.setImageResource(R.drawable.icamera_media_edit);
            isReadyToSelectAll = true;
            quickSelect.setImageResource(R.drawable.icamera_menu_select_all);
        }
        dataAdapter.setMultiSelectMode(multiSelectMode);
    }

    /**
     * Does nothing outside multi-select mode. multiSelectMode becomes true only in
     * onActionbarEditPressed after editButton is assigned, so editButton is set whenever this body
     * runs.
     */
    public void exitMultiSelectMode() {
        if (!multiSelectMode) {
            return;
        }
        multiSelectMode = false;
        bottomMenu.setVisibility(View.GONE);
        modeMenu.setVisibility(View.VISIBLE);
        findViewById(R.id.to_create_pdf).setVisibility(View.VISIBLE);
        editButton.setImageResource(R.drawable.icamera_media_edit);
        isReadyToSelectAll = true;
        quickSelect.setImageResource(R.drawable.icamera_menu_select_all);
        dataAdapter.setMultiSelectMode(multiSelectMode);
    }

    public void onActionbarPDFPressed(View view) {
        // Opens the separate PDF screen; the document list here is not passed to it.
        startActivity(new Intent(this, PdfActivity.class));
    }

    private void initList() {
        bottomMenu = findViewById(R.id.edit_menu);
        modeMenu = findViewById(R.id.mode_menu);
        photosToPdf = findViewById(R.id.photos_to_pdf);
        delFiles = findViewById(R.id.file_del);
        saveFile = findViewById(R.id.file_save);
        fileShare = findViewById(R.id.photo_share);
        quickSelect = findViewById(R.id.select_quick);
        listView = findViewById(R.id.media_list_listview);
        setPhotoMode = findViewById(R.id.cv_photo_mode);
        setVideoMode = findViewById(R.id.cv_video_mode);
        setDocMode = findViewById(R.id.cv_doc_mode);
        ImageView imageView = findViewById(R.id.media_view_photo);
        // Photo mode is the starting mode, so its icon starts highlighted.
        imageView.setImageResource(R.drawable.icamera_media_photo_click);
        mediaList = new ArrayList<>();
    }

    private void initListener() {
        // A tap and a long press on an item act differently depending on whether the adapter is in
        // multi-select mode.
        listView.setOnItemClickListener(adapterOnItemListener);
        listView.setOnItemLongClickListener(adapterOnItemLongListener);
        setPhotoMode.setOnClickListener(onClickListener);
        setVideoMode.setOnClickListener(onClickListener);
        setDocMode.setOnClickListener(onClickListener);
        photosToPdf.setOnClickListener(onMenuClickListener);
        delFiles.setOnClickListener(onMenuClickListener);
        saveFile.setOnClickListener(onMenuClickListener);
        fileShare.setOnClickListener(onMenuClickListener);
        quickSelect.setOnClickListener(onMenuClickListener);
    }

    private void loadMediaData() {
        // Each folder path is the app's storage root joined with a fixed sub-path. The list
        // callbacks post their copies to the handler. If onAllDataLoaded follows them, its SCAN_OK
        // message is queued behind those posts, so the lists are refilled before the adapter is
        // built or notified.
        SdCardUtils.loadData(new File(PathConfig.getRootPath(this) + PathConfig.PHOTOS_PATH),
                new File(PathConfig.getRootPath(this) + PathConfig.VIDEOS_PATH),
                new File(PathConfig.getRootPath(this) + PathConfig.DOCS_PATH),
                new DataLoadInterface() {
                    @Override
                    public void onPhotoListLoaded(final List<String> pictureList) {
                        // The incoming list is copied into the long-lived field list, because
                        // mediaList and the adapter may hold a reference to that field and must
                        // keep the same object.
                        handler.post(() -> {
                            photoList.clear();
                            photoList.addAll(pictureList);
                        });
                    }

                    @Override
                    public void onVideoListLoaded(final List<String> videos) {
                        handler.post(() -> {
                            videoList.clear();
                            videoList.addAll(videos);
                        });
                    }

                    @Override
                    public void onDocListLoaded(final List<String> documentList) {
                        handler.post(() -> {
                            docList.clear();
                            docList.addAll(documentList);
                        });
                    }

                    @Override
                    public void onAllDataLoaded() {
                        // isLoadData becomes true only if the message was queued. It gates
                        // CHANGE_DATA handling in the handler.
                        isLoadData = handler.sendEmptyMessage(SCAN_OK);
                    }

                    // A failed scan leaves the lists as they were and sends no SCAN_OK.
                    @Override
                    public void onDataLoadFailed(Exception e) {
                    }
                });
    }

    /**
     * Turns each selected image into one PDF page sized to its pixel dimensions; for example, a
     * 4000x3000 photo gives a 4000x3000 page with the bitmap drawn at its top-left corner. It
     * returns false only if writing fails, and then docList is left unchanged.
     */
    private boolean createPdf() {
        PdfDocument pdfDocument = new PdfDocument();
        for (String path : dataAdapter.getSelectPaths()) {
            // 先只读取图片尺寸，按原尺寸建页
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int width = options.outWidth;
            int height = options.outHeight;
            PdfDocument.Page startPage = pdfDocument.startPage(new PdfDocument.PageInfo.Builder(width, height, 1).create());
            // The second decode loads the full bitmap to draw it; the first pass only measured the
            // image.
            startPage.getCanvas().drawBitmap(BitmapFactory.decodeFile(path), 0.0f, 0.0f, null);
            pdfDocument.finishPage(startPage);
        }
        // The output file comes from getCaptureFile with a ".pdf" suffix.
        File captureFile = MediaMuxerWrapper.getCaptureFile(this, ".pdf");
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(captureFile);
            pdfDocument.writeTo(fileOutputStream);
        } catch (IOException e) {
            LogUtil.e(e.toString());
            return false;
        } finally {
            // The document and the stream are closed on success and on failure alike.
            pdfDocument.close();
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    LogUtil.e(e.toString());
                }
            }
        }
        // The new path is added and the list is sorted in descending string order, so the
        // lexicographically largest path comes first.
        docList.add(String.valueOf(captureFile));
        Collections.sort(docList);
        Collections.reverse(docList);
        return true;
    }

    //删除当前照片
    private void dialogDelete(final int type, final int pos) {
        // The message depends on the type; a type outside the three modes leaves it empty.
        String title = getString(R.string.text_warning);

        String showMessage = "";
        if (type == TYPE_PHOTO) {
            showMessage = getString(R.string.text_is_del_photo);
        } else if (type == TYPE_VIDEO) {
            showMessage = getString(R.string.text_is_del_video);
        } else if (type == TYPE_DOC) {
            showMessage = getString(R.string.text_is_del_doc);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(showMessage);
        builder.setTitle(title);
        // On confirmation the file at pos is deleted and its entry removed: from docList in
        // document mode, otherwise from mediaList, which is the list currently shown.
        builder.setPositiveButton(getString(R.string.text_yes), (dialog, which) -> {
            if (type == TYPE_DOC) {
                File file = new File(docList.get(pos));
                deleteFile(file);
                docList.remove(pos);
            } else {
                File file = new File(mediaList.get(pos));
                deleteFile(file);
                mediaList.remove(pos);
            }

            dataAdapter.notifyDataSetChanged();
        });
        builder.setNegativeButton(getString(R.string.text_cancel), (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    //文件存在时才执行删除
    private void deleteFile(File file) {
        // A missing file or a failed delete is only logged; callers remove the list entry whatever
        // happens here.
        if (file.exists()) {
            if (file.delete()) {
                LogUtil.d("文件删除成功。");
            } else {
                LogUtil.e("文件删除失败。");
            }
        } else {
            LogUtil.e("文件不存在。");
        }
    }

    // 保存选择的文件到本地
    private void saveSelectedFilesToLocal() {
        // The map is keyed by the item's list position and holds its file path.
        Map<Integer, String> selectedFilePaths = dataAdapter.getSelectPathsAndIndex();
        if (selectedFilePaths != null && !selectedFilePaths.isEmpty()) {
            List<Integer> keys = new ArrayList<>(selectedFilePaths.keySet());
            // Positions are handled in descending order, the same order the delete action uses.
            Collections.sort(keys, Collections.reverseOrder());
            // The dialog total is the number of selected files; every saver reports progress
            // against keys.size().
            showProgressDialog(getString(R.string.text_saving_progress), keys.size());
            // The copies run on the pool, so large videos do not hold up the screen; the dialog is
            // updated on the UI thread.
            MyThreadPool.THREAD_POOL_EXECUTOR.execute(() -> {
                for (Integer pos : keys) {
                    String itemFile = selectedFilePaths.get(pos);
                    Objects.requireNonNull(itemFile);
                    File file = new File(itemFile);
                    // The saver is chosen by platform level: Android 10 and later write through
                    // MediaStore, Android 6 to 9 need the storage write permission first, and
                    // older versions copy straight into the public folder.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        saveFileAfterAndroid10(file, keys.size());
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        saveFileAfterAndroid6To9(file, keys.size());
                    } else {
                        saveFileBeforeAndroid6(file, keys.size());
                    }
                }
            });
            selectNoItems();
        }
    }

    // 保存文件，安卓版本低于Android 6
    private void saveFileBeforeAndroid6(File file, int needToSaveSize) {
        // The MIME type is worked out from the path's extension only. The new name is the current
        // time in milliseconds plus that extension, so "clip.mp4" becomes "<millis>.mp4".
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getPath()));
        String fileName = System.currentTimeMillis() + "." + MimeTypeMap.getFileExtensionFromUrl(file.getPath());
        File destinationDir;
        // Images and files of unknown type go to the Images folder under DCIM, and videos go to
        // the Videos folder.
        if (mimeType != null && mimeType.startsWith("image/")) {
            destinationDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/i-CameraHD/Images");
        } else if (mimeType != null && mimeType.startsWith("video/")) {
            destinationDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/i-CameraHD/Videos");
        } else {
            destinationDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/i-CameraHD/Images");
        }

        if (!destinationDir.exists() && !destinationDir.mkdirs()) {
            handleFileSaveError(null);
            return;
        }
        File destinationFile = new File(destinationDir, fileName);
        try (InputStream inputStream = new FileInputStream(file);
             OutputStream outputStream = new FileOutputStream(destinationFile)) {
            copyFile(inputStream, outputStream);
            // After the copy, the file's absolute path and MIME type are registered with the
            // matching MediaStore collection so that gallery apps list it; unknown types are added
            // to the images collection.
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DATA, destinationFile.getAbsolutePath());
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            if (mimeType != null && mimeType.startsWith("image/")) {
                getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            } else if (mimeType != null && mimeType.startsWith("video/")) {
                getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
            } else {
                getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            }
        } catch (Exception e) {
            // A copy or registration error is reported, but the file still counts toward progress
            // below, so the dialog can reach its total.
            handleFileSaveError(e);
        }
        updateProgressDialogMessage(needToSaveSize, ++itemsSaved);
    }

    // 保存文件, 版本在Android 6 - Android 9
    private void saveFileAfterAndroid6To9(File file, int needToSaveSize) {
        // This runs on a pool thread, so the permission request is moved to the UI thread. Only
        // the first waiting file asks, which keeps one system prompt for the whole batch.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the permission is missing, the file waits for the answer; the first waiting
            // file asks for it, and onRequestPermissionsResult saves or drops them all.
            filesAwaitingPermission.add(file);
            if (filesAwaitingPermission.size() == 1) {
                runOnUiThread(() -> ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST_CODE));
            }
        } else {
            // With the permission already granted, the copy happens at once on the current pool
            // thread.
            performFileSave(file, needToSaveSize);
        }
    }

    /**
     * Does the copy for Android 6 to 9, both straight from saveFileAfterAndroid6To9 and for each
     * queued file once the permission is granted. Folder choice, naming and MediaStore
     * registration match saveFileBeforeAndroid6.
     */
    private void performFileSave(File file, int needToSaveSize) {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getPath()));
        String fileName = System.currentTimeMillis() + "." + MimeTypeMap.getFileExtensionFromUrl(file.getPath());
        File destinationDir;

        if (mimeType != null && mimeType.startsWith("image/")) {
            destinationDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/i-CameraHD/Images");
        } else if (mimeType != null && mimeType.startsWith("video/")) {
            destinationDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/i-CameraHD/Videos");
        } else {
            destinationDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/i-CameraHD/Images");
        }

        if (!destinationDir.exists() && !destinationDir.mkdirs()) {
            handleFileSaveError(null);
            return;
        }

        File destinationFile = new File(destinationDir, fileName);
        try (InputStream inputStream = new FileInputStream(file);
             OutputStream outputStream = new FileOutputStream(destinationFile)) {
            copyFile(inputStream, outputStream);
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DATA, destinationFile.getAbsolutePath());
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);

            if (mimeType != null && mimeType.startsWith("image/")) {
                getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            } else if (mimeType != null && mimeType.startsWith("video/")) {
                getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
            } else {
                getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            }
        } catch (Exception e) {
            handleFileSaveError(e);
        }

        updateProgressDialogMessage(needToSaveSize, ++itemsSaved);
    }


    // 保存文件, 版本在Android 10或以上
    private void saveFileAfterAndroid10(File file, int needToSaveSize) {
        try {
            LogUtil.d("saved start" + file.getPath());

            // On this path no file path is built. A MediaStore row is inserted with a display name
            // and relative folder, and the bytes are then written through the Uri the insert
            // returns.
            Uri externalUri = null;
            String relativePath = null;

            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(file.getPath());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);

            // For a type that is neither image nor video, externalUri and relativePath stay null.
            if (mimeType != null && mimeType.startsWith("image/")) {
                externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                relativePath = Environment.DIRECTORY_DCIM + "/i-CameraHD/Images";
            } else if (mimeType != null && mimeType.startsWith("video/")) {
                externalUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                relativePath = Environment.DIRECTORY_DCIM + "/i-CameraHD/Videos";
            }
            if (mimeType == null) {
                // The default applies only when the extension maps to no known type.
                mimeType = "application/octet-stream"; // 默认二进制流类型
            }

            String finalItemFileName = System.currentTimeMillis() + "." + fileExtension;

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, finalItemFileName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && relativePath != null) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            }
            // The row is created before any data is written, and the copy targets the returned
            // Uri; a null Uri is passed to handleFileSaveError as null.
            Uri insertUri = getContentResolver().insert(externalUri, values);

            if (insertUri != null) {
                try (InputStream is = new BufferedInputStream(new FileInputStream(file));
                     OutputStream os = getContentResolver().openOutputStream(insertUri)) {
                    copyFile(is, os);
                }
            } else {
                handleFileSaveError(null);
            }
        } catch (Exception e) {
            handleFileSaveError(e);
        }
        // Progress advances for every file, saved or not, so the dialog closes after the last.
        updateProgressDialogMessage(needToSaveSize, ++itemsSaved);
        LogUtil.d("saved end" + file.getPath());
    }

    // 输入流到输出流的拷贝
    // A read or write error goes to the caller, which then does not register the file.
    private void copyFile(InputStream inputStream, OutputStream outputStream) throws IOException {
        // Fixed-size buffer reused for every chunk.
        byte[] buffer = new byte[40966];
        int read;
        try {
            // read returns -1 at end of stream. Only the bytes actually read are written, so a
            // final short chunk is copied exactly.
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        } finally {
            try {
                // Both streams are closed here even when the copy throws; a close error is logged
                // instead of replacing the copy's exception.
                inputStream.close();
                outputStream.close();
            } catch (IOException e) {
                LogUtil.d(e.toString());
            }
        }
    }

    /**
     * Posts to the shared handler because savers call it from pool threads. A toast and log entry
     * appear only when an exception is given; a null argument shows nothing.
     */
    private void handleFileSaveError(Exception e) {
        Handler handler = SharedHandler.getInstance().getHandler();
        handler.post(() -> {
            if (e != null) {
                Toast.makeText(this, getString(R.string.text_save_fail), Toast.LENGTH_SHORT).show();
                LogUtil.e(e.toString());
            }
        });
    }

    /**
     * Stores the dialog in progressDialog so that updates and hideProgressDialog can reach it. The
     * cancel button only closes the dialog, and copies already queued on the pool still run.
     */
    private void showProgressDialog(String title, int totalCount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(getString(R.string.text_num_sum) + " " + totalCount)
                .setNegativeButton(getString(R.string.text_cancel), (dialog, which) -> {
                });
        progressDialog = builder.create();
        progressDialog.show();
    }

    /**
     * Runs on the UI thread because savers call it from pool threads. With 3 files the message
     * counts 1, 2, then 3; at 3 the dialog is hidden 300 ms later and itemsSaved returns to 0 for
     * the next batch.
     */
    private void updateProgressDialogMessage(int totalCount, int currentCount) {
        runOnUiThread(() -> {
            if (progressDialog != null) {
                String message = getString(R.string.text_num_sum) + " " + totalCount + "  "
                        + getString(R.string.text_is_saving) + " " + currentCount;
                progressDialog.setMessage(message);
                if (currentCount == totalCount) {
                    Handler handler = SharedHandler.getInstance().getHandler();
                    handler.postDelayed(this::hideProgressDialog, 300);
                    itemsSaved = 0; // 重置计数器
                }
            }
        });
    }

    /**
     * Safe to call whether or not the dialog was ever shown or is still open.
     */
    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    // 定义Adapter监听
    private final AdapterView.OnItemLongClickListener adapterOnItemLongListener = (parent, view, position, id) -> {
        // Returning true consumes the long press so that no tap is delivered after it. In
        // multi-select mode a long press toggles the item like a tap; otherwise it asks whether to
        // delete that one item of the current mode.
        if (dataAdapter.isMultiSelectMode()) {
            dataAdapter.toggleSelection(position);
            checkAllSelected();
        } else {
            dialogDelete(mode, position);
        }
        return true;
    };

    private final AdapterView.OnItemClickListener adapterOnItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
            if (dataAdapter.isMultiSelectMode()) {
                dataAdapter.toggleSelection(position);
                checkAllSelected();
            } else {
                // Photo mode passes only the position to the pager. Video mode passes the file
                // path to the player. Document mode opens the PDF through the FileProvider
                // authority with read access granted, and shows a toast when no app can view PDFs.
                if (mode == TYPE_PHOTO) {
                    Intent intent = new Intent(MediaActivity.this, ImagePagerActivity.class);
                    intent.putExtra("position", position);
                    startActivity(intent);
                } else if (mode == TYPE_VIDEO) {
                    Intent intent = new Intent(MediaActivity.this, VideoPlayerActivity.class);
                    intent.putExtra("video", mediaList.get(position));
                    startActivity(intent);
                } else if (mode == TYPE_DOC) {
                    String path = docList.get(position);
                    File file = new File(path);
                    String authority = "com.teltaro.camerahd.fileprovider";
                    Uri fileUri = FileProvider.getUriForFile(MediaActivity.this, authority, file);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(fileUri, "application/pdf");
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(MediaActivity.this, MediaActivity.this.getString(R.string.text_no_documentation_checker), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    /**
     * Each mode card highlights its own icon and card and greys the other two, sets mode, and, for
     * photo and video, repoints mediaList before sending CHANGE_DATA with the mode in arg1.
     * Document mode leaves mediaList alone because the handler uses docList for TYPE_DOC.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            ImageView photoModeIcon = findViewById(R.id.media_view_photo);
            ImageView videoModeIcon = findViewById(R.id.media_view_video);
            ImageView docModeIcon = findViewById(R.id.media_view_doc);
            final Message message = handler.obtainMessage();
            message.what = CHANGE_DATA;
            if (view.getId() == R.id.cv_photo_mode) {
                photoModeIcon.setImageResource(R.drawable.icamera_media_photo_click);
                videoModeIcon.setImageResource(R.drawable.icamera_media_video_model);
                docModeIcon.setImageResource(R.drawable.icamera_media_doc_model);
                setPhotoMode.setCardBackgroundColor(ContextCompat.getColor(MediaActivity.this, R.color.white));
                setVideoMode.setCardBackgroundColor(ContextCompat.getColor(MediaActivity.this, R.color.gray));
                setDocMode.setCardBackgroundColor(ContextCompat.getColor(MediaActivity.this, R.color.gray));
                mode = TYPE_PHOTO;
                mediaList = photoList;
                message.arg1 = TYPE_PHOTO;
            } else if (view.getId() == R.id.cv_video_mode) {
                photoModeIcon.setImageResource(R.drawable.icamera_media_photo_model);
                videoModeIcon.setImageResource(R.drawable.icamera_media_video_click);
                docModeIcon.setImageResource(R.drawable.icamera_media_doc_model);
                setVideoMode.setCardBackgroundColor(ContextCompat.getColor(MediaActivity.this, R.color.white));
                setPhotoMode.setCardBackgroundColor(ContextCompat.getColor(MediaActivity.this, R.color.gray));
                setDocMode.setCardBackgroundColor(ContextCompat.getColor(MediaActivity.this, R.color.gray));
                mode = TYPE_VIDEO;
                mediaList = videoList;
                message.arg1 = TYPE_VIDEO;
            } else if (view.getId() == R.id.cv_doc_mode) {
                photoModeIcon.setImageResource(R.drawable.icamera_media_photo_model);
                videoModeIcon.setImageResource(R.drawable.icamera_media_video_model);
                docModeIcon.setImageResource(R.drawable.icamera_media_doc_click);
                setDocMode.setCardBackgroundColor(ContextCompat.getColor(MediaActivity.this, R.color.white));
                setVideoMode.setCardBackgroundColor(ContextCompat.getColor(MediaActivity.this, R.color.gray));
                setPhotoMode.setCardBackgroundColor(ContextCompat.getColor(MediaActivity.this, R.color.gray));
                mode = TYPE_DOC;
                message.arg1 = TYPE_DOC;
            }
            // Before the first scan has been queued the handler ignores this message, but mode and
            // mediaList have already been changed.
            handler.sendMessage(message);
        }
    };

    private final View.OnClickListener onMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.photos_to_pdf) {
                // Nothing happens without a selection. On success the menus are reset before
                // exitMultiSelectMode, and multi-select is left whether the PDF was written or
                // not.
                if (dataAdapter.getSelectedItemCount() > 0) {
                    if (createPdf()) {
                        bottomMenu.setVisibility(View.GONE);
                        modeMenu.setVisibility(View.VISIBLE);
                        editButton.setImageResource(R.drawable.icamera_media_edit);
                        Toast.makeText(MediaActivity.this,
                                getString(R.string.text_topdf_success), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MediaActivity.this,
                                getString(R.string.text_topdf_fail), Toast.LENGTH_SHORT).show();
                    }
                    exitMultiSelectMode();
                }
            } else if (v.getId() == R.id.file_save) { // 保存文件
                saveSelectedFilesToLocal();
                // The selected paths are already handed to the save, so multi-select can end while
                // the files are still being copied.
                exitMultiSelectMode();
            } else if (v.getId() == R.id.file_del) { // 删除文件
                if (dataAdapter.getSelectedItemCount() > 0) {
                    Map<Integer, String> maps = dataAdapter.getSelectPathsAndIndex();
                    List<Integer> keys = new ArrayList<>(maps.keySet());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Deleting from the highest position down keeps the lower positions valid.
                        // With positions 1 and 4 selected, removing 4 first leaves 1 in place,
                        // whereas removing 1 first would shift the old 4 to 3.
                        keys.sort(Collections.reverseOrder()); // 降序排列，防止删除出错
                    } else {
                        Collections.sort(keys, Collections.reverseOrder());
                    }
                    for (Integer pos : keys) {
                        String path = maps.get(pos);
                        // The list entry is removed even when no path is stored for that position.
                        if (path != null) {
                            File file = new File(path);
                            deleteFile(file);
                        }
                        if (mode == TYPE_DOC) {
                            // intValue() selects List.remove(int), which removes by position;
                            // passing the Integer itself would call remove(Object) and look for an
                            // equal element instead.
                            docList.remove(pos.intValue());
                        } else {
                            mediaList.remove(pos.intValue());
                        }
                        // The map is keyed by Integer, so the boxed key is used here.
                        maps.remove(pos);
                    }
                    selectNoItems();
                    exitMultiSelectMode();
                }
            } else if (v.getId() == R.id.photo_share) { // 文件分享
                // Sharing leaves multi-select mode and the selection as they are.
                ArrayList<String> sharePaths = dataAdapter.getSelectPaths();
                FileShare fileShare = new FileShare(MediaActivity.this);
                fileShare.shareFiles(sharePaths);
            } else if (v.getId() == R.id.select_quick) { // 快捷全选/取消
                // The same button alternates between selecting every item and clearing the
                // selection, following isReadyToSelectAll.
                if (isReadyToSelectAll) {
                    selectAllItems();
                } else {
                    selectNoItems();
                }
            }

        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
            // The waiting files are copied and the shared list is cleared before acting, so a
            // later request starts a new batch and its first file asks again.
            List<File> files = new ArrayList<>(filesAwaitingPermission);
            filesAwaitingPermission.clear();
            // On denial, or an empty result, the waiting files are dropped and the progress dialog
            // is closed.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getString(R.string.text_authorization_fail), Toast.LENGTH_SHORT).show();
                hideProgressDialog();
            } else {
                // On grant, each waiting file is saved on the pool, with the number of waiting
                // files used as the progress total.
                MyThreadPool.THREAD_POOL_EXECUTOR.execute(() -> {
                    for (File file : files) {
                        performFileSave(file, files.size());
                    }
                });
            }
        }
    }
}
