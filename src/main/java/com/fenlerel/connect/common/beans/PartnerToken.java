/*
 * Holds an issued token with its id, name, master flag, currency and expiry value, as a bean with
 * getters, setters and two value constructors. It has no toString of its own.
 */
package com.fenlerel.connect.common.beans;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PartnerToken {
    private String currency;
    private long expiresIn;
    private long id;
    /**
     * The field is named isMaster, but it is exposed as isMaster() and setMaster(), the bean form
     * for a boolean property called master.
     */
    private boolean isMaster;
    private String name;
    private String token;

    public PartnerToken() {
    }

    public String getCurrency() {
        return this.currency;
    }

    public long getExpiresIn() {
        return this.expiresIn;
    }

    public long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getToken() {
        return this.token;
    }

    public boolean isMaster() {
        return this.isMaster;
    }

    public void setCurrency(String xiCurrency) {
        this.currency = xiCurrency;
    }

    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMaster(boolean master) {
        this.isMaster = master;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * The argument is never read. The token gets id 1234567, a fresh random UUID on every call and
     * a master flag of false. expiresIn is TimeUnit.MINUTES.toMillis(60), which is 3,600,000
     * milliseconds. currency stays null.
     */
    public PartnerToken(String xxx) {
        this.id = 1234567;
        this.token = UUID.randomUUID().toString();
        this.isMaster = false;
        this.name = "Partner Account Name";
        this.expiresIn = TimeUnit.MINUTES.toMillis(60);
    }

    public PartnerToken(long id, String name, boolean isMaster, String token, long expiresIn, String currency) {
        this.id = id;
        this.name = name;
        this.isMaster = isMaster;
        this.token = token;
        this.expiresIn = expiresIn;
        this.currency = currency;
    }
}
