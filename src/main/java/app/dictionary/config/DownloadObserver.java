/*
 * Declares the callbacks a download client implements to hear about list changes, server
 * responses, progress, byte counts, cancellation, completion, errors, article info and retries.
 */
package app.dictionary.config;

import app.codec.ArticleLayout;

import java.io.InputStream;

public interface DownloadObserver {
    void onItemsChanged();

    void onResponse(String uri, int code, InputStream content);

    void onProgress(int progress);

    void onWaiting();

    void onBytes(long total, long done);

    void onName(String name);

    void onCancel();

    void onFinish();

    void onError(String reason);

    void onInfo(String uri, ArticleLayout article, String title);

    void onRetry();
}
