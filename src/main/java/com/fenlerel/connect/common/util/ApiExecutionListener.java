/*
 * A single callback after each command run, reporting only its error code.
 */
package com.fenlerel.connect.common.util;

import com.fenlerel.connect.common.io.ApiErrorCode;

public interface ApiExecutionListener {
    /**
     * Called once a command has run; code is null when it succeeded.
     */
    void onExecuted(ApiErrorCode code);
}
