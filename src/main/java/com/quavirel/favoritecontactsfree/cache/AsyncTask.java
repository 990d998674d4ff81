package com.quavirel.favoritecontactsfree.cache;

/**
 * Base of the panel's background tasks. The platform's AsyncTask already runs doInBackground on a
 * worker thread and the other callbacks on the main thread, so this hands on to it.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
