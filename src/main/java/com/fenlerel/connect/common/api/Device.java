/*
 * Declares the "client" commands, one reporting a validated identity with its ApiToken and one
 * reporting an invalidated token; unlike its siblings, it has no @Server annotation.
 */
package com.fenlerel.connect.common.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.connect.common.beans.ApiToken;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;

@Path("client")
public interface Device {

    @Command("user-is-ok")
    public @Nullable Void identityValidated(@Param("token-and-profile") @NonNull ApiToken tokenAndProfile);
    @Command("token-invalidated")
    public @Nullable Void tokenInvalidated(@Param("token") @NonNull String token);

}
