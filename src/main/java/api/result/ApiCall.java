/*
 * Wraps one remote command that can run blocking or through a listener, always producing an
 * ApiResult. Subclasses supply both modes. executeWithCallback adapts enqueue to an ErrorCallback,
 * and onComplete is only stored here for subclasses to run.
 */
package api.result;

public abstract class ApiCall<T> {
    abstract public ApiResult<T> executeSync(boolean cached);

    abstract public void enqueue(ResultListener<T> listener);

    protected Runnable onComplete;

    // Runs the call and hands the result's error and flag to the callback.
    public void executeWithCallback(final ErrorCallback callback) {
        enqueue(new ResultListener<T>() {
            @Override
            public void onResult(ApiResult<T> result) {
                callback.onFailure(result.getError(), result.isCached());
            }

            @Override
            public boolean isDone() {
                // Subclasses may read this as the cached flag when parsing, so results delivered
                // through this adapter count as not cached.
                return false;
            }
        });
    }

    public void setOnComplete(Runnable onComplete) {
        this.onComplete = onComplete;
    }
}
