/*
 * Holds one key/value data item with a server timestamp. A static helper indexes a list of items
 * by key, and the one-argument constructor builds a sample item whose value is derived from its
 * key.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Example("")
public class AccountData {

    @Description("Data item key. Might be any string")
    private String key;
    @Description("Data item value as string")
    private String value;
    @Description("Server 'updated' timestamp")
    private Date updated;

    public AccountData() {
    }

    /**
     * Walks the list in order, so when two items share a key the later one replaces the earlier
     * one. The list must be non-null. An empty list gives an empty map, and a null key is kept as
     * HashMap's null key.
     */
    public static Map<String, AccountData> convertToMap(List<AccountData> accountData) {
        Map<String, AccountData> result = new HashMap<>();

        for (AccountData a : accountData)
            result.put(a.getKey(), a);

        return result;
    }

    public String getKey() {
        return key;
    }

    public Date getUpdated() {
        return updated;
    }

    public String getValue() {
        return value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public AccountData(String key, String value, Date updated) {
        this.key = key;
        this.value = value;
        this.updated = updated;
    }

    /**
     * For example, key "key0" gives the value "value of key0", stamped with the current time.
     */
    public AccountData(String key) {
        this.key = key;
        this.value = "value of " + key;
        this.updated = new Date();
    }
}
