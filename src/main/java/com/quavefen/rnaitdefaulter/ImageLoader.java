package com.quavefen.rnaitdefaulter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

/** Loads images from the app's assets off the main thread and keeps them in a memory cache. */
public class ImageLoader
{
    private static ImageLoader instance;

    private final Context context;
    private final LruCache<String, BitmapDrawable> cache = new LruCache<String, BitmapDrawable>((int)(Runtime.getRuntime().maxMemory() / 8))
    {
        @Override
        protected int sizeOf(String key, BitmapDrawable value)
        {
            return value.getBitmap().getByteCount();
        }
    };

    private ImageLoader(Context context)
    {
        this.context = context;
    }

    /** One loader per application. */
    public static synchronized ImageLoader getInstance(Context context)
    {
        if (instance == null || instance.context != context.getApplicationContext())
        {
            instance = new ImageLoader(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the cached drawable for an asset path at once. Otherwise starts loading it, returns
     * null, and hands the drawable to the task when it is loaded (nothing if it cannot be read).
     */
    public BitmapDrawable loadDrawable(final String assetPath, final ImageLoadTask task)
    {
        BitmapDrawable cached = cache.get(assetPath);
        if (cached != null)
        {
            return cached;
        }
        new AsyncTask<Void, Void, Bitmap>()
        {
            @Override
            protected Bitmap doInBackground(Void... params)
            {
                try (InputStream in = context.getAssets().open(assetPath))
                {
                    return BitmapFactory.decodeStream(in);
                }
                catch (IOException e)
                {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap)
            {
                if (bitmap != null)
                {
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                    cache.put(assetPath, drawable);
                    task.onLoaded(drawable);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return null;
    }
}
