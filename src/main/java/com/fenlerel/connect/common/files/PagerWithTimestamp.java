package com.fenlerel.connect.common.files;

/**
 * A page of results and the time it was read.
 */
public class PagerWithTimestamp<T> extends Pager<T> {
}
