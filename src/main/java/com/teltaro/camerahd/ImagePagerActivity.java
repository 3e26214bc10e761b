/*
 * Shows the app's stored photos, and sometimes videos, as a swipeable full-screen pager with a
 * bottom bar for delete and share. onCreate registers with the shared handler, builds the views
 * and image options, then asks SdCardUtils to scan the photo, video and document folders. Each
 * loader callback posts its work to the shared handler, and the final callback picks the starting
 * page. A tap or the menu key shows the bottom bar and starts a 2.5 second background task whose
 * message hides it again. Delete and share act on currItem, which the page listener keeps in step
 * with the pager.
 */
package com.teltaro.camerahd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import uk.co.senab.photoview.PhotoView;
import com.teltaro.camerahd.util.DataLoadInterface;
import com.teltaro.camerahd.util.FileShare;
import com.teltaro.camerahd.util.LogUtil;
import com.teltaro.camerahd.util.MyThreadPool;
import com.teltaro.camerahd.util.PathConfig;
import com.teltaro.camerahd.util.SdCardUtils;
import com.teltaro.camerahd.util.SharedHandler;
import com.teltaro.camerahd.views.ViewPagerFixed;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

public class ImagePagerActivity extends Activity implements SharedHandler.MessageInterface {
    /**
     * Backing list for the pager. After a full load with a filePath extra it also holds the
     * videos.
     */
    private final List<String> photoList = new ArrayList<>();
    /**
     * Held apart from photoList and shown only when onAllDataLoaded merges it in, which happens
     * only when a filePath extra is present.
     */
    private final List<String> videoList = new ArrayList<>();
    private ViewPagerFixed mViewPager;
    private TextView countTextView;
    private LinearLayout layoutActionbarBottom;
    private ProgressBar progressBar;
    DisplayImageOptions options;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Zero-based index of the page on screen. It is set after loading and on each page selection,
     * and delete and share read it.
     */
    private int currItem = 0;
    Bitmap defaultBitmap;
    SamplePagerAdapter mViewPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imagepager);

        // Registered before loading starts so the hide message reaches handleCustomMessage.
        // onDestroy clears it.
        SharedHandler.getInstance().setMessageInterface(this);
        widgetInit();

        defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        // The loader is set up before any page exists. The adapter only calls displayImage once
        // photoList has entries, and that happens after onCreate returns.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));

        //设置image配置
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        initPhotoList();
    }

    /**
     * Only the latest hide-bar task is kept. Starting a new one cancels the one still pending.
     */
    private Future<?> mTimerTask;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the task's sleep, so no hide message is sent after the screen is
        // gone.
        if((mTimerTask != null) && (!mTimerTask.isDone())){
            mTimerTask.cancel(true);
        }
        SharedHandler.getInstance().clearMessageInterface();
    }

    private void widgetInit() {
        progressBar = findViewById(R.id.progress_bar);
        mViewPager = findViewById(R.id.viewpager);
        mViewPagerAdapter = new SamplePagerAdapter();
        // The adapter is attached while the lists are empty, so the pager shows nothing until the
        // loader's first post.
        mViewPager.setAdapter(mViewPagerAdapter);
        layoutActionbarBottom = findViewById(R.id.layout_Actionbar_Bottom);

        ImageView ivBack = findViewById(R.id.iv_ImagePager_Actionbar_Back);
        ImageView ivDelete = findViewById(R.id.iv_Actionbar_Bottom_Delete);
        ImageView ivShare = findViewById(R.id.iv_Actionbar_Bottom_Share);
        ivBack.setOnClickListener(clickListener);
        ivDelete.setOnClickListener(clickListener);
        ivShare.setOnClickListener(clickListener);

        countTextView = findViewById(R.id.txt_imagecount);
        mViewPager.addOnPageChangeListener(onPageChangeListener);
        // The spinner stays up until onAllDataLoaded or onDataLoadFailed hides it.
        progressBar.setVisibility(View.VISIBLE);
    }

    private void initPhotoList() {
        File photoDir = new File(PathConfig.getRootPath(this) + PathConfig.PHOTOS_PATH);
        File videoDir = new File(PathConfig.getRootPath(this) + PathConfig.VIDEOS_PATH);
        File docDir = new File(PathConfig.getRootPath(this) + PathConfig.DOCS_PATH);

        LogUtil.d("videopath: " + videoDir);
        // None of the callbacks change the lists or views directly. Each posts to the shared
        // handler, so the changes happen in posted order.
        SdCardUtils.loadData(photoDir, videoDir, docDir, new DataLoadInterface() {
            @Override
            public void onPhotoListLoaded(List<String> photoData) {
                SharedHandler.getInstance().getHandler().post(() -> {
                    // Clearing first means a repeated callback replaces the list instead of
                    // appending duplicates.
                    photoList.clear();
                    photoList.addAll(photoData);
                    // The pager reads this list: a layout before onAllDataLoaded's post must see
                    // it announced, or the pager throws.
                    mViewPagerAdapter.notifyDataSetChanged();
                });
            }

            @Override
            public void onVideoListLoaded(List<String> videoData) {
                SharedHandler.getInstance().getHandler().post(() -> {
                    videoList.clear();
                    videoList.addAll(videoData);
                });
            }

            @Override
            public void onDocListLoaded(List<String> docData) {

            }

            //  在 onAllDataLoaded 方法中更新数据和 UI
            @Override
            public void onAllDataLoaded() {

                SharedHandler.getInstance().getHandler().post(() -> {
                    // The page index from the intent defaults to 0. It is used only when no
                    // filePath extra is given.
                    int position = getIntent().getIntExtra("position", 0);
                    String filePath = getIntent().getStringExtra("filePath");
                    LogUtil.d("filePath = " + filePath);

                    // With a filePath, videos are merged in, all entries are sorted, and the start
                    // page is found by path, overriding the intent index. Without one, the pager
                    // shows photos only.
                    if (filePath != null) {

                        photoList.addAll(videoList);
                        //将列表按照文件的最后修改时间降序排列
                        Collections.sort(photoList, (firstFilePath, secondFilePath) -> {
                            File firstFile = new File(firstFilePath);
                            File secondFile = new File(secondFilePath);
                            long firstModified = firstFile.lastModified();
                            long secondModified = secondFile.lastModified();
                            return Long.compare(secondModified, firstModified);
                        });

                        // Falls back to page 0 when the path is not in the merged list.
                        position = getPositionFromFilePath(filePath);
                    }

                    // The sort reorders entries already shown, and getItemPosition's POSITION_NONE
                    // makes this call rebuild every page.
                    mViewPagerAdapter.notifyDataSetChanged();
                    mViewPager.setCurrentItem(position);
                    // Assigned directly so delete and share target this page even if no
                    // page-selected event follows.
                    currItem = position;
                    // The counter is one-based. For example, position 2 in a list of 10 shows
                    // "3/10".
                    countTextView.setText(currItem + 1 + "/" + photoList.size());
                    progressBar.setVisibility(View.GONE);
                });
            }

            @Override
            public void onDataLoadFailed(Exception e) {
                // On failure only the spinner is hidden. The lists keep whatever earlier callbacks
                // posted.
                SharedHandler.getInstance().getHandler().post(() -> progressBar.setVisibility(View.GONE));
            }
        });
    }

    /**
     * Linear search by string equality that returns the first match, or 0 when nothing matches.
     * For example, [a, b, c] with path b gives 1.
     */
    private int getPositionFromFilePath(String filePath) {
        int position = 0;
        for (int i = 0; i < photoList.size(); i++) {
            if (filePath.equals(photoList.get(i))) {
                position = i;
                break;
            }
        }
        return position;
    }

    private final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        public void onPageScrollStateChanged(int state) {
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        // Converts the pager's zero-based index to the one-based counter text.
        public void onPageSelected(int index) {
            countTextView.setText((index + 1) + "/" + photoList.size());
            currItem = index;
        }
    };
    /**
     * Nothing changes when the file is already missing from disk. Otherwise the entry is removed
     * and the pager is rebuilt through POSITION_NONE.
     */
    private void deleteFileOper(int index) {
        // 获取当前显示的文件路径
        String filePath = photoList.get(index);
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
            photoList.remove(index);

            mViewPagerAdapter.notifyDataSetChanged();

            // Announces the removal through MediaActivity's delete action.
            Intent intent = new Intent(MediaActivity.ACTION_DELETE_PHOTO);
            intent.putExtra("deletePosition", 0);
            sendBroadcast(intent);

            // The counter reuses currItem as it was before the removal.
            countTextView.setText((currItem + 1) + "/" + photoList.size());
        }
    }

    /**
     * Shares the single current file. The path is wrapped in a list because shareFiles takes a
     * list of paths.
     */
    private void shareFileOper(int index) {
        // 创建一个列表来存储要分享的文件的路径
        ArrayList<String> filesToShare = new ArrayList<>();
        filesToShare.add(String.valueOf(new File(photoList.get(index))));

        // 创建 FileShare 的实例
        FileShare fileShareInstance = new FileShare(this);
        // 使用分享功能
        fileShareInstance.shareFiles(filesToShare);
    }

    /**
     * Dispatches on the clicked view's id. Delete and share index photoList with currItem, so they
     * run only when the list is non-empty, and an empty list closes the screen instead.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.iv_ImagePager_Actionbar_Back) {
                // The page listener is detached before the screen closes.
                mViewPager.removeOnPageChangeListener(onPageChangeListener);
                onBackPressed();
            } else if (viewId == R.id.iv_Actionbar_Bottom_Delete) {
                if (photoList.size() > 0) {
                    deleteFileOper(currItem);
                } else {
                    onBackPressed();
                }
            } else if (viewId == R.id.iv_Actionbar_Bottom_Share) {
                if (photoList.size() > 0) {
                    shareFileOper(currItem);
                } else {
                    onBackPressed();
                }
            }
        }
    };

    /**
     * The page count comes from photoList. Each page inflates a new view showing one file, with a
     * play button when the file is a video.
     */
    class SamplePagerAdapter extends PagerAdapter {
        private final LayoutInflater inflater;

        SamplePagerAdapter() {
            inflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return photoList.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // 加载自定义布局
            View view = inflater.inflate(R.layout.item_imagepager, container, false);
            final PhotoView imageView = view.findViewById(R.id.image);
            final ProgressBar spinner = view.findViewById(R.id.loading);
            ImageView playButton = view.findViewById(R.id.video_play);
            // 获取当前位置的文件路径
            String filePath = photoList.get(position);
            Uri uri = Uri.fromFile(new File(filePath));
            // Builds the URI string the image loader receives from the file Uri's scheme,
            // authority and path.
            String url = uri.getScheme() + "://" + uri.getAuthority() + uri.getPath();

            // Videos get a play button that opens the player. The image loader is still given the
            // same URI for both kinds of file.
            if (isVideoFile(filePath)) {
                // 如果是视频文件
                // 显示播放按钮
                playButton.setVisibility(View.VISIBLE);
                playButton.setOnClickListener(v -> playVideo(filePath));
            } else {
                // 如果是图片文件
                playButton.setVisibility(View.GONE);
            }

            // The per-page spinner is shown when loading starts and hidden on failure or
            // completion.
            imageLoader.displayImage(url, imageView, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    spinner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    String message;
                    // Maps the loader's failure type to a short toast message. Any other type
                    // shows "Unknown error".
                    switch (failReason.getType()) {
                        case IO_ERROR:
                            message = "Input/Output error";
                            break;
                        case DECODING_ERROR:
                            message = "Image can't be decoded";
                            break;
                        case NETWORK_DENIED:
                            message = "Downloads are denied";
                            break;
                        case OUT_OF_MEMORY:
                            message = "Out Of Memory error";
                            break;
                        default:
                            message = "Unknown error";
                            break;
                    }
                    Toast.makeText(ImagePagerActivity.this, message, Toast.LENGTH_SHORT).show();
                    spinner.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    spinner.setVisibility(View.GONE);
                }
            });

            // Each tap on the photo shows the bottom bar and restarts the hide countdown.
            imageView.setOnPhotoTapListener((view1, x, y) -> {
                layoutActionbarBottom.setVisibility(View.VISIBLE);
                startActionbarTimer();
            });

            container.addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the pager that no old page is still valid. After a delete or a
            // sort, every page is destroyed and rebuilt against the current list.
            return POSITION_NONE;
        }
    }

    private void startActionbarTimer() {
        // The video player opened from here clears the shared handler when it closes, after this
        // screen is back: claim it again so the hide message reaches this screen.
        SharedHandler.getInstance().setMessageInterface(this);
        // Cancelling the pending task lets repeated taps extend the window. A tap at 0 s and
        // another at 2 s hide the bar at about 4.5 s.
        if((mTimerTask != null) && (!mTimerTask.isDone())){
            mTimerTask.cancel(true);
        }
        mTimerTask = MyThreadPool.THREAD_POOL_EXECUTOR.submit(() -> {
            try {
                Thread.sleep(2500);
                // Message 0 is the only value handleCustomMessage acts on.
                SharedHandler.getInstance().getHandler().sendEmptyMessage(0);
            } catch (InterruptedException e) {
                // A cancel lands here during the sleep, so the task ends without sending the hide
                // message.
                Thread.currentThread().interrupt();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key shows the bar the same way a tap does.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            layoutActionbarBottom.setVisibility(View.VISIBLE);
            startActionbarTimer();
        }
        // Returning the superclass result keeps default handling for every key, including menu.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void handleCustomMessage(Message msg) {
        // INVISIBLE hides the bar but keeps its layout space. Other message codes are ignored.
        if (msg.what == 0) {
            layoutActionbarBottom.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Takes the text after the last dot, lowercased, so "clip.MP4" counts as video. With no dot,
     * lastIndexOf returns -1 and the whole string is compared.
     */
    private boolean isVideoFile(String filePath) {
        String fileExtension = filePath.substring(filePath.lastIndexOf(".") + 1).toLowerCase();
        return "mp4".equals(fileExtension) || "avi".equals(fileExtension) || "mkv".equals(fileExtension);
    }

    /**
     * The player receives the file path under the "video" extra.
     */
    private void playVideo(String filePath) {
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        intent.putExtra("video", filePath);
        startActivity(intent);
    }
}
