/*
 * Negates the condition before handing it to AssertHelper.check, so passing true is what gets
 * reported.
 */
package debug;

import app.utils.AssertHelper;

/**
 * Reports conditions that should never hold.
 */
public final class Debug {
    private Debug() {
    }

    /** Reports (as a failed check) when the condition holds. */
    public static void wtf(boolean condition) {
        AssertHelper.check(!condition);
    }
}
