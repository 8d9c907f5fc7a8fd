package com.fenlerel.connect.common.files;

/**
 * How a copy resolves name conflicts.
 */
public enum ResolveConflicts {
}
