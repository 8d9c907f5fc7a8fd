/*
 * After the app has been updated, fetches the remote config and then refreshes notifications and
 * the TTT service.
 */
package com.fenlerel.ixbeto.viewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import config.AppConfig;
import config.FetchListener;
import com.fenlerel.ixbeto.notifications.Notificator;

public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        // Only MY_PACKAGE_REPLACED is handled; any other intent does nothing.
        if (intent != null && Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            AppConfig.fetchConfig(new FetchListener() {
                @Override
                public void onFailure() {
                    Notificator.refresh(context);
                    IxbeToApp.updateTttService(context);
                }

                @Override
                public void onSuccess() {
                    Notificator.refresh(context);
                    IxbeToApp.updateTttService(context);
                }
            });
        }
    }
}
