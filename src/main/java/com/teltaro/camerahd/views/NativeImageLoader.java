/*
 * Loads thumbnails of local image and video files off the main thread and keeps them in one
 * process-wide memory cache keyed by path. loadNativeImage returns a cached Bitmap at once, or
 * returns null and queues a decode on the shared thread pool. The worker posts the result to
 * MyHandler on the main Looper, which calls the caller's callback, and then stores the Bitmap in
 * the cache. release empties the cache and shuts the pool down.
 */
package com.teltaro.camerahd.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;

import androidx.collection.LruCache;

import com.teltaro.camerahd.util.LogUtil;
import com.teltaro.camerahd.util.MyThreadPool;

import java.lang.ref.WeakReference;

public class NativeImageLoader {
    /**
     * Keys are file paths; sizes are counted in kilobytes, matching sizeOf.
     */
    private final LruCache<String, Bitmap> mMemoryCache;
    private static final NativeImageLoader mInstance = new NativeImageLoader();
    /**
     * Initialised after mInstance, since static fields run in textual order; the handler is bound
     * to the main Looper.
     */
    private static final MyHandler mHandler = new MyHandler(mInstance);

    private NativeImageLoader() {
        // This is the heap limit in kilobytes.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Uses an eighth of the heap, capped at 10240 KB. For example, a 256 MB heap gives 32768
        // KB, so the 10240 KB cap applies.
        int cacheSize = Math.min(maxMemory / 8, 10 * 1024);
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Computes bytes per row times rows, in KB. For example, a 400 x 300 ARGB_8888
                // bitmap is 1600 x 300 / 1024, which gives 468.
                return value.getRowBytes() * value.getHeight() / 1024;
            }
        };
    }

    /***
     * 获取单例模式
     * @return NativeImageLoader
     */
    public static NativeImageLoader getInstance() {
        return mInstance;
    }

    /***
     * 加载本地图片
     * @param type 加载类型
     * @param reqWidth 缩略图宽(未使用)
     * @param reqHeight 缩略图高(未使用)
     * @param path 图片路径
     * @param callBack 加载回调
     * @return Bitmap
     */
    public Bitmap loadNativeImage(LOAD_TYPE type, int reqWidth, int reqHeight, final String path, final NativeImageCallBack callBack) {
        // Ignores reqWidth and reqHeight and passes a null point, so images decode at full size.
        return this.loadNativeImage(type, path, null, callBack);
    }

    /***
     * 加载本地图片
     * @param type 加载类型
     * @param point 为null或宽高为0时,不缩放图片
     * @param path 图片路径
     * @param callBack 加载回调
     * @return Bitmap 缓存中的图片,不存在时返回null
     */
    public Bitmap loadNativeImage(LOAD_TYPE type, final String path, final Point point,
                                  final NativeImageCallBack callBack) {
        // On a cache hit the callback is not called; the caller must use the returned Bitmap.
        Bitmap bitmap = this.getBitmapFromMemCache(path);
        if (bitmap != null) {
            LogUtil.d("bitmap:" + bitmap);
            return bitmap;
        }
        LogUtil.d("path = " + path);
        //异步加载图片
        MyThreadPool.THREAD_POOL_EXECUTOR.setRejectedExecutionHandler((r, executor) -> LogUtil.d("任务失败"));
        if (bitmap == null) {
            MyThreadPool.THREAD_POOL_EXECUTOR.execute(() -> {
                Bitmap thumbnail;
                if (type == LOAD_TYPE.IMAGE) {
                    // With no point, both sizes are 0 and computeScale keeps full resolution.
                    thumbnail = decodeThumbBitmapForFile(path, (point == null ? 0 : point.x), (point == null ? 0 : point.y));
                } else {
                    // Videos always get a 200 x 140 frame, whatever point holds.
                    thumbnail = getVideoThumbnail(path, 200, 140, MediaStore.Video.Thumbnails.MINI_KIND);
                }
                Message msg = mHandler.obtainMessage();
                NativeImageLoader.MyData data = new NativeImageLoader.MyData();
                data.bitmap = thumbnail;
                data.callBack = callBack;
                data.path = path;
                msg.obj = data;
                // The callback runs on the main thread through MyHandler, even when thumbnail is
                // null because the file could not be decoded.
                mHandler.sendMessage(msg);
                //依然加入到内置缓存中
                addBitmapToMemoryCache(path, thumbnail);
            });
        }
        return bitmap;
    }

    /***
     * 添加缓存中
     */
    private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // Keeps any entry already stored and skips null results, because LruCache does not accept
        // null values.
        if (this.getBitmapFromMemCache(key) == null) {
            if (bitmap != null) {
                this.mMemoryCache.put(key, bitmap);
            }
        }
    }

    /***
     * 删除缓存中的图片
     */
    public void deleteBitmapFromMemoryCache(String key) {
        if (this.getBitmapFromMemCache(key) != null) {
            this.mMemoryCache.remove(key);
        }
    }

    /***
     * 从缓存中加载图片
     * @param key 图片路径
     * @return 返回缓存中找到的图片
     */
    public Bitmap getBitmapFromMemCache(String key) {
        return this.mMemoryCache.get(key);
    }

    /***
     * 从本地文件解析缩略图
     * @param path 路径
     * @param viewWidth 缩小宽度
     * @param viewHeight 缩小高度
     */
    private Bitmap decodeThumbBitmapForFile(String path, int viewWidth, int viewHeight) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        //设置inJustDecodeBounds为true后,不会解码图片,只会获取图片的相关信息
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        // The sample size comes from the bounds just read; BitmapFactory treats it as a power of 2
        // when decoding.
        opts.inSampleSize = computeScale(opts, viewWidth, viewHeight);
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, opts);
    }

    /***
     * 获取Bitmap缩小比例
     * @param options Options
     * @param viewWidth 缩小宽度
     * @param viewHeight 缩小高度
     */
    private int computeScale(BitmapFactory.Options options, int viewWidth, int viewHeight) {
        int inSampleSize = 1;
        // A zero target dimension means no scaling.
        if (viewWidth == 0 || viewHeight == 0) {
            return inSampleSize;
        }
        int bitmapWidth = options.outWidth;
        int bitmapHeight = options.outHeight;
        // 假如Bitmap的宽度或高度大于我们设定图片的View的宽高,则计算缩放比例.
        if (bitmapWidth > viewWidth || bitmapHeight > viewHeight) {
            int widthScale = Math.round((float) bitmapWidth / (float) viewWidth);
            int heightScale = Math.round((float) bitmapHeight / (float) viewHeight);
            // Takes the smaller ratio. For example, 4000 x 3000 into 400 x 300 gives 10, and 1000
            // x 500 into 300 x 300 gives round(3.33) = 3 and round(1.67) = 2, so the result is 2.
            inSampleSize = Math.min(widthScale, heightScale);
        }
        return inSampleSize;
    }

    /***
     * 根据路径生成缩略图
     * @param videoPath 视频路径
     * @param width 缩略图宽度
     * @param height 缩略图高度
     * @param kind MINI_KIND: 512 x 384，MICRO_KIND: 96 x 96
     */
    private Bitmap getVideoThumbnail(String videoPath, int width, int height, int kind) {
        Bitmap bitmap;
        // The frame is cropped to width x height, and OPTIONS_RECYCLE_INPUT recycles the first
        // bitmap.
        bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
        if (null != bitmap) {
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return bitmap;
    }

    /***
     * 释放资源
     */
    public void release() {
        synchronized (mMemoryCache) {
            // Drops every cached Bitmap.
            mMemoryCache.evictAll();
        }
        // shutdown lets queued decodes finish but rejects any submitted later.
        MyThreadPool.THREAD_POOL_EXECUTOR.shutdown();
    }

    /***
     * 当前加载项目目录类型主要是用来确定是加载图片还是视频文件
     */
    public enum LOAD_TYPE {
        IMAGE, VIDEO
    }

    /***
     * 加载图片回调
     */
    public interface NativeImageCallBack {
        void onImageLoader(Bitmap bitmap, String path);
    }

    /***
     * 发送到主线程的加载结果
     */
    public static class MyData {
        /** The decoded Bitmap, which may be null. */
        public Bitmap bitmap;
        /**
         * This callback is invoked on the main thread with bitmap and path.
         */
        public NativeImageCallBack callBack;
        public String path;
    }

    private static class MyHandler extends Handler {
        private final WeakReference<NativeImageLoader> mLoaderRef;

        /**
         * 构造方法
         *
         * @param loader 指定的NativeImageLoader对象
         */
        MyHandler(NativeImageLoader loader) {
            super(Looper.getMainLooper());
            mLoaderRef = new WeakReference<>(loader);
        }

        @Override
        public void handleMessage(Message msg) {
            // The loader serves only as a liveness check; MyData carries everything the callback
            // needs.
            NativeImageLoader loader = mLoaderRef.get();
            // Messages whose obj is not a MyData are ignored.
            if (loader != null && msg.obj instanceof MyData) {
                MyData data = (MyData) msg.obj;
                data.callBack.onImageLoader(data.bitmap, data.path);
            }
        }
    }
}
