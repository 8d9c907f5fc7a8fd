package com.fenlerel.connect.common.files;

/**
 * Status of an upload stream.
 */
public enum StreamStatus {
}
