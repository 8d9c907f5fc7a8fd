/*
 * Two calls without arguments; the listener alone decides how the indicator looks.
 */
package progress;

/**
 * Shows and hides a busy indicator while a LoadingIndicator step runs.
 */
public interface ProgressListener {

    void showProgress();

    void hideProgress();

}
