package com.quavefen.rnaitdefaulter;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Receives a drawable that ImageLoader loaded later, and shows it only if the view still waits for
 * the same URL (its tag), since a recycled view may have moved on to another photo.
 */
public class ImageLoadTask
{
    private final ImageView view;
    private final String url;

    public ImageLoadTask(ImageView view, String url)
    {
        this.view = view;
        this.url = url;
    }

    void onLoaded(BitmapDrawable drawable)
    {
        if (url.equals(view.getTag()))
        {
            view.setImageDrawable(drawable);
        }
    }
}
