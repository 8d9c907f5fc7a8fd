package com.fenlerel.connect.common.files;

/**
 * Backup state of one file.
 */
public class BackupFileInfo {
}
