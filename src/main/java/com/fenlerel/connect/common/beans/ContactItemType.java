/*
 * Three kinds of value: a phone number, an e-mail address or a name.
 */
package com.fenlerel.connect.common.beans;

/**
 * Kind of value a contact item holds.
 */
public enum ContactItemType {
    phone, email, name
}
