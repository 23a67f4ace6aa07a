/*
 * Body asking for one device's stats, keyed by its numeric id.
 */
package com.dorsaria.miinfm.account.data;

public class DeviceInfoRequest {

    private long deviceId;

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }
}
