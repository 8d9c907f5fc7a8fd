package com.fenlerel.connect.common.beans;

/**
 * Change that a file push record describes.
 */
public enum FilePushAction {
}
