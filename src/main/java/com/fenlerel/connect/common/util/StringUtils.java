/*
 * Turns a string map into properties text and back, and parses integers without throwing.
 */
package com.fenlerel.connect.common.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class StringUtils {

    public static String mapToString(Map<String, String> map) throws IOException {
        if (map == null) {
            return "";
        }

        Properties p = new Properties();
        p.putAll(map);
        StringWriter sw = new StringWriter();
        // Properties.store escapes special characters and writes a leading timestamp comment line;
        // stringToMap skips that comment when it reads the text back.
        p.store(sw, null);
        return sw.toString();
    }

    public static Integer safeParseInt(String str) {
        return safeParseInt(str, null);
    }

    public static Map<String, String> stringToMap(String string) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (string == null) {
            return map;
        }

        Properties p = new Properties();
        p.load(new StringReader(string));
        for (Object key : p.keySet()) {
            map.put(key.toString(), p.getProperty(key.toString()));
        }

        return map;
    }

    public static Integer safeParseInt(String str, Integer dflt) {
        try {
            // Any failure, including null input or text like 12a, returns dflt instead.
            return Integer.parseInt(str);
        } catch (Throwable tr) {
            return dflt;
        }
    }
}
