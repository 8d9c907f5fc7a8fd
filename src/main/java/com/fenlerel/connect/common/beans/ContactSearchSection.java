package com.fenlerel.connect.common.beans;

/**
 * Section of a contact search that a result comes from.
 */
public enum ContactSearchSection {
}
