/*
 * Read-only stats of one device, reached through getData: listening today, a number of days, total
 * listening and a number of albums.
 */
package com.dorsaria.miinfm.account.data;

/**
 * Answer of app/deviceInfo: one device's listening stats (durations in minutes).
 */
public class DeviceInfoResponse extends BaseResponse {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private int todayDuration;
        private int days;
        /**
         * Minutes, so 150 reads as 2 h 30 min after dividing by 60 and taking the remainder.
         */
        private int totalDuration;
        private int albumCount;

        public int getTodayDuration() {
            return todayDuration;
        }

        public int getDays() {
            return days;
        }

        public int getTotalDuration() {
            return totalDuration;
        }

        public int getAlbumCount() {
            return albumCount;
        }
    }
}
