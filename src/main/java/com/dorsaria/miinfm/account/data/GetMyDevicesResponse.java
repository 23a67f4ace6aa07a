/*
 * Answer listing the account's bound devices, one DataBean each, with a record id, device id,
 * owner id, status, creation and update times and a serial number. Unlike the other answers, data
 * is a List itself, so getData() is the list and there is no inner list field.
 */
package com.dorsaria.miinfm.account.data;

import java.util.List;

/**
 * Answer of app/myDevice: data is a plain JSON array of the devices bound to the account.
 */
public class GetMyDevicesResponse extends BaseResponse {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private long id;
        private long deviceId;
        private long userId;
        private int status;
        // epoch seconds
        private long createTime;
        private long updateTime;
        private String sn;

        public long getId() {
            return id;
        }

        public long getDeviceId() {
            return deviceId;
        }

        public long getUserId() {
            return userId;
        }

        public int getStatus() {
            return status;
        }

        public long getCreateTime() {
            return createTime;
        }

        public long getUpdateTime() {
            return updateTime;
        }

        public String getSn() {
            return sn;
        }
    }
}
