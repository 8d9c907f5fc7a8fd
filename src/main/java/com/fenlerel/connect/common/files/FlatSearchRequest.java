package com.fenlerel.connect.common.files;

/**
 * A search over all the files of an account, ignoring folders.
 */
public class FlatSearchRequest {
}
