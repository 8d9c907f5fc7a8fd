/*
 * Callers can use the result of normalize without a null check, since it never returns null.
 */
package com.fenlerel.connect.common.beans;

/**
 * A device that wrote a revision; normalize turns null into the shared unknown device.
 */
public class DeviceProfile {
    public static final DeviceProfile unknown = new DeviceProfile();

    public static DeviceProfile normalize(DeviceProfile deviceProfile) {
        return deviceProfile == null ? unknown : deviceProfile;
    }
}
