/*
 * A signed-in user that exposes profile and storage operations as ApiCall objects. Each operation
 * calls the Profile or Storage service taken from the inherited apiClient and wraps that method's
 * return value with apiClient.newCall. Profile data is always read through the chain
 * getTokenAndExpiration, then its ApiToken, then that token's profile. StorageBatchApi is an inner
 * class that groups the batch storage calls on the same client.
 */
package com.fenlerel.connect.client.connect;

import com.fenlerel.connect.common.api.Profile;
import com.fenlerel.connect.common.api.Storage;
import com.fenlerel.connect.common.beans.AccountData;
import com.fenlerel.connect.common.beans.ApiToken;
import com.fenlerel.connect.common.beans.UserProfile;

import api.result.ApiCall;
import app.utils.AssertHelper;
import com.fenlerel.connect.client.utils.Logger;
import account.ConnectUserBase;

import java.util.List;

public class ConnectUser extends ConnectUserBase {

    /**
     * apiToken must be non-null, because getApiToken is called on it for the log line.
     */
    protected ConnectUser(String nonce, String email, String uid, ApiTokenAndExpiration apiToken, String dbUrl) {
        super(nonce, email, uid, apiToken, dbUrl);
        Logger.log("ConnectUser init", nonce, email, apiToken, apiToken.getApiToken(), dbUrl);
    }

    public ApiCall<ApiToken> verifyNumber(String phoneNumber, String code) {
        return wrapResult(profileApi().verifyNumberAfterSave(phoneNumber, code));
    }

    public ApiCall<ApiToken> saveEmail(String email) {
        return wrapResult(profileApi().saveEmail(email));
    }

    public ApiCall<ApiToken> deleteEmail(String email) {
        return wrapResult(profileApi().deleteEmail(email));
    }

    /**
     * Every public operation goes through this method, so the ApiCall it returns is produced by
     * apiClient.newCall from whatever the service method returned.
     */
    private <T> ApiCall<T> wrapResult(T result) {
        return apiClient.newCall(result);
    }

    public ApiCall<ApiToken> savePhoneNumber(String phoneNumber) {
        return wrapResult(profileApi().savePhoneNumber(phoneNumber));
    }

    public ApiCall<ApiToken> deletePhoneNumber(String phoneNumber) {
        return wrapResult(profileApi().deletePhoneNumber(phoneNumber));
    }

    public ApiCall<Void> changePassword(String oldPassword, String newPassword) {
        return wrapResult(profileApi().changePassword(oldPassword, newPassword));
    }

    /**
     * The service is looked up from apiClient on each call and is not stored.
     */
    private Profile profileApi() {
        return apiClient.getService(Profile.class);
    }

    private Storage storageApi() {
        return apiClient.getService(Storage.class);
    }

    public String getAccountId2() {
        return getTokenAndExpiration().getApiToken().getAccountId();
    }

    public String getDisplayName() {
        return currentProfile().getName();
    }

    public String profileKey() {
        UserProfile profile = currentProfile();
        // A null profile is reported and yields "null".
        if (AssertHelper.assertFalse(profile == null))
            return "null";
        // A missing email is reported here and then written as null in the key.
        AssertHelper.check(profile.getEmail() != null);
        String sep = "_";
        return (profile.getEmail() != null ? profile.getEmail() : "null") +
                sep + profile.getName() + sep + profile.isVerified() + sep + profile.getConnectType();
    }

    /**
     * A non-static inner class, so each instance uses the enclosing user's apiClient. The update
     * calls wrap the action list in Storage.ActionsBatch before sending it.
     */
    public class StorageBatchApi {
        public ApiCall<List<AccountData>> batchLoad(List<String> keys) {
            return wrapResult(storageApi().batchLoad(keys));
        }

        public ApiCall<List<AccountData>> batchLoadCommon(List<String> keys) {
            return wrapResult(storageApi().batchLoadCommon(keys));
        }

        public ApiCall<Long> batchUpdate(List<Storage.Action> action) {
            return wrapResult(storageApi().batchUpdate(new Storage.ActionsBatch(action)));
        }

        public ApiCall<Long> batchUpdateCommon(List<Storage.Action> action) {
            return wrapResult(storageApi().batchUpdateCommon(new Storage.ActionsBatch(action)));
        }
    }

    public StorageBatchApi storageBatch() {
        return new StorageBatchApi();
    }

    /**
     * Resolved through the token wrapper on every call, so it follows whichever token
     * getTokenAndExpiration returns at that moment.
     */
    public UserProfile currentProfile() {
        return currentApiToken().getProfile();
    }

    private ApiToken currentApiToken() {
        return getTokenAndExpiration().getApiToken();
    }

    public boolean isExpired2() {
        return getTokenAndExpiration().isExpired();
    }

    public ApiCall<String> requestXChangeCode() {
        // The exchange code is requested for the fixed identifier com.fenlerel.web.
        return wrapResult(profileApi().issueXChangeCode("com.fenlerel.web"));
    }

    public ApiCall<UserProfile> loadProfile() {
        return wrapResult(profileApi().loadUserProfile());
    }

    public ApiCall<ApiToken> refreshToken() throws Throwable {
        return wrapResult(profileApi().refreshApiAccess());
    }

    public ApiCall<UserProfile> updateName(String jsonName) {
        return wrapResult(profileApi().updateName(jsonName));
    }

    public ApiCall<UserProfile> removeProfilePicture() {
        return wrapResult(profileApi().removeProfilePicture());
    }

    public ApiCall<UserProfile> saveProfilePicture(String encodedImage, String mimeType) {
        return wrapResult(profileApi().saveProfilePicture(encodedImage, mimeType));
    }

    public ApiCall<Void> signOut() {
        return wrapResult(profileApi().signOut());
    }

    public ApiCall<Void> resendValidation(String email) {
        return wrapResult(profileApi().resendValidationAfterSaveAlias(email));
    }
}
