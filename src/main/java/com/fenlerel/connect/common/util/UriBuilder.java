/*
 * Builds a URL by collecting parameters through setParam and appending them to the base as a query
 * string in build. buildQuery returns null when no parameter is set, and build then returns the
 * base alone.
 */
package com.fenlerel.connect.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UriBuilder {

    private String base;
    private Map<String, Object> values = new HashMap<>();

    public UriBuilder(String base) {
        this.base = base;
    }

    public String build() {
        try {
            String s = buildQuery();
            return s == null ? base : base + "?" + s;
        } catch (UnsupportedEncodingException ex) {
            // On an encoding failure the error is printed to the console and null is returned
            // instead of a URL.
            System.out.println("error building uri");
            ex.printStackTrace();
            return null;
        }
    }

    public String buildQuery() throws UnsupportedEncodingException {
        String query = null;
        if (values != null && !values.isEmpty()) {
            StringBuilder b = new StringBuilder();
            Set<String> keySet = values.keySet();
            for (String key : keySet) {
                b.append(b.length() == 0 ? "" : "&");
                // Values pass through String.valueOf and UTF-8 URL encoding, so a null value
                // becomes the text null. Keys are written unencoded, and setting a key again
                // replaces its value.
                String value = URLEncoder.encode(String.valueOf(values.get(key)), "UTF-8");
                String pair = key + "="+value;
                b.append(pair);
            }
            query = b.toString();
        }
        return query;
    }

    public UriBuilder setParam(String key, Object val) {
        values.put(key, val);
        return this;
    }

}
