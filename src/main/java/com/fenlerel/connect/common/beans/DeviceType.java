/*
 * Only two kinds are defined: mobile and desktop.
 */
package com.fenlerel.connect.common.beans;

/**
 * Kind of device that uses a subscription's features.
 */
public enum DeviceType {
    mobile, desktop
}
