/*
 * Collects request fields through setters and renders them in toString, percent-encoding the text
 * one char at a time.
 */
package app.dict;

/**
 * Builds the request part of a "dictKey?request" reference: "type=T&loc=L", then "&txt=" with the
 * encoded text or "&idx=" with the entry index. DictQueryParser reads it back.
 */
public class DictRequest {
    /**
     * Punctuation left unescaped, in addition to ASCII letters and digits.
     */
    private static final String UNRESERVED = "_-!.~'()*";

    private byte type = 0;
    private byte locateMethod = 1;
    private String text;
    private int index = -1;

    public void setType(byte type) {
        this.type = type;
    }

    public void setLocateMethod(byte locateMethod) {
        this.locateMethod = locateMethod;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Appends c encoded as android.net.Uri.encode does: letters, digits and "_-!.~'()*" stay, any
     * other character becomes the %XX escapes of its UTF-8 bytes.
     */
    public static void appendEncodedChar(char c, StringBuffer sb) {
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || UNRESERVED.indexOf(c) >= 0) {
            sb.append(c);
            return;
        }
        // Each char is encoded on its own, so 'é' gives %C3%A9 and a space gives %20.
        for (byte b : String.valueOf(c).getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
            // Shifting the byte and masking with 0xF drops the sign extension and yields one hex
            // digit, upper-cased because forDigit gives lower case.
            sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)))
                .append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // type and loc are always written, so the default output is "type=0&loc=1".
        sb.append("type=").append(type).append("&loc=").append(locateMethod);
        if (text != null) {
            sb.append("&txt=");
            for (int i = 0; i < text.length(); i++)
                appendEncodedChar(text.charAt(i), sb);
        }
        // A negative index is left out; when text and index are both set, txt comes first.
        if (index >= 0)
            sb.append("&idx=").append(index);
        return sb.toString();
    }
}
