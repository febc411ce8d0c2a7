package com.quavefen.rnaitdefaulter.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

/**
 * Lets other apps read the app's assets, read-only: content://&lt;authority&gt;/&lt;asset path&gt;.
 * Assets must be stored uncompressed in the APK (as JPEG and PNG files are).
 */
public class FileAssetProvider extends ContentProvider
{
    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException
    {
        try
        {
            return getContext().getAssets().openFd(uri.getPath().substring(1));
        }
        catch (IOException e)
        {
            throw new FileNotFoundException(uri + ": " + e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri)
    {
        return URLConnection.guessContentTypeFromName(uri.getPath());
    }

    /** The name and size of the asset, which apps receiving a shared file often ask for. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        try (AssetFileDescriptor fd = openAssetFile(uri, "r"))
        {
            MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
            cursor.addRow(new Object[] { uri.getLastPathSegment(), fd.getLength() });
            return cursor;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
