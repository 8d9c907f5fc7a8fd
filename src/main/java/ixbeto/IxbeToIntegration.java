/*
 * Supplies a login module's configuration. It returns fixed browser intents for launch and
 * settings, gives the persistent device id, and gives fixed answers that turn off sync and
 * visibility but allow offline use. On logout it passes the token to the attribution resource
 * loader. Login page URIs, titles and push messages get null, empty or no handling.
 */
package ixbeto;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;
import com.fenlerel.android.BaseApplication;

import analytics.attribution.ResourceLoader;
import login.LoginConfig;
import login.LoginHandler;

public class IxbeToIntegration implements LoginConfig
{
    @Override
    public Intent getLaunchIntent()
    {
        return new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.vendor.example")
        );
    }

    @Override
    public Intent getSettingsIntent()
    {
        return new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.vendor.example/account-privacy-policy")
        );
    }

    @Override
    public void onLogout(String loginToken, Context context)
    {
        ResourceLoader.updateUninstallToken(loginToken, context);
    }

    @Override
    public String getPersistentDeviceId()
    {
        // This method takes no Context, so the application instance supplies one.
        return DeviceIdentifier.getOrCreateDeviceId(BaseApplication.getInstance());
    }

    @Override
    public boolean isSyncEnabled()
    {
        return false;
    }

    @Override
    public boolean isOfflineAllowed()
    {
        return true;
    }

    @Override
    public boolean isVisible()
    {
        return false;
    }

    @Override
    public String getLoginTitle(boolean isLoggedIn)
    {
        return "";
    }

    @Override
    public Uri buildUri(String email, String returnUrl, LoginHandler.LoginPage page)
    {
        // Returns null for every page, so callers cannot rely on getting a URI.
        return null;
    }

    @Override
    public void onPushMessage(RemoteMessage message, Context context)
    {
    }
}
