/*
 * fileName is the only order defined here.
 */
package com.fenlerel.connect.common.files;

/**
 * Order of a file listing.
 */
public enum SortingOrder {
    fileName
}
