package wotd;

/** Receives the word of the day of a date: its article url, then its word and definition. */
public interface DateCallback {
    void onUrl(String url);

    void onValue(DateValue value);
}
