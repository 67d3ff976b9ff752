package com.vallenex.android;

import android.os.AsyncTask;

/**
 * A background task (doInBackground on a worker, results on the main thread). Started with
 * {@code executeOnExecutor(THREAD_POOL_EXECUTOR, ...)}, tasks run in parallel.
 */
public abstract class ParallelTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
