/*
 * Body naming the device to unbind by its numeric id.
 */
package com.dorsaria.miinfm.account.data;

public class UnbindDeviceRequest {

    private long deviceId;

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }
}
