/*
 * Deletes the file whose path is the first execute() argument on the AsyncTask worker thread, then
 * passes the result to the callback on the main thread.
 */
package com.ellelor.funnyringtonesbabysound;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on it.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        File file = new File(paths[0]);
        // A file that is already gone counts as deleted.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        callback.onDeleteResult(deleted);
    }
}
