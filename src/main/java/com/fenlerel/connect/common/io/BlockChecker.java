/*
 * Keyed by the command's method name; true means block it.
 */
package com.fenlerel.connect.common.io;

/** Tells CommandServer which @Blockable commands are blocked now. */
public interface BlockChecker {
    boolean isBlocked(String method);
}
