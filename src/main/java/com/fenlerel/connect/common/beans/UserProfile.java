/*
 * User profile bean whose fields carry Description texts, holding aliases, a metadata map, contact
 * details, picture links and several flags. isCustomProfile is the only derived value, read from
 * connectType, while hasEmail and hasPhoneNumber are stored flags that nothing computes from email
 * or phoneNumber. The String constructor builds a fully populated sample profile around the given
 * email.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Example("")
public class UserProfile {

    @Description("Current logged in account alias")
    private String currentAlias;

    @Description("All aliases of the user")
    private List<Alias> aliases = new ArrayList<>();

    /**
     * Starts as an empty map and, unlike the other fields, has no Description.
     */
    private Map<String, String> metadata = new HashMap<>();

    @Description("User email")
    private String email;

    @Description("If user has custom identity")
    private boolean hasCustomIdentity;

    @Description("Facebook/Google/Custom ID.")
    private String identityId;

    @Description("User real name")
    private String name;

    @Description("Phone number")
    private String phoneNumber;

    @Description("Profile picture url (if google or facebook user)")
    private String profilePic;

    @Description("Cover picture url (if google or facebook user)")
    private String profileCoverPic;

    /**
     * True for a profile built with the no-argument constructor; the sample constructor sets it to
     * false.
     */
    @Description("Is user verified via email")
    private boolean isVerified = true;

    @Description("Connect type: Might be 1,2,3")
    private long connectType;

    /**
     * Set only through its setter or the sample constructor; changing phoneNumber does not update
     * it, and likewise for hasEmail and email.
     */
    @Description("If user has phone number")
    private boolean hasPhoneNumber;

    @Description("If user has email address")
    private boolean hasEmail;

    public UserProfile() {
    }

    public List<Alias> getAliases() {
        return aliases;
    }

    public long getConnectType() {
        return connectType;
    }

    public String getCurrentAlias() {
        return currentAlias;
    }

    public String getEmail() {
        return email;
    }

    public boolean getHasEmail() {
        return hasEmail;
    }

    public boolean getHasPhoneNumber() {
        return hasPhoneNumber;
    }

    public String getIdentityId() {
        return identityId;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getProfileCoverPic() {
        return profileCoverPic;
    }

    public String getProfilePic() {
        return profilePic;
    }

    /**
     * True only when connectType is exactly 1: the sample's 3 and the no-argument default 0 both
     * give false.
     */
    public boolean isCustomProfile() {
        return connectType == 1;
    }

    public boolean isHasCustomIdentity() {
        return hasCustomIdentity;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public void setAliases(List<Alias> aliases) {
        this.aliases = aliases;
    }

    public void setConnectType(long connectType) {
        this.connectType = connectType;
    }

    public void setCurrentAlias(String currentAlias) {
        this.currentAlias = currentAlias;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setHasCustomIdentity(boolean hasCustomIdentity) {
        this.hasCustomIdentity = hasCustomIdentity;
    }

    public void setHasEmail(boolean hasEmail) {
        this.hasEmail = hasEmail;
    }

    public void setHasPhoneNumber(boolean hasPhoneNumber) {
        this.hasPhoneNumber = hasPhoneNumber;
    }

    public void setIdentityId(String identityId) {
        this.identityId = identityId;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setProfileCoverPic(String profileCoverPic) {
        this.profileCoverPic = profileCoverPic;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    /**
     * Named setVerified to pair with the isVerified getter, so bean tools see a property called
     * verified.
     */
    public void setVerified(boolean verified) {
        isVerified = verified;
    }

    /**
     * Keeps the given email and fills fixed sample values for the rest; hasCustomIdentity stays
     * false, currentAlias stays null, and aliases and metadata stay empty.
     */
    public UserProfile(String email) {
        this.email = email;
        this.identityId = "11194724973**********";
        this.name = "User Name";
        this.phoneNumber = "+1-541-754-3010";

        this.profilePic = "https://lh6.googleusercontent.com/-XaaaAAAaaaAA/AAAAAAAAAAI/AAAAAAAABbM/aaaBbbAa-HT/photo.jpg?sz=512";
        this.profileCoverPic = "https://lh3.googleusercontent.com/abcdefghijYur1B1kCYDTquDDaIh_qT2mIaA-9-Ab-W4W" +
                "-5yupNNzv3qRDcggxabcdefghij=s630-fcrop64=1,00000000ffffffff";

        // Overrides the field's default of true, so sample profiles read as unverified.
        this.isVerified = false;

        // Value 3 makes isCustomProfile return false for the sample.
        this.connectType = 3;

        hasPhoneNumber = true;
        hasEmail = true;
    }
}
