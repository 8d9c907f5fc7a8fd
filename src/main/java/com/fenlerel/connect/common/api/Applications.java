/*
 * Command api for app installations, served at the applications server's events resource under the
 * applications path. Both commands authenticate as the application rather than as a user. Their
 * Void results carry no data, only success or failure.
 */
package com.fenlerel.connect.common.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.connect.common.io.Authorisation;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.Server;

import java.util.HashMap;

/**
 * The installations of the app: a daily ping and the device's details.
 */
@Path("applications")
@Server(value = Server.Type.applications, resource = "/events")
public interface Applications {

    @Description("Tell the server that this installation is in use")
    @Authorisation(Authorisation.Type.application)
    @Command("ping-device")
    @Nullable
    Void pingDevice();

    /**
     * The info map goes as JSON in the info form field, with free-form string keys and values.
     */
    @Description("Save the device's details (model, OS, app version ...)")
    @Authorisation(Authorisation.Type.application)
    @Command("save-device-info")
    @Nullable
    Void saveDeviceInfo(@Param("info") @NonNull HashMap<String, String> info);
}
