/*
 * Receives a call's error together with its cached flag.
 */
package api.result;

import com.fenlerel.connect.common.io.ApiException;

public interface ErrorCallback {
    void onFailure(ApiException error, boolean cached);
}
