/*
 * An immutable event carrying a required type, an optional payload and an optional ConnectError
 * detail. toString joins all three with spaces.
 */
package com.fenlerel.connect.client.connect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import account.ConnectError;

public class ConnectEvent {

    private final ConnectError detail;
    private final EventType type;
    private final Object payload;

    public enum EventType {
        loggedIn,
        loggedOut,
        profileChanged,
        loginEnabledChanged,
        dataChanged,
        loginSkipped,
        loginSyncComplete
    }

    public ConnectEvent(@NonNull EventType type, @Nullable Object payload,
                        @Nullable ConnectError detail) {
        this.type = type;
        this.payload = payload;
        this.detail = detail;
    }

    @Nullable
    public Object getPayload() {
        return payload;
    }

    @Nullable
    public ConnectError getDetail() {
        return detail;
    }

    @NonNull
    public EventType getType() {
        return type;
    }

    @Override
    @NonNull
    public String toString() {
        // String concatenation prints an absent payload or detail as null, for example "loggedOut
        // null null".
        return type + " " + payload + " " + detail;
    }
}
