/*
 * Each file has two streams to upload: file and thumb.
 */
package com.fenlerel.connect.common.files;

/**
 * Which stream of a file an upload writes.
 */
public enum DataType {
    file, thumb
}
