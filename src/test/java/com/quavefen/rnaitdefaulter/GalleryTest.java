/*
 * Robolectric tests for the Gallery194327 grid and its photo screen, the wallpaper and share menu
 * with its storage-permission flow, FileAssetProvider's stream, and AspectRatioImageView's
 * measuring. launch builds a fresh Host and activity, then waits until all three thumbnails have
 * bitmaps. The menu helper long-presses a cell and picks a dialog entry. When a request is raised,
 * answer plays the system prompt by feeding a permission result back to the activity. Copied and
 * shared files are checked byte for byte against the assets under DIR.
 */
package com.quavefen.rnaitdefaulter;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavefen.rnaitdefaulter.provider.FileAssetProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest
{
    /**
     * Asset folder holding photo_N.jpg and photo_N_thumb.jpg; DIR-prefixed paths also appear as
     * image view tags.
     */
    private static final String DIR = "Gallery194327/gallery_928103_683406_194327/";
    private Host host;
    private Gallery194327 gallery;
    private RecyclerView grid;

    private void launch()
    {
        // A new Host for each launch; the measuring test creates its own without launching.
        host = new Host();
        host.useLegacyMediaStore();
        gallery = Robolectric.buildActivity(Gallery194327.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(host.app, "com.quavefen.rnaitdefaulter.Gallery194327")).setup().get();
        grid = gallery.findViewById(R.id.recycler);
        // Image loading completes asynchronously, so work is run until the grid has three children
        // and each one's thumbnail holds a bitmap.
        host.runUntil(() -> grid.getChildCount() == 3 && thumb(0) != null && thumb(1) != null && thumb(2) != null);
    }

    private Bitmap thumb(int i)
    {
        BitmapDrawable d = (BitmapDrawable)((ImageView)grid.getChildAt(i).findViewById(R.id.thumbnail)).getDrawable();
        // A null drawable means the image has not loaded yet, which is what runUntil polls for.
        return d == null ? null : d.getBitmap();
    }

    /** Long-presses the photo and picks the menu entry: 0 Set as wallpaper, 1 Share. */
    private void menu(int position, int entry)
    {
        grid.getChildAt(position).performLongClick();
        host.run();
        // The dialog exists only after the long press has been processed, hence the run before
        // picking the entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        host.run();
    }

    /** Answers the storage prompt the screen raised, as the system's permission dialog does. */
    private void answer(int result)
    {
        // The request shows up as a started activity; taking it here means later
        // getNextStartedActivity calls see only what follows.
        Intent prompt = shadowOf(host.app).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", prompt.getAction());
        if (result == PERMISSION_GRANTED)
        {
            // The permission is granted before the result is delivered, so any check made while
            // handling the result already sees it.
            shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        }
        // The result carries the names and results extras in the shape the system's dialog returns
        // them.
        shadowOf(gallery).receiveResult(prompt, Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { WRITE_EXTERNAL_STORAGE }).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result }));
        host.run();
    }

    private byte[] asset(String name) throws Exception
    {
        try (InputStream in = host.app.getAssets().open(DIR + name))
        {
            return in.readAllBytes();
        }
    }

    private static File pictures(String name)
    {
        // Copies land in a folder named after the song inside the public Pictures directory.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "R Nait - Defaulter Song/" + name);
    }

    private Bitmap wallpaper()
    {
        return shadowOf(WallpaperManager.getInstance(host.app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
    }

    @Test
    public void gridShowsEveryThumbnail()
    {
        launch();
        for (int i = 0; i < 3; i++)
        {
            assertEquals(96, thumb(i).getWidth());
            // Child i shows the thumbnail of photo i+1, because asset names are one-based.
            assertEquals(DIR + "photo_" + (i + 1) + "_thumb.jpg", grid.getChildAt(i).findViewById(R.id.thumbnail).getTag());
        }
    }

    @Test
    public void tapOpensThatPhoto()
    {
        launch();
        grid.getChildAt(1).performClick();
        Intent open = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Gallery194327_Content.class.getName(), open.getComponent().getClassName());
        // Tapping child 1 passes index 1, which opens photo_2.jpg at its full 320 px width.
        assertEquals(1, open.getIntExtra("index_position", -1));
        ImageView photo = Robolectric.buildActivity(Gallery194327_Content.class, open).setup().get().findViewById(R.id.gallery_photo);
        host.runUntil(() -> photo.getDrawable() != null);
        assertEquals(DIR + "photo_2.jpg", photo.getTag());
        assertEquals(320, ((BitmapDrawable)photo.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void wallpaperAfterGrantCopiesAndOffersChooser() throws Exception
    {
        launch();
        menu(2, 0);
        // Nothing is copied until the permission answer arrives.
        assertFalse(pictures("wallpaper.jpg").exists());
        answer(PERMISSION_GRANTED);
        File copy = pictures("wallpaper.jpg");
        assertArrayEquals(asset("photo_3.jpg"), Files.readAllBytes(copy.toPath()));
        // The copy is announced to the media scanner before the chooser opens.
        Intent scan = shadowOf(host.app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(copy.getPath(), scan.getData().getPath());
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
        assertTrue((attach.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The chooser's data URI must resolve, through the content resolver, to the copied file's
        // path.
        try (Cursor row = host.app.getContentResolver().query(attach.getData(), new String[] { "_data" }, null, null, null))
        {
            assertTrue(row.moveToFirst());
            assertEquals(copy.getAbsolutePath(), row.getString(0));
        }
        // granted now: a second set asks nothing and keeps the first copy
        menu(0, 0);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(host.app).getNextStartedActivity().getAction());
        // A second copy gets the name wallpaper1.jpg, so the first copy is not overwritten.
        assertArrayEquals(asset("photo_1.jpg"), Files.readAllBytes(pictures("wallpaper1.jpg").toPath()));
        assertArrayEquals(asset("photo_3.jpg"), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void wallpaperRefusedThenRationale() throws Exception
    {
        launch();
        menu(0, 0);
        answer(PERMISSION_DENIED);
        // After a denial, no chooser opens and no file is written.
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertFalse(pictures("wallpaper.jpg").exists());
        // Once a rationale is due, the next attempt shows the explanation dialog before asking,
        // and the prompt is raised only after the positive button.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        menu(1, 0);
        AlertDialog rationale = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(R.string.file_save_permission_request), ((TextView)rationale.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(host.app).getNextStartedActivity());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        answer(PERMISSION_GRANTED);
        // The first attempt wrote nothing, so the second photo takes the base name wallpaper.jpg.
        assertArrayEquals(asset("photo_2.jpg"), Files.readAllBytes(pictures("wallpaper.jpg").toPath()));
    }

    @Test
    public void wallpaperSetDirectlyWhenNoAppTakesChooser()
    {
        launch();
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // With activity checking on, starting an intent that no activity handles fails, so the
        // screen sets the wallpaper itself from the 320 px photo.
        shadowOf(host.app).checkActivities(true);
        menu(0, 0);
        assertEquals(320, wallpaper().getWidth());
        // No toast appears until the system reports the change.
        assertNull(ShadowToast.getLatestToast());
        host.app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        host.run();
        assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast());
        // a later change by another app is silent
        host.app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        host.run();
        assertEquals(1, ShadowToast.shownToastCount());
        // a device with a wallpaper picker gets the picker instead
        ComponentName picker = new ComponentName("picker", "Picker");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SET_WALLPAPER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(picker, filter);
        Bitmap before = wallpaper();
        menu(1, 0);
        // A matching ACTION_SET_WALLPAPER activity is started instead, and the same bitmap object
        // shows the wallpaper was left untouched.
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(host.app).getNextStartedActivity().getAction());
        assertSame(before, wallpaper());
    }

    @Test
    public void sharedStreamOpensThroughProvider() throws Exception
    {
        launch();
        menu(1, 1);
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The provider must be created so the resolver can reach it for the shared URI.
        Robolectric.buildContentProvider(FileAssetProvider.class).create();
        ContentResolver resolver = host.app.getContentResolver();
        try (InputStream in = resolver.openInputStream(stream))
        {
            assertArrayEquals(asset("photo_2.jpg"), in.readAllBytes());
        }
        assertEquals("image/jpeg", resolver.getType(stream));
        try (Cursor c = resolver.query(stream, null, null, null, null))
        {
            assertTrue(c.moveToFirst());
            // Column 0 holds the display name and column 1 the size in bytes.
            assertEquals("photo_2.jpg", c.getString(0));
            assertEquals(asset("photo_2.jpg").length, c.getLong(1));
        }
        // Same authority, with a path to an asset that does not exist: query gives null and open
        // throws.
        Uri missing = stream.buildUpon().path(DIR + "none.jpg").build();
        assertNull(resolver.query(missing, null, null, null, null));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(missing));
    }

    @Test
    public void aspectRatioImageViewMeasures()
    {
        host = new Host();
        // Box 300x300 with padding 10: the content width is 280, so the 4:3 picture's height is
        // 210, plus 20 padding gives 230.
        AspectRatioImageView both = view("fitWidthToHeight|fitHeightToWidth", 300, 300, 10);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(230, both.getMeasuredHeight());
        // Width 220 leaves 200 of content, giving 150 plus 20 padding, 170; the width-only case
        // works the other way, from a content height of 150 to a width of 200 plus 20, 220.
        AspectRatioImageView height = view("fitWidthToHeight", 220, 999, 10);
        assertEquals(220, height.getMeasuredWidth());
        assertEquals(170, height.getMeasuredHeight());
        AspectRatioImageView width = view("fitHeightToWidth", 999, 170, 10);
        assertEquals(220, width.getMeasuredWidth());
        assertEquals(170, width.getMeasuredHeight());
        // capped by half the width and a quarter of the height of the 400x400 reference ancestor
        FrameLayout ref = new FrameLayout(host.app);
        // This id is what @id/recycler in the capped view's attributes matches.
        ref.setId(R.id.recycler);
        // The reference is never measured; its 400x400 comes only from these layout params, giving
        // caps of 400 x 0.5 = 200 and 400 x 0.25 = 100.
        ref.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        FrameLayout mid = new FrameLayout(host.app);
        ref.addView(mid);
        AspectRatioImageView capped = new AspectRatioImageView(host.app, Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFitMode, "fitWidthToHeight|fitHeightToWidth").addAttribute(R.attr.aspectReferenceView, "@id/recycler").addAttribute(R.attr.aspectWidthRatio, "0.5").addAttribute(R.attr.aspectHeightRatio, "0.25").build());
        mid.addView(capped);
        measure(capped, 999, 999, 0);
        // The height cap of 100 is the binding limit, so the width is 100 x 4/3 truncated to 133,
        // within the width cap of 200.
        assertEquals(133, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());
        // No ancestor has the reference id: the search stops at the window's root, the box counts
        AspectRatioImageView unmatched = new AspectRatioImageView(host.app, Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFitMode, "fitWidthToHeight|fitHeightToWidth").addAttribute(R.attr.aspectReferenceView, "@id/play").addAttribute(R.attr.aspectWidthRatio, "0.5").build());
        // Set as the content view so the ancestor search has a window root to stop at.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(unmatched);
        measure(unmatched, 300, 300, 10);
        assertEquals(300, unmatched.getMeasuredWidth());
        assertEquals(230, unmatched.getMeasuredHeight());
    }

    private AspectRatioImageView view(String mode, int w, int h, int padding)
    {
        AspectRatioImageView v = new AspectRatioImageView(host.app, Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFitMode, mode).build());
        return measure(v, w, h, padding);
    }

    /** Measures a view showing a 400x300 picture in a box of at most w x h. */
    private static AspectRatioImageView measure(AspectRatioImageView v, int w, int h, int padding)
    {
        // A 400x300 intrinsic size gives the picture a 4:3 ratio without loading an image.
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(400);
        d.setIntrinsicHeight(300);
        v.setImageDrawable(d);
        v.setPadding(padding, padding, padding, padding);
        // AT_MOST specs make w and h upper bounds, not exact sizes.
        v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        return v;
    }
}
