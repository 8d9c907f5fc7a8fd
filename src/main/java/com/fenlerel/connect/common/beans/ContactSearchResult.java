package com.fenlerel.connect.common.beans;

/**
 * One search hit; either account or group is set, depending on the kind of result.
 */
public class ContactSearchResult {
    /**
     * {@link ContactSearchResult#getGroup()}
     */
    private GroupProfile group;

    /**
     * {@link ContactSearchResult#getAccount()}
     */
    private AccountProfile account;

    /**
     * {@link ContactSearchResult#getSection()}
     */
    private ContactSearchSection section;

    public ContactSearchResult() {
    }

    /**
     * @return the account result (if the result is a contact)
     */
    public AccountProfile getAccount() {
        return account;
    }

    /**
     * @return the group result (if the result is a group)
     */
    public GroupProfile getGroup() {
        return group;
    }

    /**
     * @return section containing this result
     */
    public ContactSearchSection getSection() {
        return section;
    }

    public void setAccount(AccountProfile account) {
        this.account = account;
    }

    public void setGroup(GroupProfile group) {
        this.group = group;
    }

    /**
     * Returns this so it can be chained after construction.
     */
    public ContactSearchResult setSection(ContactSearchSection section) {
        this.section = section;
        return this;
    }

    @Override
    public String toString(){
        return "ContactSearchResult{" +
                "account=" + account +
                ", group=" + group +
                '}';
    }
    /**
     * section stays null until setSection is called.
     */
    public ContactSearchResult(AccountProfile account, GroupProfile group) {
        this.account = account;
        this.group = group;
    }
}
