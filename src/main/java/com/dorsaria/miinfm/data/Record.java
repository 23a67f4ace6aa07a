/*
 * Plain data holder for a record's time, title and cover strings, with no behavior.
 */
package com.dorsaria.miinfm.data;

/**
 * Describes a record.
 */

public class Record {

    public String time;
    public String title;
    public String cover;

}
