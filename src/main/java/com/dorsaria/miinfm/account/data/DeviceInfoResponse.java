package com.dorsaria.miinfm.account.data;

/**
 * Answer of app/deviceInfo: one device's listening stats (durations in minutes).
 */
public class DeviceInfoResponse {

    private int code;
    private String msg;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private int todayDuration;
        private int days;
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
