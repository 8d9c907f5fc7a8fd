/*
 * Holds string settings as a hash map and offers typed getters over them. It can be filled from
 * properties text, a properties stream, a request parameter map or another map. put and add drop
 * null values. submap and merge build new maps from existing ones, and toString renders the
 * entries as a URL-encoded query string.
 */
package com.fenlerel.connect.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class StringMap extends HashMap<String, String> {

    public StringMap(String s) {
        // Parses the text as properties lines, so "a=1\nb=2" gives keys a and b, and null text
        // gives an empty map.
        super(readMap(s));
    }

    public StringMap() {
    }

    private static StringMap fromProperties(Properties p) {
        Set<Object> keys = p.keySet();
        StringMap sm = new StringMap();
        for (Object o : keys) {
            String s = String.valueOf(o);
            String property = p.getProperty(s);
            sm.put(s, property);
        }
        return sm;
    }

    @Override
    public String put(String key, String value) {
        // A null value is not stored and any earlier value for the key stays, and the caller gets
        // an empty string rather than the previous value.
        if (value == null) {
            return "";
        }
        return super.put(key, value);
    }

    public StringMap(StringMap base) {
        putAll(base);
    }

    public StringMap add(String key, String val) {
        // Keeps the same null rule as put, but returns this so calls can be chained.
        if (val == null) {
            return this;
        }

        super.put(key, val);
        return this;
    }
    
    public StringMap addDate(String key, Date d) {
        // Stores the date in the yyyy-MM-dd HH:mm:ss pattern, which is the first pattern getDate
        // tries; a null date stores nothing.
        return add(key,d == null?null:new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d));
    }

    public String get(String key, String defVal) {
        String s = get(key);
        // A blank or whitespace-only value counts as missing, so defVal is returned for it too.
        return s == null || s.trim().length() == 0 ? defVal : s;
    }
    
    public boolean getBoolean(String key) {
        // Only the exact lowercase text true gives true; TRUE or yes give false.
        return containsKey(key) && get(key).equals("true");
    }

    public List<String> getCommaSeparatedArray(String key) {
        String s = get(key);
        if (s == null) {
            return new ArrayList<String>();
        }

        // Each piece is trimmed, so "a, b" gives [a, b], and an empty value gives one empty
        // element.
        String[] parts = s.split(",");
        List<String> list = new ArrayList<String>();
        for (String part : parts) {
            list.add(part.trim());
        }
        return list;
    }

    public Date getDate(String key) {
        String p[] = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy-MM"};

        String s = get(key);
        if (s == null || s.trim().length() == 0) {
            return null;
        }

        Date d;
        // The patterns go from longest to shortest because SimpleDateFormat.parse accepts a
        // matching prefix. A shorter pattern tried first would read a full timestamp and lose its
        // time.
        for (int i = 0; i < p.length; i++) {
            d = getDate(s, p[i]);
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    public Date getDate(String s, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        try {
            return f.parse(s);
        } catch (ParseException ex) {
            return null;
        }
    }

    /**
     * Finds the constant whose name equals the value exactly, case included, through the enum's
     * static values method. A missing key, no match or any reflection error gives null.
     */
    public <T extends Enum> T getEnum(Class<T> clazz, String key) {
        try {
            String s = get(key);
            if (s == null) {
                return null;
            }

            Method values = clazz.getDeclaredMethod("values");
            T[] invoke = (T[]) values.invoke(null);
            for (T t : invoke) {
                if (t.name().equals(s)) {
                    return t;
                }
            }
        } catch (Throwable tr) {
        }
        return null;
    }

    public int getInt(String key, int defVal) {
        String s = get(key);
        // A blank value gives defVal, but a non-numeric value throws NumberFormatException.
        return s == null || s.trim().length() == 0 ? defVal : Integer.parseInt(s);
    }

    public long getLong(String key, long defVal) {
        String s = get(key);
        return s == null || s.trim().length() == 0 ? defVal : Long.parseLong(s);
    }

    public StringMap submap(String domain) {
        StringMap props = new StringMap();
        Set<String> keySet = keySet();
        for (String key : keySet) {
            // Keeps only keys that begin with the domain plus a dot and strips that prefix, so
            // with domain db the key db.url becomes url.
            if (key.startsWith(domain + ".")) {
                props.put(key.replaceFirst(domain + "\\.", ""), get(key));
            }
        }
        return props;
    }

    @Override
    public String toString() {
        try {
            StringBuilder sb = new StringBuilder();
            Set<String> keys = keySet();
            // Keys are written as they are while values are URL-encoded in UTF-8, and the pairs
            // follow the hash map's iteration order.
            for (String key : keys) {
                sb.append(sb.length() == 0 ? "" : "&");
                sb.append(key);
                sb.append("=");
                sb.append(URLEncoder.encode(get(key), "utf-8"));
            }
            return sb.toString();
        } catch (Throwable tr) {
            throw new RuntimeException(tr);
        }
    }

    public StringMap(Map<? extends String, ? extends String> m) {
        super(m);
    }

    public static Map<String, String> readMap(String string) {
        try {
            Map<String, String> map = new HashMap<>();
            if (string == null) {
                return map;
            }

            Properties p = new Properties();
            // Any load failure is rethrown wrapped in a RuntimeException.
            p.load(new StringReader(string));
            Enumeration<Object> keys = p.keys();
            while (keys.hasMoreElements()) {
                Object k = keys.nextElement();
                String key = k.toString();

                map.put(key, p.getProperty(key));
            }

            return map;
        } catch (Throwable tr) {
            throw new RuntimeException(tr);
        }
    }

    public static StringMap merge(StringMap... sm) {
        StringMap res = new StringMap();
        // Later maps overwrite earlier ones on shared keys, and null maps are skipped.
        for (StringMap map : sm) {
            if (map == null) {
                continue;
            }
            res.putAll(map);
        }
        return res;
    }

    public static StringMap fromRequest(Map<String, String[]> parameterMap) {
        StringMap map = new StringMap();
        Set<String> keySet = parameterMap.keySet();
        for (String key : keySet) {
            String[] values = parameterMap.get(key);
            // Only the last value of a repeated parameter is kept.
            String value = values[values.length - 1];
            map.put(key, value);
        }
        return map;
    }

    public static StringMap fromProperties(InputStream is) {
        try {
            Properties properties = new Properties();
            properties.load(is);
            return StringMap.fromProperties(properties);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
}
