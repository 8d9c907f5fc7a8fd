/*
 * Three completion signals that AudioPlayer and LoadingIndicator use to report a load's progress.
 */
package app.selection;

public interface LoadCallback {

    void onSuccess();

    void onFailure();

    void onCancel();

}
