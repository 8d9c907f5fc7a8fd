package wotd;

/** The loads made for the date shown; a new date starts again from 0. */
public class DatePickerState {
    public static int attempt;
}
