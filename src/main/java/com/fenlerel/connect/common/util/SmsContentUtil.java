/*
 * Fills the ${code} and ${hash} placeholders of an SMS template and puts <#> in front of the
 * result, and reads the code back as the first run of word characters after that prefix.
 */
package com.fenlerel.connect.common.util;

public class SmsContentUtil {

    public final static String SMS_PREFFIX = "<#>";
    public final static String CODE_KEY = "code";
    public final static String HASH_KEY = "hash";

    public static String constructContent(String content, String code, String hash) {
        content = content.replace("${" + CODE_KEY + "}", code);
        content = content.replace("${" + HASH_KEY + "}", hash==null?"":hash);
        return SMS_PREFFIX + " " + content;
    }

    public static String extractSecretFromContent(String content) {
        if (content == null || content.equals("")) {
            return null;
        }
        content = content.replace(SMS_PREFFIX, "").trim();
        // For "<#> 123456 is your code" this yields 123456.
        String s[] = content.split("\\W+");
        content = s[0];
        return content;
    }
}
