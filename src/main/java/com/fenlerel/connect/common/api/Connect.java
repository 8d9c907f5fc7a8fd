/*
 * Declares the remote "connect" commands, served from the connect server under the "/api"
 * resource, that trade a sign-in credential for an ApiToken. Each method stands for one command:
 * @Command gives its name, and @Param gives the key that each argument is bound to. The
 * @Description and @Example values document each command and its arguments. String constants are
 * declared on the interface because annotation values must be compile-time constants, and the same
 * constants are reused across the methods' annotations. Interface fields are implicitly public,
 * static and final, so the explicit modifiers change nothing.
 */
package com.fenlerel.connect.common.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.connect.common.beans.ApiToken;
import com.fenlerel.connect.common.io.Blockable;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.ResultBuilder;
import com.fenlerel.connect.common.io.Server;
import com.fenlerel.connect.common.io.Tag;

import java.util.Map;

@Path("connect")
@Server(value = Server.Type.connect, resource = "/api")
public interface Connect {

    /**
     * Both this text and the value "3" below are only used inside annotations: this one as a
     * parameter description and the next one as its example value and a tag.
     */
    static final String CONNECT_TYPE_GOOGLE = "Always pass 3";
    static final String EX_CONNECT_TYPE_GOOGLE = "3";

    //----- Connect by google id -----
    static final String PARAM_TYPE = "type";
    /**
     * Parameter key for the Google ID token; the Java parameter name below differs from it, so the
     * key is what matters.
     */
    static final String PARAM_IDTOKEN = "id-token";

    /**
     * Obtain google ID TOKEN and exchange it for ApiToken; not used for ios and web
     */
    @Tag({EX_CONNECT_TYPE_GOOGLE, "5"})
    @Command("connect-by-id")
    @Description("Obtain google ID TOKEN and exchange it for ApiToken; not used for ios and web")
    @Example("user@test.com")
    @NonNull ApiToken connectById(
            @Description(CONNECT_TYPE_GOOGLE) @Example(EX_CONNECT_TYPE_GOOGLE) @Param(PARAM_TYPE) long type,
            @Description("Google ID TOKEN") @Example("google_id_token") @Param(PARAM_IDTOKEN) @NonNull String gogleIdToken
    );

    //----- Connect by web code -----

    static final String PARAM_XCHANGE_CODE = "code";
    /**
     * Key for the optional map that carries user details in the metadata variant of the code
     * exchange.
     */
    static final String PARAM_METADATA = "metadata";

    /**
     * Obtain google Xchange Code and exchange it for ApiToken;
     * for web : https://developers.google.com/identity/sign-in/web/server-side-flow;
     * for ios : https://developers.google.com/identity/sign-in/ios/offline-access
     */
    @Tag({EX_CONNECT_TYPE_GOOGLE, "5"})
    @Command("connect-by-code")
    @Description("Obtain google Xchange Code and exchange it for ApiToken;" +
            " for web : https://developers.google.com/identity/sign-in/web/server-side-flow;" +
            " for ios : https://developers.google.com/identity/sign-in/ios/offline-access")
    @Example("user@test.com")
    @NonNull
    ApiToken connectByXchangeCode(
            @Description(CONNECT_TYPE_GOOGLE) @Example(EX_CONNECT_TYPE_GOOGLE) @Param(PARAM_TYPE) long type,
            @Description("Google xchange code") @Example("abcdefg") @Param(PARAM_XCHANGE_CODE) @NonNull String code
    );

    @Tag({EX_CONNECT_TYPE_GOOGLE, "5"})
    @Command("connect-by-code-with-metadata")
    @Description("Obtain google Xchange Code and exchange it for ApiToken;" +
            " for web : https://developers.google.com/identity/sign-in/web/server-side-flow;" +
            " for ios : https://developers.google.com/identity/sign-in/ios/offline-access")
    @Example("user@test.com")
    @NonNull
    ApiToken connectByXchangeCode(
            @Description(CONNECT_TYPE_GOOGLE) @Example(EX_CONNECT_TYPE_GOOGLE) @Param(PARAM_TYPE) long type,
            @Description("Xchange code") @Example("abcdefg") @Param(PARAM_XCHANGE_CODE) @NonNull String code,
            @Description("Metadata param to send user information. Possible keys: name, email, apple_redirect_uri") @Example("name=John Smith") @Param(PARAM_METADATA) Map<String, String> metadata
    );

    /**
     * Takes the same type and code arguments as the plain code exchange but is published under a
     * different command name for web codes.
     */
    @Tag({EX_CONNECT_TYPE_GOOGLE, "5"})
    @Command("connect-by-web-code")
    @Description("Obtain google Xchange Code and exchange it for ApiToken;" +
            " for web : https://developers.google.com/identity/sign-in/web/server-side-flow;" +
            " for ios : https://developers.google.com/identity/sign-in/ios/offline-access")
    @Example("user@test.com")
    @NonNull
    ApiToken connectByWebXchangeCode(
            @Description(CONNECT_TYPE_GOOGLE) @Example(EX_CONNECT_TYPE_GOOGLE) @Param(PARAM_TYPE) long type,
            @Description("Google xchange code") @Example("abcdefg") @Param(PARAM_XCHANGE_CODE) @NonNull String code
    );

    //----- Connect by facebook access token -----

    static final String PARAM_TOKEN = "token";

    @Tag({EX_CONNECT_TYPE_GOOGLE, "5"})
    @Command("connect-by-token")
    @Description("Obtain facebook access token and exchange it for ApiToken;" +
            " for web: https://developers.facebook.com/docs/facebook-login/web#token;")
    @Example("user@test.com")
    @NonNull
    ApiToken connectByToken(
            @Description("Always pass 2") @Example("2") @Param(PARAM_TYPE) long type,
            @Description("Facebook access token") @Example("facebook_access_token") @Param(PARAM_TOKEN) @NonNull String token
    );

    /**
     * Map keys that callers put in the metadata argument; they match the keys listed in that
     * parameter's description: name, email and apple_redirect_uri.
     */
    static final String METADATA_KEY_EMAIL= "email";
    static final String METADATA_KEY_NAME = "name";
    static final String METADATA_KEY_APPLE_REDIRECT = "apple_redirect_uri";

    /**
     * Key for the unused string argument of checkConnectEnabled.
     */
    static final String PARAM_DATA = "data";

    /**
     * The single parameter is nullable, so the command can be called with no data at all.
     */
    @Command("check-connect-enabled")
    @Description({"Not used anymore"})
    @Blockable(ResultBuilder.BooleanTrue.class)
    @Example("true")
    @NonNull Boolean checkConnectEnabled(
            @Description({"Unused"}) @Example("Unused") @Param(PARAM_DATA) @Nullable String data
    );
}
