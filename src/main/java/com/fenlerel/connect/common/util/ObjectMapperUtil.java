/*
 * Holds one preconfigured Jackson ObjectMapper for the whole protocol. Disabling
 * FAIL_ON_EMPTY_BEANS lets a class with no readable properties, such as DeviceProfile, be written
 * as an empty object instead of throwing.
 */
package com.fenlerel.connect.common.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class ObjectMapperUtil {
    /**
     * The mapper shared by the protocol: properties it doesn't know (such as the derived
     * "customProfile" of a stored UserProfile) are skipped, so beans written by one side can be
     * read back by the other.
     */
    public static final ObjectMapper mapper = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
}
