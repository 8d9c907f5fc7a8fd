/*
 * userAdmin is the only role defined here.
 */
package com.fenlerel.connect.common.beans;

/**
 * Role of an account within a subscription.
 */
public enum UserRole {
    userAdmin
}
