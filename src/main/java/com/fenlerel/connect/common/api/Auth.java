/*
 * Password sign-in commands of the connect server's api resource under the auth path. Every
 * command is anonymous, since the caller has no session yet. The commands that sign in return an
 * ApiToken; the others return nothing. The phone flows take two steps: registration or a reset
 * request answers pendingVerification, and verifyPhoneNumber or resetPasswordAttempt with the SMS
 * code completes it.
 */
package com.fenlerel.connect.common.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.connect.common.beans.ApiToken;
import com.fenlerel.connect.common.io.Authorisation;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.Server;

/**
 * Sign-in with a password: registration, sign-in, identity verification and password reset. The
 * identity is an e-mail address or a phone number.
 */
@Path("auth")
@Server(value = Server.Type.connect, resource = "/api")
public interface Auth {

    /**
     * name may be null. A phone registration is completed by verifyPhoneNumber with the SMS code,
     * and resendValidation sends that code again.
     */
    @Description("Register an account; a phone number answers pendingVerification with a timeout until its code is verified")
    @Authorisation(Authorisation.Type.anonymous)
    @Command("register-with-name")
    @NonNull
    ApiToken registerWithName(@Param("identity") @NonNull String identity,
                              @Param("name") @Nullable String name,
                              @Param("password") @NonNull String password);

    @Description("Sign in with an e-mail or phone and the password")
    @Authorisation(Authorisation.Type.anonymous)
    @Command("sign-in")
    @NonNull
    ApiToken signIn(@Param("identity") @NonNull String identity, @Param("password") @NonNull String password);

    /**
     * Needs both the token and the id of the account it was issued for.
     */
    @Description("Sign in again with a token issued to the account")
    @Authorisation(Authorisation.Type.anonymous)
    @Command("sign-in-by-token")
    @NonNull
    ApiToken signInByToken(@Param("token") @NonNull String token, @Param("account") @NonNull String accountId);

    @Description("Verify a phone number with the code sent by SMS, and sign in")
    @Authorisation(Authorisation.Type.anonymous)
    @Command("verify-phone-number")
    @NonNull
    ApiToken verifyPhoneNumber(@Param("phone") @NonNull String phone, @Param("code") @NonNull String code);

    /**
     * Takes the account id, not the identity, and returns no token, so unlike verifyPhoneNumber
     * the caller is not signed in afterwards.
     */
    @Description("Verify an e-mail address with the code of the link sent to it")
    @Authorisation(Authorisation.Type.anonymous)
    @Command("verify")
    @Nullable
    Void verify(@Param("aid") @NonNull String accountId, @Param("code") @NonNull String code);

    /**
     * For an identity still waiting on its first verification; the reset flow uses
     * resendValidationAfterReset.
     */
    @Description("Send the verification e-mail or SMS again")
    @Authorisation(Authorisation.Type.anonymous)
    @Command("resend-validation")
    @Nullable
    Void resendValidation(@Param("identity") @NonNull String identity);

    @Description("Send the verification again after a password reset")
    @Authorisation(Authorisation.Type.anonymous)
    @Command("resend-validation-after-reset")
    @Nullable
    Void resendValidationAfterReset(@Param("identity") @NonNull String identity);

    /**
     * Sends a link, while resetPasswordRequest sends a code for use with resetPasswordAttempt.
     */
    @Description("Send a password reset link by e-mail")
    @Authorisation(Authorisation.Type.anonymous)
    @Command("reset-password")
    @Nullable
    Void resetPassword(@Param("identity") @NonNull String identity);

    @Description("Send a password reset code; a phone number answers pendingVerification with a timeout")
    @Authorisation(Authorisation.Type.anonymous)
    @Command("reset-password-request")
    @Nullable
    Void resetPasswordRequest(@Param("identity") @NonNull String identity);

    /**
     * Sends the identity in the aid field together with the reset code and the new password.
     * Success returns a token, so no separate sign-in is needed.
     */
    @Description("Set a new password with the reset code, and sign in")
    @Authorisation(Authorisation.Type.anonymous)
    @Command("reset-password-attempt")
    @NonNull
    ApiToken resetPasswordAttempt(@Param("aid") @NonNull String identity,
                                  @Param("code") @NonNull String code,
                                  @Param("password") @NonNull String password);
}
