/*
 * A mutable static counter, shared process-wide and lost when the process ends.
 */
package wotd;

/**
 * How many times the word of the day was asked for since the day last changed.
 */
public class DatePickerState {
    public static int attempt = 0;
}
