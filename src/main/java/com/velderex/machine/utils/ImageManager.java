/*
 * Loads bitmaps into ImageViews off the UI thread. It checks a memory cache first, then a file
 * cache, then the web, using a small thread pool. mImageViews holds the latest url requested for
 * each view, so results for an older url are dropped. mTaskQueue holds in-flight tasks so that a
 * second request for the same url attaches its view to the existing task instead of loading again.
 * initContext must run before any load, and it must run again after destroy.
 */
package com.velderex.machine.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageManager {

    /**
     * 图片缓存
     */
    private MemoryCache mMemoryCache;//内存缓存
    private FileCache mFileCache;//文件缓存

    /**
     * 线程相关
     */
    private static final int THREAD_COUNT = 3;

    private ExecutorService mExecutorService;

    /**
     * Weak keys let discarded views be collected. The wrapper is synchronized because the UI
     * thread writes the map and pool threads read it.
     */
    private Map<ImageView, String> mImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    /**
     * Every access is guarded by synchronizing on this list itself.
     */
    private List<LoadPhotoTask> mTaskQueue = new ArrayList<LoadPhotoTask>();

    /**
     * 实例化(单例模式)
     */
    private ImageManager() {
    }

    public static ImageManager getInstance() {
        return ImageManagerHolder.instance;
    }


    private static class ImageManagerHolder {
        private static ImageManager instance = new ImageManager();
    }

    public void initContext(Context context) {
        mMemoryCache = new MemoryCache();
        mFileCache = new FileCache(context);
        // One core thread handles work. Extra threads, up to 3, are added only once the 100-slot
        // queue is full, and they end after 3 idle seconds. Beyond that, execute throws
        // RejectedExecutionException.
        mExecutorService = new ThreadPoolExecutor(1, THREAD_COUNT, 3, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(100));
    }

    /**
     * 加载图片
     */
    public Bitmap loadBitmap(ImageView imageview, String url) {
        return loadBitmap(imageview, url, null);
    }

    /**
     * A memory-cache hit is returned at once and also posted to the view on the UI thread. A miss
     * returns null and starts an async load. When act is null, the view's context must be an
     * Activity, because it is cast. An empty or null url returns null without recording the view.
     */
    public Bitmap loadBitmap(ImageView imageview, String url, Activity act) {
        Bitmap bitmap = null;
        if (url == null || url.equals("")) {
            return bitmap;
        }
        // Recorded before the lookup, so a pending load for an older url on this view sees the
        // mismatch and skips displaying.
        mImageViews.put(imageview, url);

        bitmap = mMemoryCache.get(url);
        if (bitmap == null) {//从网络获图
            enqueueLoadPhoto(url, imageview, act);
        } else {//图片缓存在内存中
            BitmapDisplayer bd = new BitmapDisplayer(bitmap, imageview, url);
            if (act == null) {
                act = (Activity) imageview.getContext();
            }
            act.runOnUiThread(bd);
        }
        return bitmap;
    }

    private void enqueueLoadPhoto(String url,
                                   ImageView imageView, Activity act) {
        if (isTaskExisted(url, imageView)) {
            return;
        }
        //保存task的url和imageview的对应关系
        LoadPhotoTask task = new LoadPhotoTask(url, imageView, act);
        synchronized (mTaskQueue) {
            mTaskQueue.add(task);
        }
        //交给线程池管理
        try {
            mExecutorService.execute(task);
        } catch (RejectedExecutionException e) {
            // The pool is full: the url is left to a later request.
            removeTask(task);
        }
    }

    /**
     * Matches by url only. On a match it attaches the view to that task as a side effect.
     */
    private boolean isTaskExisted(String url, ImageView imageView) {

        synchronized (mTaskQueue) {
            int size = mTaskQueue.size();
            for (int i = 0; i < size; i++) {
                LoadPhotoTask task = mTaskQueue.get(i);
                if (task != null && task.getUrl().equals(url)) {
                    task.addAssocView(imageView);
                    return true;
                }
            }
            return false;
        }
    }

    private Bitmap getBitmapByUrl(String url) {
        // ImageUtil decodes the cached file if there is one; otherwise it downloads into that same
        // file. The result may be null.
        File f = mFileCache.getFile(url);

        //先从文件缓存中查找是否有
        Bitmap b = ImageUtil.decodeFile(f);
        if (b != null) {
            return b;
        }

        //最后从指定的url中下载
        return ImageUtil.loadBitmapFromWeb(url, f);
    }

    /**
     * True when the view now maps to another url or to none, meaning this load is stale for it.
     */
    private boolean imageViewReused(ImageView imageView, String url) {
        String tag = mImageViews.get(imageView);
        if (tag == null || !tag.equals(url)) {
            return true;
        }
        return false;
    }

    private void removeTask(LoadPhotoTask task) {
        synchronized (mTaskQueue) {
            mTaskQueue.remove(task);
        }
    }

    /**
     * The caches stay, empty, for running tasks and for a later initContext.
     */
    public void destroy() {
        // After this the pool is gone, so initContext must run again before a load that misses the
        // memory cache.
        mMemoryCache.clear();
        mImageViews.clear();
        mTaskQueue.clear();

        mExecutorService.shutdown();
        mExecutorService = null;
    }

    /**
     * 显示bitmap
     */
    class BitmapDisplayer implements Runnable {
        private Bitmap bitmap;
        private ImageView imageView;
        private String url;

        public BitmapDisplayer(Bitmap b, ImageView imageView, String url) {
            super();
            bitmap = b;
            this.imageView = imageView;
            this.url = url;
        }

        @Override
        public void run() {
            // Runs on the UI thread. It skips a view rebound to another url since it was posted,
            // and a null bitmap leaves the view unchanged.
            if (imageViewReused(imageView, url)) {
                return;
            }
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * 加载图片
     */
    class LoadPhotoTask implements Runnable {
        private String url;
        private ImageView imageView;
        private Activity act;
        /**
         * Views that asked for the same url while this task was pending. Each gets its own
         * displayer.
         */
        private List<ImageView> assocList;

        LoadPhotoTask(String url, ImageView imageView, Activity act) {
            this.url = url;
            this.imageView = imageView;
            this.act = act;
            assocList = new ArrayList<ImageView>();
        }

        @Override
        public void run() {
            // When the main view was rebound, the task leaves the queue first. It loads anyway
            // only if other views are waiting.
            if (imageViewReused(imageView, url)) {
                removeTask(this);
                // Views attached to this task for the same url still wait for the bitmap.
                if (assocList.isEmpty()) {
                    return;
                }
            }
            Bitmap bmp = getBitmapByUrl(url);
            // Cached before display, so later requests for this url are answered from memory.
            mMemoryCache.put(url, bmp);

            if (!imageViewReused(imageView, url)) {
                BitmapDisplayer bd = new BitmapDisplayer(bmp, imageView, url);
                Activity a = act;
                if (a == null) {
                    a = (Activity) imageView.getContext();

                }
                // Posted to the UI thread because views may only be changed there.
                a.runOnUiThread(bd);
            }
            // Removed first, so that no view is attached to this task while the list is walked.
            removeTask(this);
            for (ImageView imgView : assocList) {
                BitmapDisplayer bd = new BitmapDisplayer(bmp, imgView, url);
                Activity a = act;
                if (a == null) {
                    a = (Activity) imgView.getContext();
                }
                a.runOnUiThread(bd);
            }
            // Emptied so the finished task holds no views.
            clearAssocView();
        }

        public String getUrl() {
            return url;
        }

        public void addAssocView(ImageView imageView) {
            synchronized (assocList) {
                assocList.add(imageView);
            }
        }

        private void clearAssocView() {
            assocList.clear();
        }
    }
}
