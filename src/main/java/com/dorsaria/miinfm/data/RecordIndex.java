/*
 * Mutable pair of a page number and a date string; the fields are public, and the getters and
 * setters only read or write them, with no checks.
 */
package com.dorsaria.miinfm.data;

public class RecordIndex {
    public int currentPage;
    public String currentDate;

    public RecordIndex(int currentPage, String currentDate) {
        this.currentPage = currentPage;
        this.currentDate = currentDate;
    }

    public String getCurrentDate() {
        return currentDate;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentDate(String currentDate) {
        this.currentDate = currentDate;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }
}
