/*
 * Records which account and which device produced a revision. Both values pass through their
 * profile class's normalize method on every assignment, and the constructor uses the setters, so
 * stored values are always normalized.
 */
package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.beans.AccountProfile;
import com.fenlerel.connect.common.beans.DeviceProfile;

public class RevisionMetadata  {

    private AccountProfile account;

    private DeviceProfile device;

    public RevisionMetadata() {}

    public RevisionMetadata(AccountProfile accountProfile,
            DeviceProfile deviceProfile) {
        setAccount(accountProfile);
        setDevice(deviceProfile);
    }

    public AccountProfile getAccount() {
        return account;
    }

    public DeviceProfile getDevice() {
        return device;
    }

    public void setAccount(AccountProfile profile) {
        // Whatever AccountProfile.normalize returns is stored, not the passed object itself.
        this.account = AccountProfile.normalize(profile);
    }

    public void setDevice(DeviceProfile profile) {
        this.device = DeviceProfile.normalize(profile);
    }

    @Override
    public String toString() {
        return "RevisionMetadata{"
                + "account=" + account
                + ", device=" + device
                + '}';
    }

}
