package com.fenlerel.connect.common.files;

/**
 * Options of a listing of deleted files.
 */
public class ListBinsRequest {
}
