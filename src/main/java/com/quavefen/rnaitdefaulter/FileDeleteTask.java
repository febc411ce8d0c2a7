package com.quavefen.rnaitdefaulter;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports on the main thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        callback.onComplete(success);
    }

    interface DeleteCallback
    {
        void onComplete(boolean success);
    }
}
