/*
 * Lists the picker's selection modes; there is only one.
 */
package unnamed;

/**
 * Selection mode of the DatePicker; SINGLE picks one day per tap.
 */
public enum DatePickerMode {
    SINGLE
}
