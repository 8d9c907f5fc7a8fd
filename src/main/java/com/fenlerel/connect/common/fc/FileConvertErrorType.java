package com.fenlerel.connect.common.fc;

/**
 * Why a file conversion failed.
 */
public enum FileConvertErrorType {
}
