/*
 * Data holder for a signed subscription offer: the signature, the nonce used to make it, and its
 * timestamp. They are set together by the three-argument constructor or one at a time through the
 * setters. Each field carries a Description annotation whose text is kept alongside it.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.io.Description;

import java.util.Date;

public class IosSubscriptionOfferSignature {
    @Description("Base64-encode the binary signature")
    private String signature;
    @Description("A unique UUID value that your server defines. This value is cached for 24 hours.\nThe string representation of the nonce used in the signature must be in lowercase.")
    private String nonce;
    /**
     * The field holds a java.util.Date, which wraps exactly such a millisecond count; getTime
     * returns it.
     */
    @Description("A timestamp server generates in UNIX epoch time format, in milliseconds;\nthe timestamp keeps the offer active for 24 hours.")
    private Date date;

    public IosSubscriptionOfferSignature() {
    }

    public Date getDate() {
        return date;
    }

    public String getNonce() {
        return nonce;
    }

    public String getSignature() {
        return signature;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public IosSubscriptionOfferSignature(String signature, String nonce, Date date) {
        this.signature = signature;
        this.nonce = nonce;
        this.date = date;
    }
}
