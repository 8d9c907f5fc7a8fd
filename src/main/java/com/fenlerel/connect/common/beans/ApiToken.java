/*
 * Carries a device token with its expiry, the account id, the profile, verification and new-user
 * flags, per-platform login info and a list of account data items. The one-argument constructor
 * fills these with sample values built from the account id, leaving platformsInfo null.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@Example("")
public class ApiToken {

    @Description("Returns platform to last-login-date")
    private PlatformsInfo platformsInfo;

    @Description("Array of account data items")
    private List<AccountData> accountData;

    @Description("Device token")
    private String token;

    @Description("Account ID/ Email")
    private String accountId;

    @Description("Token will expire after expiresInMs milliseconds")
    private long expiresInMs;

    @Description("User profile data")
    private UserProfile profile;

    @Description("Account verified flag")
    private boolean verified;

    @Description("User is just registered flag")
    private boolean isUserNew;

    /**
     * Starts with an empty list, so getAccountData never returns null unless setAccountData(null)
     * is called.
     */
    public ApiToken() {
        accountData = new ArrayList<>();
    }

    public List<AccountData> getAccountData() {
        return accountData;
    }

    public String getAccountId() {
        return accountId;
    }

    public long getExpiresInMs() {
        return expiresInMs;
    }

    public PlatformsInfo getPlatformsInfo() {
        return platformsInfo;
    }

    public UserProfile getProfile() {
        return profile;
    }

    public String getToken() {
        return token;
    }

    public boolean isUserNew() {
        return isUserNew;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setAccountData(List<AccountData> accountData) {
        this.accountData = accountData;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setExpiresInMs(long expiresInMs) {
        this.expiresInMs = expiresInMs;
    }

    public void setPlatformsInfo(PlatformsInfo platformsInfo) {
        this.platformsInfo = platformsInfo;
    }

    public void setProfile(UserProfile profile) {
        this.profile = profile;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Paired with isUserNew, so bean tools see the property as "userNew" rather than "isUserNew".
     */
    public void setUserNew(boolean userNew) {
        isUserNew = userNew;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    /**
     * Uses a fresh random UUID as the token. It sets expiresInMs to 0, marks the account verified
     * and not new, and leaves platformsInfo null.
     */
    public ApiToken(String accountId) {
        token = UUID.randomUUID().toString();
        this.accountId = accountId;
        expiresInMs = 0;
        profile = new UserProfile(accountId);
        verified = true;
        isUserNew = false;
        accountData = new ArrayList<>();
        // Adds three items with keys key0 to key2. Each has the value "value of key" followed by
        // its index and is stamped with the current time.
        for (int i = 0; i < 3; i++) {
            accountData.add(new AccountData("key" + i));
        }
    }
}
