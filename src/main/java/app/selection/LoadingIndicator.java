/*
 * Builds LoadCallbacks that switch a view and a progress display between busy and idle states.
 * beginBusy disables the view and shows progress at once. It returns a callback in which all three
 * methods hide progress, but only onCancel re-enables the view. showProgress hides the view behind
 * a visible ProgressBar and returns a callback, or returns null when isStarted is false, so
 * callers must null-check. Every argument may be null; with a null activity, onFailure and
 * onCancel do nothing.
 */
package app.selection;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

import progress.ProgressListener;

public class LoadingIndicator {

    public static LoadCallback beginBusy(
            final Activity activity, final View mainView, final ProgressListener listener
    ) {
        if (mainView != null) {
            mainView.setEnabled(false);
        }
        if (listener != null) {
            listener.showProgress();
        }

        // onSuccess runs directly on the calling thread, while onFailure and onCancel post their
        // work to the activity's UI thread.
        return new LoadCallback() {
            @Override
            public void onSuccess() {
                if (listener != null) {
                    listener.hideProgress();
                }
            }

            @Override
            public void onFailure() {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (listener != null) {
                                listener.hideProgress();
                            }
                        }
                    });
                }
            }

            // This is the only path that re-enables mainView after beginBusy disabled it.
            @Override
            public void onCancel() {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (mainView != null) {
                                mainView.setEnabled(true);
                            }
                            if (listener != null) {
                                listener.hideProgress();
                            }
                        }
                    });
                }
            }
        };
    }

    public static LoadCallback showProgress(
            final Activity activity,
            final View mainView,
            final ProgressBar progressBar, boolean isStarted
    ) {
        LoadCallback callback = null;
        if (isStarted) {
            if (mainView != null) {
                mainView.setVisibility(View.INVISIBLE);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

            // onSuccess delegates to onFailure, so both only restore full opacity and leave
            // visibility as it is.
            callback = new LoadCallback() {
                @Override
                public void onSuccess() {
                    onFailure();
                }

                @Override
                public void onFailure() {
                    if (mainView != null) {
                        mainView.setAlpha(1.0f);
                    }
                }

                // Makes the view visible again but dims it to 0.3 alpha, and hides the bar. A
                // later onSuccess or onFailure brings alpha back to 1.0.
                @Override
                public void onCancel() {
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (mainView != null) {
                                    mainView.setVisibility(View.VISIBLE);
                                    mainView.setAlpha(0.3f);
                                }
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    }
                }
            };
        }

        return callback;
    }
}
