/*
 * Lists the numeric codes for connection types and turns a code into its lowercase name.
 */
package com.fenlerel.connect.common.beans;

public class ConnectType {
    public static final long FAKE = -1000;
    public static final long custom = 1;
    public static final long facebook = 2;
    public static final long google = 3;
    public static final long apple = 5;
    public static final long huawei = 6;

    /**
     * Returns a new array on each call and leaves out FAKE.
     */
    public static long[] values() {
        return new long[]{custom, facebook, google, apple, huawei};
    }

    public static String getTypeAsString(long type) {

        if (type == custom) {
            return "custom";
        }
        if (type == facebook) {
            return "facebook";
        }
        if (type == google) {
            return "google";
        }
        if (type == apple) {
            return "apple";
        }
        if (type == huawei) {
            return "huawei";
        }
        // Any other code, FAKE included, ends up here.
        return "unknown";
    }
}
