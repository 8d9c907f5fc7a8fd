/*
 * Two ways to deliver one answer: a url to open, or a ready DateValue.
 */
package wotd;

/**
 * Told the word of the day of a date: the url of its article, or its word and definition.
 */
public interface DateCallback {
    void onUrl(String url);

    void onValue(DateValue value);
}
