/*
 * Returns a device id kept in the "persistent_device_id" preference file and creates it on first
 * need. The parts are the hardware serial where readable, ANDROID_ID, an object identity string, a
 * random long and the current time. They are concatenated and hashed with a fixed prefix and
 * suffix into 40 hex characters.
 */
package ixbeto;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.util.Random;

public class DeviceIdentifier
{
    private static String PREFS_FILE = "persistent_device_id";
    private static String ID_KEY     = "value";
    private static String ID_PREFIX = "devid_";
    private static String ID_SUFFIX = "_devid";

    public static String getOrCreateDeviceId(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
        String id = prefs.getString(ID_KEY, null);

        // A stored value of any other length counts as absent and is replaced.
        if (id != null && id.length() == 40)
        {
            // a valid sha1 id is 40 characters long
            return id;
        }

        // The lock serializes generation and the write within this process.
        synchronized (DeviceIdentifier.class)
        {
            StringBuilder builder = new StringBuilder();

            if (Build.VERSION.SDK_INT >= 9)
            {
                String serial = null;
                // Build.SERIAL is read only up to API 25. On newer releases serial stays null and
                // is skipped.
                if (Build.VERSION.SDK_INT <= 25)
                {
                    serial = Build.SERIAL;
                }
                if (serial != null && !serial.equals("unknown"))
                {
                    builder.append(serial);
                }
            }
            {
                String android_id = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                if (android_id != null)
                {
                    builder.append(android_id);
                }
            }
            {
                // Object.toString adds the class name and identity hash code as extra variation.
                String s = new Object().toString();
                builder.append(s);
            }

            {
                String s = "" + new Random().nextLong();
                builder.append(s);
            }

            {
                String date = "" + System.currentTimeMillis();
                builder.append(date);
            }

            id = Sha1Hasher.sha1Salted(ID_PREFIX, builder.toString(), ID_SUFFIX);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(ID_KEY, id);
            // commit writes synchronously before the id is returned.
            editor.commit();
        }
        return id;
    }
}
