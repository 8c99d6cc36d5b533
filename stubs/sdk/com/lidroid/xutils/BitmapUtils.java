/*
 * Stand-in for xUtils' image loader (com.lidroid.xutils.BitmapUtils), which no registry serves. It
 * loads an image address (http/https, "assets/..." or a file path) off the main thread, decodes it
 * in the configured bitmap format and shows it on the main thread: as the picture of an ImageView,
 * as the background of any other view. The loading image shows meanwhile, the failed image on
 * error. Decoded images are kept in a small memory cache shared by all instances.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BitmapUtils {

    private static final String TAG = "BitmapUtils";
    /**
     * Images are kept only in this memory cache, so each new process fetches them again; xUtils'
     * BitmapUtils also keeps a disk cache, on by default, that outlives the process.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private static final ExecutorService loaders = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });
    /** The address each view shows last, so that a late result for a reused view is dropped. */
    private static final Map<View, String> wanted = new WeakHashMap<View, String>();

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int loadingImage;
    private int failedImage;
    private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

    public BitmapUtils(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void configDefaultLoadingImage(int resId) {
        loadingImage = resId;
    }

    public void configDefaultLoadFailedImage(int resId) {
        failedImage = resId;
    }

    public void configDefaultBitmapConfig(Bitmap.Config config) {
        bitmapConfig = config;
    }

    /** Call on the main thread. */
    public void display(final View view, final String uri) {
        wanted.put(view, uri);
        Bitmap cached = uri == null ? null : cache.get(uri);
        if (cached != null) {
            show(view, cached);
            return;
        }
        if (uri == null || uri.length() == 0) {
            showResource(view, failedImage);
            return;
        }
        showResource(view, loadingImage);
        final Bitmap.Config config = bitmapConfig;
        final int failed = failedImage;
        loaders.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(uri, config);
                if (bitmap != null) {
                    cache.put(uri, bitmap);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!uri.equals(wanted.get(view))) {
                            return;
                        }
                        if (bitmap != null) {
                            show(view, bitmap);
                        } else {
                            showResource(view, failed);
                        }
                    }
                });
            }
        });
    }

    private Bitmap load(String uri, Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        InputStream in = null;
        HttpURLConnection connection = null;
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, uri + ": HTTP " + connection.getResponseCode());
                    return null;
                }
                in = connection.getInputStream();
            } else if (uri.startsWith("assets/")) {
                in = context.getAssets().open(uri.substring("assets/".length()));
            } else {
                in = new FileInputStream(uri);
            }
            // The stream is decoded at full size, since options sets only the bitmap format.
            // xUtils' BitmapUtils by default scales an image down to a maximum size (the screen's,
            // unless configured), so large images take more memory here.
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            Log.w(TAG, uri + ": " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void show(View view, Bitmap bitmap) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(bitmap);
        } else {
            view.setBackground(new BitmapDrawable(context.getResources(), bitmap));
        }
    }

    private void showResource(View view, int resId) {
        if (resId == 0) {
            return;
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(resId);
        } else {
            view.setBackgroundResource(resId);
        }
    }
}
