/*
 * Takes any objects, so how they are formatted is up to the implementation.
 */
package com.fenlerel.connect.common.io;

/** Where CommandServer writes its log lines. */
public interface Logger {
    void log(Object... objects);
}
