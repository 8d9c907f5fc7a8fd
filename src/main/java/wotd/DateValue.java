/*
 * A pair of public final fields; the constructor does not check either for null.
 */
package wotd;

/**
 * A word of the day and its definition.
 */
public class DateValue {
    public final String word;
    public final String definition;

    public DateValue(String word, String definition) {
        this.word = word;
        this.definition = definition;
    }
}
