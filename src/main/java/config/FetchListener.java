/*
 * Callback pair that RemoteConfigFlags.fetchConfig calls when a fetch ends.
 */
package config;

public interface FetchListener {
    void onSuccess();

    void onFailure();
}
