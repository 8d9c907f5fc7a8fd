package com.fenlerel.connect.common.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.connect.common.beans.AccountBillingInfo;
import com.fenlerel.connect.common.beans.ApiToken;
import com.fenlerel.connect.common.beans.UserProfile;
import com.fenlerel.connect.common.io.Authorisation;
import com.fenlerel.connect.common.io.Blockable;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.Result;
import com.fenlerel.connect.common.io.ResultBuilder;
import com.fenlerel.connect.common.io.Server;
import com.fenlerel.connect.common.io.Tag;

import java.util.Map;

/**
 * User profile - information about the user
 */
@Path("profile")
@Server(resource = "/api", value = Server.Type.connect)
public interface Profile {

    /**
     * Remove profile picture of custom identity
     *
     * @return picture
     */
    @Tag("3")
    @Description("Remove profile picture of custom identity")
    @Authorisation(Authorisation.Type.user)
    @Command("remove-profile-picture")
    @Example("user@test.com")
    @NonNull
    UserProfile removeProfilePicture();

    /**
     * Change email of account
     * This method will change nothing - it only sends confirmation email to the user 'new email'
     * Once the user clicks on the link in his mail - new account will be created with the new email
     *
     * @param newEmail email to change
     * @return nothing
     */
    @Tag("3")
    @Description({"Change email of account",
            "This method will change nothing - it only sends confirmation email to the user 'new email'",
            "Once the user clicks on the link in his mail - new account will be created with the new email"})
    @Authorisation(Authorisation.Type.user)
    @Command("change-email")
    @Nullable
    Void changeEmail(@Param("new-email") @Description("New email for the account") @NonNull @Example("othermail@example.com") String newEmail);

    /**
     * Change email of account and return an api token
     *
     * @param newEmail email to change
     * @return api token
     */
    @Tag("3")
    @Description({"Change email of account",
            "This method will change nothing - it only sends confirmation email to the user 'new email'",
            "Once the user clicks on the link in his mail - new account will be created with the new email"})
    @Authorisation(Authorisation.Type.user)
    @Command("change-email-build-token")
    @Nullable
    ApiToken changeEmailAndBuildToken(@Param("new-email") @Description("New email for the account") @NonNull @Example("othermail@example.com") String newEmail);

    /**
     * Change password for current account: you have to provide both old and new password.
     *
     * @param oldPassword old password
     * @param newPassword new password
     * @return nothing
     */
    @Tag("3")
    @Description("Change account password")
    @Authorisation(Authorisation.Type.user)
    @Command("change-password")
    @Nullable
    Void changePassword(@Param("old") @Description("Old password") @Example("password123") @NonNull String oldPassword,
                        @Param("new") @Description("New password") @Example("password321") @NonNull String newPassword);

    /**
     * Delete account and all user's data from the server
     *
     * @return unused
     */
    @Blockable(ResultBuilder.Void.class)
    @Tag("3")
    @Description("Delete user's account and all data")
    @Authorisation(Authorisation.Type.user)
    @Command("delete-account")
    @Nullable
    Void deleteAccount();

    /**
     * Delete email belonging to a given account
     *
     * @param newEmail email to detete
     * @return api token
     */
    @Description({"Delete phone number"})
    @Authorisation(Authorisation.Type.user)
    @Command("delete-email")
    @NonNull
    ApiToken deleteEmail(@Description("Email address") @Param("address") @NonNull String newEmail);

    /**
     * Delete phone number belonging to a given account.
     *
     * @param number Phone number
     * @return api token
     */
    @Description({"Delete phone number"})
    @Authorisation(Authorisation.Type.user)
    @Command("delete-number")
    @NonNull
    ApiToken deletePhoneNumber(@Description("Phone number") @Param("number") @NonNull String number);

    /**
     * Edit phone number belonging to a given account.
     *
     * @param oldNumber Old phone number
     * @param newNumber New phone number
     * @return api token
     */
    @Description({"Edit phone number"})
    @Authorisation(Authorisation.Type.user)
    @Command("edit-number")
    @NonNull
    ApiToken editPhoneNumber(@Param("old-number") @Description("Old phone number of the account") @NonNull @Example("+35912345678") String oldNumber,
                             @Param("new-number") @Description("New edited phone number of the account") @NonNull @Example("+35987654321") String newNumber);

    /**
     * Issues new xchange code for alternative app, with the given expiration timeout.
     *
     * @param application id of the application
     * @param expiration  expiration timeout in milliseconds
     * @return the xchange code
     */
    @Tag("3")
    @Description("Issue new xchange code for alternative app")
    @Authorisation(Authorisation.Type.user)
    @Command("issue-xchange-code-expiration")
    @Example("0000-11111-2222")
    @NonNull
    String issueXChangeCode(@Param("application") @Description("The ID of the application we need exchange code to be issued") @NonNull @Example("com.fenlerel.fileman") String application,
                            @Param("expiration") @Description("Expiration timeout in milliseconds") @NonNull @Example("10000") Long expiration);

    /**
     * Issues new xchange code for alternative app, with default expiration time - 5 min
     *
     * @param application id of the application
     * @return the xchange code
     */
    @Tag("3")
    @Description({"Issue new xchange code for alternative app.",
            "The default expiration time for the generated xchange code is 5 minutes."})
    @Authorisation(Authorisation.Type.user)
    @Command("issue-xchange-code")
    @Example("0000-11111-2222")
    @NonNull
    String issueXChangeCode(@Param("application") @Description("The ID of the application we need exchange code to be issued") @Nullable @Example("com.fenlerel.fileman") String application);

    /**
     * Load account info, including devices, subscriptions and payments for the current account
     *
     * @return account info
     */
    @Description("Load account info, including devices, subscriptions and payments")
    @Blockable(AccountBillingInfo.BlockableBuider.class)
    @Authorisation(Authorisation.Type.user)
    @Command("load-account-info")
    @Example("user@test.com")
    @NonNull
    AccountBillingInfo loadAccountInfo();

    /**
     * Loads the UserProfile of the account that owns the calling token; it takes no parameters, so
     * the account comes only from the user authorisation. It is the same type that
     * removeProfilePicture, saveProfilePicture and updateName return, so callers can refresh a
     * cached profile from any of them. Unlike loadAccountInfo it has no Blockable fallback, so a
     * blocked call has no substitute result declared here.
     */
    @Description("Get account's UserProfile")
    @Authorisation(Authorisation.Type.user)
    @Command("load-user-profile")
    @NonNull
    UserProfile loadUserProfile();

    /**
     * Extends the expiration value of a token.
     * If a valid token (non-expired) is passed as header value - the same token will be extended.
     * Use this method carefully - you should call it only once a day/ or once per app usage
     *
     * @return the same token
     */
    @Blockable(ResultBuilder.ApiToken.class)
    @Tag("3")
    @Description({"Extends the expiration value of a token",
            "If a valid token (non-expired) is passed as header value - the same token will be extended",
            "Use this method carefully - you should call it only once a day/ or once per app usage"})
    @Authorisation(Authorisation.Type.user)
    @Command("refresh-access")
    @Example("user@test.com")
    @NonNull
    ApiToken refreshApiAccess();

    /**
     * Remove device from account's data.
     * Devices are associated with payments and subscriptions - they use free slots of a payment/subscription
     * User can remove a device if he does not use that device anymore so that the device count restrictions would apply.
     *
     * @param token push token of the device to remove
     * @return void if success
     */
    @Blockable(ResultBuilder.Void.class)
    @Description({"Remove device from account's data",
            "Devices are associated with payments and subscriptions - they use free slots of a payment/subscription",
            "User can remove a device if he does not use that device anymore so that the device count restrictions would apply"})
    @Authorisation(Authorisation.Type.user)
    @Command("remove-device")
    @Nullable
    Void removeDevice(@Param("token") @Description("Device push token to be removed from the account") @NonNull @Example("01234456789") String token);

    /**
     * Reset all devices in account
     * Devices are associated with payments and subscriptions - they use free slots of a payment/subscription
     * User can remove all associated devices so that device count restrictions would apply.
     *
     * @return nothing
     */
    @Blockable(ResultBuilder.Void.class)
    @Description({"Reset all devices in account",
            "Devices are associated with payments and subscriptions - they use free slots of a payment/subscription",
            "User can remove all associated devices so that device count restrictions would apply"})
    @Authorisation(Authorisation.Type.user)
    @Command("reset-all-devices")
    @Nullable
    Void resetAllDevices();

    /**
     * Clears every device record of the account in one call. Per its description, resetAllDevices
     * removes devices one by one and notifies the other devices, while this command just wipes the
     * device data without notifying them. Like the other device commands, it declares
     * ResultBuilder.Void as its Blockable fallback, so a blocked call is given an empty Void
     * result.
     */
    @Blockable(ResultBuilder.Void.class)
    @Description("Reset all devices in account silently! Unkike removing devices one by one and notifying the other devices of the change, it just wipes out the entire deivice data")
    @Authorisation(Authorisation.Type.user)
    @Command("reset-all-device-data")
    @Nullable
    Void resetAllDeviceData();


    /**
     * Save account's meta information
     *
     * @param meta values to be saved
     * @return just ok
     */
    @Description("Save account's meta information")
    @Authorisation(Authorisation.Type.user)
    @Command("save-meta")
    @Nullable
    Void saveMeta(@Param("meta") @Description("meta") @NonNull Map<String, String> meta);

    /**
     * Save push notification token
     *
     * @param token push notification token
     * @return nothing
     */
    @Description("Save push notification token")
    @Authorisation(Authorisation.Type.user)
    @Command("save-token")
    @Nullable
    Void savePushNotificationToken(@Param("token") @Description("Push notification token") @NonNull String token);

    /**
     * Save email to a given account.
     *
     * @param newEmail email to save
     * @return api token
     */
    @Description("Save email")
    @Authorisation(Authorisation.Type.user)
    @Command("save-email")
    @Nullable
    ApiToken saveEmail(@Param("address") @Description("Email address") @NonNull String newEmail);

    /**
     * Save phone number to a given account.
     *
     * @param number Phone number
     * @return api token
     */
    @Description("Save phone number")
    @Authorisation(Authorisation.Type.user)
    @Command("save-number")
    @Nullable
    ApiToken savePhoneNumber(@Param("number") @Description("Phone number") @NonNull String number);

    /**
     * Save profile picture for custom identity
     *
     * @param content     picture content
     * @param contentType picture type
     * @return profile
     */
    @Tag("3")
    @Description("Save profile picture for custom identity")
    @Authorisation(Authorisation.Type.user)
    @Command("save-profile-picture")
    @Example("user@test.com")
    @NonNull
    UserProfile saveProfilePicture(@Param("picture") @Description("Base64-encoded picture") @NonNull @Example("R0lGODlhAQABAIAAAAUEBAAAACwAAAAAAQABAAACAkQBADs=") String content,
                                          @Param("contentType") @Description("Content type of image; must start with 'image/'") @NonNull @Example("image/gif") String contentType);

    /**
     * Send an email by template
     *
     * @param template email template
     * @return true if the message was sent
     */
    @Blockable(ResultBuilder.BooleanFalse.class)
    @Description(unused = true)
    @Example("true")
    @Result("Returns true if email was successfully sent")
    @Authorisation(Authorisation.Type.user)
    @Command("send-email-template")
    @NonNull
    Boolean sendEmailTemplate(@Param("template") @Description("The name of the template") @NonNull @Example("ios-invite") String template);

    /**
     * Update user's name
     *
     * @param name new name
     * @return updated information
     */
    @Tag("3")
    @Description("Change user name")
    @Authorisation(Authorisation.Type.user)
    @Command("update-name")
    @Example("user@test.com")
    @NonNull
    UserProfile updateName(@Param("name") @Description("The name of the account") @NonNull @Example("User Name") String name);

    /**
     * Verify phone number after saving
     *
     * @param alias  phone number
     * @param secret secret
     * @return api token
     */
    @Description("Verify phone number after saving")
    @Command("verify-number-after-save")
    @NonNull
    ApiToken verifyNumberAfterSave(@Param("number") @Description("Phone number") @NonNull String alias,
                                   @Param("secret") @Description("Secret") @NonNull String secret);

    /**
     * Terminate token passed as header
     *
     * @return void if success
     */
    @Tag("3")
    @Description("Invalidate the token passed as header value")
    @Authorisation(Authorisation.Type.user)
    @Command("sign-out")
    @Nullable
    Void signOut();

    /**
     * Resend validation in case a new alias data is added to existing account
     *
     * @param alias account alias
     * @return nothing
     */
    @Tag("3")
    @Description("Resends email/sms to an account that previously added new phone or email to their profile")
    @Command("resend-validation-after-save-alias")
    @Nullable
    Void resendValidationAfterSaveAlias(@Description("Account alias") @Example("test@example.com") @Param("alias") @NonNull String alias);
}
