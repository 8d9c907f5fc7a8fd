/*
 * Three levels; none is a value of its own, not the absence of one.
 */
package com.fenlerel.connect.common.beans;

/**
 * Public access to a shared file: read/write/none.
 */
public enum ShareAccess {
    read, write, none
}
