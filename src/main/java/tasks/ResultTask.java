/*
 * AsyncTask calls doInBackground off the main thread, which defers to computeResult. Its return
 * value then goes to onPostExecute on the main thread.
 */
package tasks;

import android.os.AsyncTask;

/** Work that computes one result off the main thread and hands it to onPostExecute. */
public abstract class ResultTask<T> extends AsyncTask<Void, Void, T> {

    protected abstract T computeResult();

    @Override
    protected T doInBackground(Void... unused) {
        return computeResult();
    }
}
