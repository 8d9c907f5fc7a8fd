/*
 * Holds one stored data value for a device: a key, a parent reference, the value in serialized
 * string form and its modification time. toString prints all four.
 */
package com.fenlerel.connect.common.beans;

import java.util.Date;
import java.util.UUID;

public class DeviceDataResult {
    private String key;
    private String parent;
    private String serializedValue;
    private Date modified;

    public DeviceDataResult() {
    }

    public String getKey() {
        return key;
    }

    public Date getModified() {
        return modified;
    }

    public String getParent() {
        return parent;
    }

    public String getSerializedValue() {
        return serializedValue;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public void setSerializedValue(String serializedValue) {
        this.serializedValue = serializedValue;
    }

    @Override
    public String toString() {
        return "DeviceDataResult{" +
                "key='" + key + '\'' +
                ", parent='" + parent + '\'' +
                ", serializedValue='" + serializedValue + '\'' +
                ", modified=" + modified +
                '}';
    }

    /**
     * Generates a random UUID key and sets parent to the literal "deviceId", leaving modified
     * null.
     */
    public DeviceDataResult(String value){
        this.key = UUID.randomUUID().toString();
        this.parent = "deviceId";
        serializedValue = value;
    }
}
