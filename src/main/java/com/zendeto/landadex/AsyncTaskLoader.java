package com.zendeto.landadex;

import android.os.AsyncTask;

/**
 * Runs a callback's work off the UI thread, then its onComplete on the UI thread.
 */
public class AsyncTaskLoader extends AsyncTask<IAsyncCallback, Void, IAsyncCallback> {

    @Override
    protected IAsyncCallback doInBackground(IAsyncCallback... callbacks) {
        // Only the first callback runs; any further ones passed to execute are ignored.
        callbacks[0].workToDo();
        // Returning the callback hands it to onPostExecute, which runs on the UI thread.
        return callbacks[0];
    }

    @Override
    protected void onPostExecute(IAsyncCallback callback) {
        callback.onComplete();
    }
}
