package com.fenlerel.android;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;

import util.AppUtils;

/**
 * Passes activity start options through prepareBundle with this activity as the source.
 */
public class OptionsActivity extends TaskRemovingActivity {
    @Override // android.app.Activity
    public void startActivityForResult(@RequiresPermission Intent intent, int requestCode, @Nullable Bundle options) {
        super.startActivityForResult(intent, requestCode, AppUtils.prepareBundle(this, options));
    }

    @Override // android.app.Activity
    public void startActivities(Intent[] intents, @Nullable Bundle options) {
        super.startActivities(intents, AppUtils.prepareBundle(this, options));
    }
}
