/*
 * Checks NotificationPermissionHelper's counting of chances on a plain Activity under TestApp,
 * with POST_NOTIFICATIONS denied in one test and granted in the other. requestIfNeeded returns
 * whether it asked, and the action passed on the asking call is run by a later runPendingAction.
 */
package com.fenlerel.ixbeto.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.fenlerel.android.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The notification permission is asked for once, on the third chance, and only while it is denied. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class NotificationPermissionHelperTest {
    @Test
    public void asksOnceOnTheThirdChanceWhileDenied() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationPermissionHelper helper = new NotificationPermissionHelper();
        boolean[] ran = new boolean[1];

        // The first two calls return false and request nothing; the third returns true and makes
        // the request.
        assertFalse(helper.requestIfNeeded(activity, () -> ran[0] = true));
        assertFalse(helper.requestIfNeeded(activity, () -> ran[0] = true));
        assertTrue(helper.requestIfNeeded(activity, () -> ran[0] = true));
        // The shadow's last recorded request is the one the third call made, with code 321 and
        // POST_NOTIFICATIONS first.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(321, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // The action given on the third call has not run yet and runs here.
        helper.runPendingAction();
        assertTrue(ran[0]);

        // A new helper on the same activity is also expected not to ask on its call.
        assertFalse(new NotificationPermissionHelper().requestIfNeeded(activity, () -> { }));
    }

    @Test
    public void grantedPermissionIsNotAsked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationPermissionHelper helper = new NotificationPermissionHelper();
        // Four calls go past the third chance, so a granted permission is not requested however
        // often the helper is asked.
        for (int i = 0; i < 4; i++)
            assertFalse(helper.requestIfNeeded(activity, () -> { }));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
