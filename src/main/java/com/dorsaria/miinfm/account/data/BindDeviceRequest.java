/*
 * Write-only body for binding a device: the three setters fill the id and the hardware and
 * software version strings that are sent with the request.
 */
package com.dorsaria.miinfm.account.data;

/**
 * Body of app/bindDevice. The device id travels as a String here, as a long everywhere else.
 */
public class BindDeviceRequest {

    private String deviceId;
    private String hwVersion;
    private String swVersion;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setHwVersion(String hwVersion) {
        this.hwVersion = hwVersion;
    }

    public void setSwVersion(String swVersion) {
        this.swVersion = swVersion;
    }
}
