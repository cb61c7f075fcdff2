/*
 * Loads images by URL into ImageViews through an in-memory LruCache of bitmaps, a DiskLruCache and
 * a separate download directory for images kept permanently. Callers push ImageRef requests onto a
 * stack through queueImage, and sendRequest hands one request at a time to a background
 * HandlerThread while recording it in a FIFO request queue. The loader thread tries the disk
 * cache, then a local file for URLs containing "dcim", then the download directory, and finally
 * the network, filling the caches on success. It then posts a reply to a handler on the creating
 * thread, which sets the bitmap only if the view's tag still equals the request URL and starts the
 * next request. View tags carry the current URL and flags that choose image source versus
 * background and whether to fade in.
 */
package com.ximalaya.subting.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.view.RoundedImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * 图片管理工具
 **/
public class ImageManager2 {
    /**
     * MSG_REQUEST goes to the loader thread, MSG_REPLY comes back to the creating thread's
     * handler, and MSG_STOP makes the loader thread's looper quit.
     */
    private final static int MSG_REQUEST = 1;
    private final static int MSG_REPLY = 2;
    private final static int MSG_STOP = 3;

    /**
     * Created lazily by sendRequest on the first request and bound to the "image_loader"
     * HandlerThread.
     */
    private Handler mImageLoaderHandler;
    private final static String DOWNLOAD_CACHE_DIR = AppConstants.CACHE_DIR;
    public LruCache<String, Bitmap> mMemoryCache;
    public DiskLruCache mDiskCache;
    private static final String DISK_CACHE_SUBDIR = "thumbnails";
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 20; // 20MB
    /**
     * Threshold on the estimated decoded size (width * height * 4 bytes): 800x500 gives exactly
     * 1,600,000 and decodes at full size, while 800x600 gives 1,920,000 and decodes at half size
     * as 400x300.
     */
    private int bitmapSizeMax = 1600000;
    /**
     * Used as a stack, so the newest request is served first, which favours the views most
     * recently asked for.
     */
    private Stack<ImageRef> mImageQueue = new Stack<ImageRef>();
    /**
     * queueImage drops the oldest entries until the size is at most 50 and then pushes, so the
     * stack can hold 51 entries at most.
     */
    private int mImageQueueMaxSize = 50;
    /**
     * Holds requests already handed to the loader. Only one is in flight at a time, so the head is
     * always the one the next MSG_REPLY answers.
     */
    private Queue<ImageRef> mRequestQueue = new LinkedList<ImageRef>();
    /**
     * True when no request is in flight. It is cleared by sendRequest and set again by the reply
     * handler.
     */
    private boolean mImageLoaderIdle = true;
    /**
     * Set on the loader thread when a bitmap was just made from a network fetch or a local
     * thumbnail, and read and reset by the reply handler to choose a fade-in.
     */
    private boolean isFromNet = false;
    private static MyApplication myapp;
    private static ImageManager2 imageManager;

    /**
     * Returns the shared instance, creating it on first use from the application object, not the
     * caller's context. A null context falls back to the application's static accessor, and both
     * paths cast to MyApplication.
     */
    public static ImageManager2 from(Context context) {
        if (myapp == null) {
            if (context != null) {
                myapp = (MyApplication) context.getApplicationContext();
            } else {
                myapp = (MyApplication) MyApplication.getMyApplicationContext();
            }
        }
        if (imageManager == null){
            synchronized (ImageManager2.class){
                imageManager = new ImageManager2(myapp);

            }
        }
        return imageManager;
    }

    /**
     * Sizes the memory cache at one eighth of the app's memory class, with the class capped at 32
     * MB and defaulting to 32 if the lookup throws. For example, a class of 24 gives 3,145,728
     * bytes and anything from 32 upward gives 4,194,304.
     */
    private ImageManager2(Context context) {
        // 防止内存超限，最大内存设置为32M
        int MAX_MEM = 32;
        try {
            MAX_MEM = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        } catch (Exception e) {
        }
        if (MAX_MEM > 32) {
            MAX_MEM = 32;
        }

        int max = 1024 * 1024 * MAX_MEM / 8;// 1/8 phone memory

        mMemoryCache = new LruCache<String, Bitmap>(max) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Reports each bitmap's size in bytes, so the cache limit is a byte budget. A
                // 200x200 ARGB_8888 bitmap counts as 800 * 200 = 160,000.
                return (bitmap.getRowBytes() * bitmap.getHeight());
            }
        };

        // The disk cache lives in a "thumbnails" subdirectory chosen by DiskLruCache and is capped
        // at 20 MB.
        File cacheDir = DiskLruCache.getDiskCacheDir(context,
                DISK_CACHE_SUBDIR);
        mDiskCache = DiskLruCache.openCache(context, cacheDir, DISK_CACHE_SIZE);
    }

    /**
     * 图片下载并加入缓存中(暂不加载到view中)
     *
     * @param url
     */
    public void downLoadBitmap(String url) {
        if (!TextUtils.isEmpty(url)) {
            // A request with no view tells the loader thread to only download into the permanent
            // directory. Empty or null URLs are ignored.
            ImageRef imageRef = new ImageRef(null, url, -1);
            queueImage(imageRef);
        }
    }


    public void displayImage(ImageView imageView, String url, int resId) {
        displayImage(imageView, url, resId, false, false);
    }

    public void displayImage(ImageView imageView, String url, int resId, boolean isSavePermanent, boolean isLoadFast) {
        // Skips the whole call when the view is already tagged with this URL, so a view being
        // rebound to the same image is neither reset nor reloaded.
        if (imageView != null && (imageView.getTag() == null || !imageView.getTag().toString().equals(url))) {

            if (resId >= 0) {
                // The default_in_src tag puts the placeholder in the image source. Otherwise it is
                // set as background only if none exists, and the image is cleared or the
                // placeholder is also set as background when show_in_backGround is tagged.
                if (imageView.getTag(R.id.default_in_src) != null) {
                    imageView.setImageDrawable(imageView.getResources().getDrawable(resId));
                } else {
                    if (imageView.getBackground() == null) {
                        imageView.setBackgroundResource(resId);
                    }
                    if (imageView.getTag(R.id.show_in_backGround) == null) {
                        imageView.setImageDrawable(null);
                    } else {
                        imageView.setBackground(imageView.getResources().getDrawable(resId));
                    }
                }
            }

            // The placeholder is applied even for an empty URL, and the method returns before
            // tagging or loading.
            if (url == null || url.equals("")) {
                return;
            }

            // The tag records which URL the view should show. The reply handler compares against
            // it to drop results for views that were reused meanwhile.
            imageView.setTag(url);

            Bitmap bitmap = mMemoryCache.get(url);
            // With isLoadFast, the permanent download file is decoded on the caller's thread
            // before falling back to the queue.
            if (bitmap == null && isLoadFast) {
                bitmap = loadBitmapFromDownLoadCache(url);
            }
            if (bitmap != null) {
                // On a memory or download-file hit, the view is cleared and the bitmap is set with
                // a fade, unless the view's img_load_istran tag says otherwise.
                imageView.setImageDrawable(null);
                setImageBitmap(imageView, bitmap, true);
            } else {
                ImageRef imageRef = new ImageRef(imageView, url, resId, isSavePermanent);
                queueImage(imageRef);
            }
        }
    }

    public void displayImage(ImageView imageView, String url, int resId, int width, int height) {
        displayImage(imageView, url, resId, width, height, false);
    }

    /**
     * Unlike the other overload, this one does not skip views already tagged with the URL and only
     * sets a background placeholder. Both the lookup and the request use the sized cache key.
     */
    public void displayImage(ImageView imageView, String url, int resId, int width,
                             int height, boolean isSavePermanent) {
        if (imageView != null) {
            if (resId >= 0) {
                if (imageView.getBackground() == null) {
                    imageView.setBackgroundResource(resId);
                }
            }

            if (url == null || url.equals("")) {
                return;
            }

            imageView.setTag(url);

            Bitmap bitmap = mMemoryCache.get(url + width + height);
            if (bitmap != null) {
                setImageBitmap(imageView, bitmap, true);
            } else {
                ImageRef imageRef = new ImageRef(imageView,
                        url, resId, width, height, isSavePermanent);
                queueImage(imageRef);
            }
        }
    }

    /**
     * One pending load. A null imageView means download-only, zero width or height means full
     * size, and isSavePermanent sends a network result to the download directory instead of the
     * disk cache.
     */
    class ImageRef {
        ImageView imageView;
        String url;
        int resId;
        int width = 0;
        int height = 0;
        boolean isSavePermanent = false;

        ImageRef(ImageView imageView, String url, int resId) {
            this.imageView = imageView;
            this.url = url;
            this.resId = resId;
        }

        ImageRef(ImageView imageView, String url, int resId, int width,
                 int height) {
            this.imageView = imageView;
            this.url = url;
            this.resId = resId;
            this.width = width;
            this.height = height;
        }

        ImageRef(ImageView imageView, String url, int resId, int width,
                 int height, boolean isSavePermanent) {
            this.imageView = imageView;
            this.url = url;
            this.resId = resId;
            this.width = width;
            this.height = height;
            this.isSavePermanent = isSavePermanent;
        }

        ImageRef(ImageView imageView, String url, int resId,
                 boolean isSavePermanent) {
            this.imageView = imageView;
            this.url = url;
            this.resId = resId;
            this.isSavePermanent = isSavePermanent;
        }
    }

    public void queueImage(ImageRef imageRef) {
        // Remove earlier requests for the same view
        Iterator<ImageRef> iterator = mImageQueue.iterator();
        // Keeps only the newest request per view, so a recycled view loads just its latest URL.
        // Because views are compared by reference, a download-only request with a null view also
        // removes every other pending download-only request.
        while (iterator.hasNext()) {
            ImageRef ir = iterator.next();
            if (ir.imageView == imageRef.imageView) {
                iterator.remove();
            }
        }

        // Progressively reduce the queue size to combat running out of memory
        while (mImageQueue.size() > mImageQueueMaxSize) // 默认的queue大小是50
        {
            // Index 0 is the bottom of the stack, so the oldest requests are the ones dropped.
            mImageQueue.remove(0);
        }

        mImageQueue.push(imageRef);

        sendRequest();
    }

    private void sendRequest() {
        if (mImageLoaderHandler == null) {
            HandlerThread thread = new HandlerThread("image_loader");
            thread.start();
            mImageLoaderHandler = new ImageLoaderHandler(thread.getLooper());
        }
        // Only one request is in flight at a time. The reply handler resets the idle flag and
        // calls back here to pop the next one.
        if (mImageLoaderIdle && mImageQueue.size() > 0) {
            ImageRef imageRef = mImageQueue.pop();

            Message message = mImageLoaderHandler.obtainMessage(MSG_REQUEST,
                    imageRef);
            mImageLoaderHandler.sendMessage(message);

            mImageLoaderIdle = false;
            // Recorded after sending so that the reply handler can pair the MSG_REPLY with its
            // request in FIFO order.
            mRequestQueue.add(imageRef);

        }
    }

    class ImageLoaderHandler extends Handler {
        public ImageLoaderHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the loader thread. Every MSG_REQUEST path ends in exactly one MSG_REPLY, even
         * for a null URL, a download-only request, a wrong payload or a failed load, which keeps
         * mRequestQueue aligned and the loop moving.
         */
        public void handleMessage(Message msg) {
            Bitmap bitmap = null;

            if (msg != null) {
                switch (msg.what) {
                    case MSG_REQUEST:
                        if (msg.obj != null && msg.obj instanceof ImageRef) {
                            ImageRef imageRef = (ImageRef) msg.obj;
                            String url = imageRef.url;
                            if (url == null) {
                                mImageManagerHandler.obtainMessage(MSG_REPLY).sendToTarget();
                                return;
                            }

                            if (imageRef.imageView == null) {
                                try {
                                    downLoadBitmap(url, imageRef.width, imageRef.height);
                                } catch (Exception e) {
                                    Logger.e("DOWNLOAD_BITMAP",e.getMessage());
                                }
                                mImageManagerHandler.obtainMessage(MSG_REPLY).sendToTarget();
                                return;
                            }
                            // The disk cache is read under the bare URL. A hit is copied into
                            // memory under the sized key when both width and height are set, and
                            // under the URL otherwise, without replacing an existing entry.
                            bitmap = mDiskCache.get(url);
                            if (bitmap != null) {
                                if (imageRef.width != 0 && imageRef.height != 0) {
                                    if (mMemoryCache.get(url + imageRef.width
                                            + imageRef.height) == null) {
                                        mMemoryCache.put(url + imageRef.width
                                                + imageRef.height, bitmap);
                                    }
                                } else {
                                    if (mMemoryCache.get(url) == null) {
                                        mMemoryCache.put(url, bitmap);
                                    }
                                }
                            }

                            // URLs containing "dcim" in any case are treated as local file paths.
                            // Decoding the bounds first gives the size estimate that picks
                            // inSampleSize 2 for large photos, halving each side and quartering
                            // the memory.
                            if (bitmap == null
                                    && url.toLowerCase().contains("dcim")) {
                                String dir = url;

                                // Decode image size
                                BitmapFactory.Options o = new BitmapFactory.Options();
                                o.inSampleSize = 1;
                                o.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(dir, o);

                                int s = o.outHeight * o.outWidth * 4;

                                if (s > bitmapSizeMax) { // 如果bitmap的大小超过bitmapSizeMax，则加载bitmap的时候就缩减它。
                                    o.inSampleSize = 2;
                                }
                                o.inJustDecodeBounds = false;

                                // load bitmap
                                Bitmap bitmaptmp = BitmapFactory.decodeFile(dir, o);
                                if (imageRef.width != 0 && imageRef.height != 0) {
                                    // OPTIONS_RECYCLE_INPUT lets ThumbnailUtils recycle the
                                    // intermediate full decode once the thumbnail is cut.
                                    bitmap = ThumbnailUtils.extractThumbnail(bitmaptmp,
                                            imageRef.width,
                                            imageRef.height,
                                            ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                                    isFromNet = true;
                                } else {
                                    bitmap = bitmaptmp;
                                }

                                if (bitmap != null) {
                                    if (imageRef.width != 0 && imageRef.height != 0) {
                                        if (mMemoryCache.get(url + imageRef.width
                                                + imageRef.height) == null) {
                                            mMemoryCache.put(url + imageRef.width
                                                    + imageRef.height, bitmap);
                                        }
                                    } else {
                                        if (mMemoryCache.get(url) == null) {
                                            mMemoryCache.put(url, bitmap);
                                        }
                                    }
                                }

                            }

                            if (bitmap == null) {
                                // Falls back to the permanent download file, decoded at full size
                                // with no sampling.
                                bitmap = loadBitmapFromDownLoadCache(url);
                                if (bitmap != null) {
                                    if (imageRef.width != 0 && imageRef.height != 0) {
                                        if (mMemoryCache.get(url + imageRef.width
                                                + imageRef.height) == null) {
                                            mMemoryCache.put(url + imageRef.width
                                                    + imageRef.height, bitmap);
                                        }
                                    } else {
                                        if (mMemoryCache.get(url) == null) {
                                            mMemoryCache.put(url, bitmap);
                                        }
                                    }
                                }
                            }
                            if (bitmap == null) {
                                try {
                                    //fix out of memory
                                    try {
                                        // Network path: a 1000x800 image estimates to 3,200,000
                                        // bytes, above the threshold, so it decodes at 500x400
                                        // before any thumbnail step. An OutOfMemoryError is
                                        // swallowed and leaves bitmap null, and other exceptions
                                        // are logged.
                                        byte[] data = loadByteArrayFromNetwork(url);
                                        if (data != null) {
                                            // Decode image size
                                            BitmapFactory.Options o = new BitmapFactory.Options();
                                            o.inSampleSize = 1;
                                            o.inJustDecodeBounds = true;
                                            BitmapFactory.decodeByteArray(data, 0, data.length, o);

                                            int s = o.outHeight * o.outWidth * 4;
                                            if (s > bitmapSizeMax) { // 如果bitmap的大小超过bitmapSizeMax，则加载bitmap的时候就缩减它。
                                                o.inSampleSize = 2;
                                            }
                                            o.inJustDecodeBounds = false;

                                            // load bitmap
                                            Bitmap bitmaptmp = BitmapFactory.decodeByteArray(data, 0,
                                                    data.length, o);
                                            if (imageRef.width != 0 && imageRef.height != 0) {
                                                bitmap = ThumbnailUtils.extractThumbnail(bitmaptmp,
                                                        imageRef.width,
                                                        imageRef.height,
                                                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                                            } else {
                                                bitmap = bitmaptmp;
                                            }

                                            if (bitmap != null && url != null) {
                                                if (imageRef.width != 0 && imageRef.height != 0) {
                                                    // Permanent saves are named from the URL alone even
                                                    // for sized requests. Other results go to the disk
                                                    // cache under the same key used in memory, and the
                                                    // memory entry is always overwritten.
                                                    if (imageRef.isSavePermanent) {
                                                        saveBitmapPermanent(bitmap, url);
                                                    } else {
                                                        mDiskCache.put(url + imageRef.width
                                                                + imageRef.height, bitmap);
                                                    }
                                                    mMemoryCache.put(url + imageRef.width
                                                            + imageRef.height, bitmap);
                                                } else {
                                                    if (imageRef.isSavePermanent) {
                                                        saveBitmapPermanent(bitmap, url);
                                                    } else {
                                                        mDiskCache.put(url, bitmap);
                                                    }
                                                    mMemoryCache.put(url, bitmap);
                                                }

                                                isFromNet = true;
                                            }
                                        }
                                    } catch (OutOfMemoryError e) {
                                    }
                                } catch (Exception e) {
                                    Logger.log("MSG_REQUEST:" + e.toString());
                                }
                            }
                        }
                        if (mImageManagerHandler != null) {
                            Message message = mImageManagerHandler.obtainMessage(
                                    MSG_REPLY, bitmap);
                            mImageManagerHandler.sendMessage(message);
                        }
                        break;
                    case MSG_STOP:
                        Looper.myLooper().quit();
                        break;
                }
            }
        }
    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that builds the instance. That thread must have a Looper.
     */
    private Handler mImageManagerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    case MSG_REPLY:
                        // remove() would throw on an empty queue. The one-reply-per-request rule
                        // keeps it non-empty here.
                        ImageRef imageRef = mRequestQueue.remove();
                        if (imageRef != null && imageRef.imageView != null && imageRef.imageView.getTag() != null) {
                            if (imageRef.url != null) {
                                if (msg.obj instanceof Bitmap && msg.obj != null) {
                                    Bitmap bitmap = (Bitmap) msg.obj;
                                    // Only sets the bitmap if the view still wants this URL. A
                                    // view rebound to another URL during the load is left
                                    // untouched.
                                    if (imageRef.url.equals((String) imageRef.imageView.getTag())) {
                                        setImageBitmap(imageRef.imageView, bitmap, isFromNet);
                                        isFromNet = false;
                                    }
                                } else {
                                    // Clearing the tag on failure lets a later displayImage for
                                    // the same URL pass the tag check and retry.
                                    imageRef.imageView.setTag(null);
                                }
                            }
                        }
                        break;
                }
            }
            // Marks the loader free before asking sendRequest for the next request. It runs for
            // any message this handler receives.
            mImageLoaderIdle = true;

            // Send a request to start loading the next image in the queue (if there is one)
            if (mImageLoaderHandler == null) {
                return;
            }

            sendRequest();
        }
    };


    /**
     * A Boolean img_load_istran tag on the view overrides the caller's fade choice, and a
     * RoundedImageView is always set directly without a transition.
     */
    private void setImageBitmap(ImageView imageView, Bitmap bitmap, boolean isTran) {
        boolean isTranLoad = false;
        if (imageView.getTag(R.id.img_load_istran) != null) {
            isTranLoad = (boolean) imageView.getTag(R.id.img_load_istran);
        } else {
            isTranLoad = isTran;
        }
        if (isTranLoad && !(imageView instanceof RoundedImageView)) {
            // Cross-fades from a ColorDrawable layer to the bitmap over 300 ms. The
            // show_in_backGround tag routes the result to the background instead of the image
            // source.
            TransitionDrawable td = new TransitionDrawable(
                    new Drawable[]{new ColorDrawable(android.R.color.transparent),
                            new BitmapDrawable(bitmap)});
            td.setCrossFadeEnabled(true);
            if (imageView.getTag(R.id.show_in_backGround) == null) {
                imageView.setImageDrawable(td);
            } else {
                imageView.setBackgroundDrawable(td);
            }

            td.startTransition(300);
        } else {
            if (imageView.getTag(R.id.show_in_backGround) == null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
            }
        }
    }


    /**
     * Returns null when storage is unavailable, the URL is empty or has no '.', the file does not
     * exist, or decoding runs out of memory.
     */
    private Bitmap loadBitmapFromDownLoadCache(String url) {
        Bitmap bitmap = null;
        String filePath = getSavePermanentPath(url);
        if (!TextUtils.isEmpty(filePath)) {
            try {
                File file = new File(filePath);
                if (file.exists()) {
                    bitmap = BitmapFactory.decodeFile(filePath);
                }
            } catch (OutOfMemoryError oom) {
            }

        }
        return bitmap;
    }

    /**
     * Removes the permanent file for the URL, if any. Resolving the path may create the download
     * directory as a side effect.
     */
    public void deleteBitmapFromDownloadCache(String url) {
        String filePath = getSavePermanentPath(url);
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * 清除缓存
     */
    public void clearDownloadCache() {
        // Does nothing when storage is unavailable.
        if (!StorageUtils.isInternalSDcardAvaliable()) {
            return;
        }

        File file = new File(DOWNLOAD_CACHE_DIR);
        DiskLruCache.clearCache(file);
    }


    /**
     * Runs on the loader thread for download-only requests and returns early when no path can be
     * built or the file already exists. It reuses a cached bitmap under the key matching the size
     * before fetching, and saveBitmapPermanent ignores a null result.
     */
    private void downLoadBitmap(String url, int width, int height)
            throws FileNotFoundException, IOException {
        Bitmap bitmap = null;

        String filePath = getSavePermanentPath(url);
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        File file = new File(filePath);
        if (file.exists()) {
            return;
        }

        // Either dimension being zero selects the full-size key, matching how the loader thread
        // stores full-size bitmaps.
        if (width == 0 || height == 0) {
            bitmap = mMemoryCache.get(url);
        } else {
            bitmap = mMemoryCache.get(url + width + height);
        }
        if (bitmap == null) {
            if (width == 0 || height == 0) {
                bitmap = mDiskCache.get(url);
            } else {
                bitmap = mDiskCache.get(url + width + height);
            }
        }
        if (bitmap == null) {
            byte[] data = loadByteArrayFromNetwork(url);
            if (data != null) {
                // Decode image size
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inSampleSize = 1;
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, o);
                int s = o.outHeight * o.outWidth * 4;
                if (s > bitmapSizeMax) { // 如果bitmap的大小超过bitmapSizeMax，则加载bitmap的时候就缩减它。
                    o.inSampleSize = 2;
                }
                o.inJustDecodeBounds = false;

                // load bitmap
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, o);
                if (width != 0 && height != 0) {
                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
                            ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                }
            }
        }

        saveBitmapPermanent(bitmap, url);
    }

    /**
     * Returns DOWNLOAD_CACHE_DIR, a separator and the name from urlToFileName, creating the
     * directory if needed. It returns null without storage, for an empty URL, or when the URL has
     * no '.'.
     */
    private String getSavePermanentPath(String url) {
        if (!StorageUtils.isInternalSDcardAvaliable()) {
            return null;
        }
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String fileName = urlToFileName(url);
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        File targetDir = new File(DOWNLOAD_CACHE_DIR);
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        String filePath = DOWNLOAD_CACHE_DIR + File.separator + fileName;
        return filePath;
    }


    /**
     * Does nothing for a null bitmap, a null disk cache or an unresolvable path. Otherwise
     * DiskLruCache writes the bitmap to the permanent path.
     */
    private void saveBitmapPermanent(Bitmap bitmap, String url) throws FileNotFoundException, IOException {
        if (bitmap != null) {
            if (mDiskCache != null) {
                String filePath = getSavePermanentPath(url);
                if (!TextUtils.isEmpty(filePath)) {
                    mDiskCache.writeBitmapToFile(bitmap, filePath, url);
                }
            }
        }
    }

    /**
     * 从网络下载一个图片
     *
     * @param url
     * @return
     */
    private byte[] loadByteArrayFromNetwork(String url) {
        // Issues a blocking GET through the application's shared HttpClient and returns the body
        // bytes. The status code is not checked, and any exception yields null.
        byte[] data = null;
        try {
            HttpGet get = new HttpGet(url);
            HttpResponse response = myapp.getHttpClient().execute(get);
            HttpEntity entity = response.getEntity();
            data = EntityUtils.toByteArray(entity);
        } catch (Exception e) {
            data = null;
        }

        return data;
    }

    /**
     * 下载图片
     *
     * @param url
     * @param path
     * @param filename
     * @return
     */
    public String downloadImage(String url, String path, String filename) throws FileNotFoundException {
        // The target file is path + filename with no separator added, so path must end with one,
        // e.g. "/sdcard/img/" + "a.jpg". mkdir creates only the last missing directory level.
        byte[] data = loadByteArrayFromNetwork(url);
        if (data == null) {
            return null;
        }

        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
        Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bm == null) {
            return null;
        }
        File myCaptureFile = new File(path + filename);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));

        // The image is re-encoded as JPEG at quality 80 whatever its source format.
        bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        try {
            bos.flush();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A failure while flushing or closing makes the method return an empty string. It
            // returns null when the fetch or decode fails, and FileNotFoundException propagates if
            // the file cannot be opened.
            path = "";
            filename = "";
        }
        return path + filename;
    }

    // 通过URL获取图片
    public final Bitmap getBitmapFromUrl(String url) {
        // Blocks the calling thread on the network and decodes at full size with no caching. It
        // returns null on any failure.
        Bitmap bitmap = null;

        byte[] data = loadByteArrayFromNetwork(url);
        if (data != null) {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }

        return bitmap;
    }


    /**
     * 将url转换为filename，避免相同文件名
     *
     * @param url
     * @return filename
     */
    public String urlToFileName(String url) {
        int urlLength = url.lastIndexOf('.');

        if (urlLength == -1) {
            return null;
        }
        StringBuilder plainTextIdSb = new StringBuilder();
        plainTextIdSb.append(MD5.md5(url)).append(url.substring(urlLength));

        return plainTextIdSb.toString();
    }

    public interface DisplayCompleteCallback {
        void onCompleteDisplay();
    }

    public void stop() {
        // Only clears pending requests. A request already on the loader thread still completes and
        // replies, and the loader thread keeps running.
        mImageQueue.clear();
    }

}
