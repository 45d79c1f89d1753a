package com.selnolia.library.PhotoAlbum.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads local image files into ImageViews: decoded off the main thread, sampled down to the view
 * size, kept in an LruCache. Pending loads run in FIFO or LIFO order.
 */
public class ImageLoader {

    public enum Type {
        FIFO, LIFO
    }

    private static ImageLoader instance;

    private final LruCache<String, Bitmap> cache;
    private final ExecutorService threadPool;
    private final LinkedList<Runnable> tasks = new LinkedList<Runnable>();
    private final Type type;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private ImageLoader(int threadCount, Type type) {
        this.type = type;
        this.threadPool = Executors.newFixedThreadPool(threadCount);
        this.cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    /** The first call creates the loader; later calls return it unchanged. */
    public static synchronized ImageLoader getInstance(int threadCount, Type type) {
        if (instance == null) {
            instance = new ImageLoader(threadCount, type);
        }
        return instance;
    }

    public void loadImage(final String localPath, final ImageView imageView) {
        // the view shows the last path asked for; a recycled view drops the older results
        imageView.setTag(localPath);
        Bitmap cached = cache.get(localPath);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        final int width = getTargetSize(imageView, true);
        final int height = getTargetSize(imageView, false);
        synchronized (tasks) {
            tasks.add(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = decodeSampled(localPath, width, height);
                    if (bitmap == null) {
                        return;
                    }
                    cache.put(localPath, bitmap);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (localPath.equals(imageView.getTag())) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            });
        }
        // each pool job runs whichever pending load comes next in the queue's order
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                Runnable task;
                synchronized (tasks) {
                    task = type == Type.LIFO ? tasks.pollLast() : tasks.pollFirst();
                }
                if (task != null) {
                    task.run();
                }
            }
        });
    }

    /** View size, else its layout size, else a third of the screen (the view is not laid out yet). */
    private int getTargetSize(ImageView imageView, boolean horizontal) {
        int size = horizontal ? imageView.getWidth() : imageView.getHeight();
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        if (size <= 0 && lp != null) {
            size = horizontal ? lp.width : lp.height;
        }
        if (size <= 0) {
            DisplayMetrics dm = imageView.getResources().getDisplayMetrics();
            size = (horizontal ? dm.widthPixels : dm.heightPixels) / 3;
        }
        return size;
    }

    private static Bitmap decodeSampled(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
