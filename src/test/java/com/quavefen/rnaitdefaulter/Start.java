/*
 * Launches the activity named by the screen system property (Audio493472 when it is unset) through
 * a launcher-style MAIN intent, then prints its title and every visible non-empty text and saves a
 * PNG of its whole window under target. The class is loaded from the name the intent carries, so
 * the activity built is the one that intent addresses. The views are read only after host.run
 * returns, and print walks the view tree depth first in child order.
 */
package com.quavefen.rnaitdefaulter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the screen named by -Dscreen as the launcher would, prints the texts it
 * shows and writes target/&lt;screen&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{

    @Test
    public void start() throws Exception
    {
        String screen = System.getProperty("screen", "Audio493472");
        Host host = new Host();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(host.app, "com.quavefen.rnaitdefaulter." + screen);
        // Class.forName fails for an unknown screen name, and asSubclass throws ClassCastException
        // if the named class is not an Activity; either way the test fails before anything is
        // printed.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, resume and visible, so the decor view
        // has been laid out and has a size.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        host.run();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + screen + ": " + activity.getTitle());
        print(root);
        // Uses the laid-out size of the decor view; Bitmap.createBitmap throws
        // IllegalArgumentException if either size is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder has to exist already, or FileOutputStream throws
        // FileNotFoundException.
        File png = new File("target", screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + png.getAbsolutePath());
    }

    private static void print(View view)
    {
        // An invisible or gone view hides its whole subtree, because its children are never
        // visited.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        // Subclasses of TextView, such as buttons, are printed as well; views with empty text are
        // skipped.
        if (view instanceof TextView && ((TextView)view).getText().length() > 0)
        {
            System.out.println("  " + ((TextView)view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
            {
                print(((ViewGroup)view).getChildAt(i));
            }
        }
    }
}
