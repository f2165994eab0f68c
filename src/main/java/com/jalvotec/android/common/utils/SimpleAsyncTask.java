/*
 * AsyncTask base for parameterless work with a result, plus helpers that run tasks on the shared
 * thread pool or after a delay. executeDelayed sleeps on a pool thread, then starts the given work
 * from onPostExecute on the main thread.
 */
package com.jalvotec.android.common.utils;

import android.os.AsyncTask;

public abstract class SimpleAsyncTask<Result> extends AsyncTask<Void, Void, Result> {

    /**
     * An AsyncTask runs only once, so passing an already started task throws
     * IllegalStateException.
     */
    public static final void execute(SimpleAsyncTask<?> asyncTask) {
        // THREAD_POOL_EXECUTOR lets tasks run in parallel instead of queuing on the serial default
        // executor.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static final void executeDelayed(final Runnable r, final long delay) {
        new SimpleAsyncTask<Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try{
                    Thread.sleep(delay);
                }
                catch(Exception e)
                {
                    // An interrupted sleep fails the background step, so onPostExecute and r are
                    // skipped.
                    throw new RuntimeException(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                r.run();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The waiting task runs on the thread pool; unlike the Runnable variant, r starts through
     * AsyncTask's plain execute(), which uses the default executor.
     */
    public static final void executeDelayed(final SimpleAsyncTask<Void> r, final long delay) {
        new SimpleAsyncTask<Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try{
                    Thread.sleep(delay);
                }
                catch(Exception e)
                {
                    throw new RuntimeException(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                r.execute();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
