/*
 * error is the only state defined here.
 */
package com.fenlerel.connect.common.fc;

/**
 * State of a file conversion.
 */
public enum FileConvertStatusType {
    error
}
