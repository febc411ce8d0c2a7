/*
 * Builds an asset path from the photo file list at the chosen index and loads it through
 * ImageLoader. A cached drawable is shown at once; otherwise ImageLoadTask shows it later if the
 * view's tag still holds this path. The other overrides set layout, toolbar, analytics labels and
 * parent navigation for the base activity.
 */
package com.quavefen.rnaitdefaulter;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/** Shows one photo of Gallery194327 full size: the one at the extra "index_position". */
public class Gallery194327_Content extends AndromoActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery194327_activity_title);

        // A missing extra gives 0, the first photo; an index past the array's end throws when the
        // array is read below.
        int position = getIntent().getIntExtra("index_position", 0);
        String url = "Gallery194327/gallery_928103_683406_194327/" + getResources().getStringArray(R.array.Gallery194327_photo_files)[position];
        ImageView photo = findViewById(R.id.gallery_photo);
        // The tag must be set before loading, since ImageLoadTask compares it with the path.
        photo.setTag(url);
        BitmapDrawable image = ImageLoader.getInstance(this).loadDrawable(url, new ImageLoadTask(photo, url));
        // Null means the load has only started.
        if (image != null)
        {
            photo.setImageDrawable(image);
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.gallery194327_content);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Gallery194327_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Photo";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent is reachable only under a theme that the checker matches as "material".
        return new AndromoActivity.ThemeChecker().isTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
