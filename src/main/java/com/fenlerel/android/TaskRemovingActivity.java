package com.fenlerel.android;

import android.content.Intent;
import android.os.Build;

import app.promo.PromoActivity;

/**
 * Makes finishAndRemoveTask fall back on API levels below 21, where the platform method is
 * missing.
 */
public class TaskRemovingActivity extends PromoActivity {
    private boolean useRemoveTask = true;
    private static String finishAction = "finish";

    protected Class getActivityClass() {
        return getClass();
    }

    @Override // android.app.Activity
    public void finishAndRemoveTask() {
        if (this.useRemoveTask) {
            int currentapiVersion = Build.VERSION.SDK_INT;
            if (currentapiVersion < 21) {
                Intent intent = new Intent(BaseApplication.getInstance(), getActivityClass());
                intent.setAction(finishAction);
                // The flags relaunch this activity with the "finish" action in a task that is
                // cleared and left out of recents.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                super.finish();
                return;
            }
            super.finishAndRemoveTask();
            return;
        }
        super.finish();
    }
}
