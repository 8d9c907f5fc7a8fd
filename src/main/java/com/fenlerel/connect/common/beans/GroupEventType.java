/*
 * Messages, and files or accounts added to or removed from a group.
 */
package com.fenlerel.connect.common.beans;

/**
 * Kind of event in a group.
 */
public enum GroupEventType {
    message, filesAdded, filesRemoved, accountsAdded, accountsRemoved
}
