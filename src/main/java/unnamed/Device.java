/*
 * Plain data holder: most fields can only be set, and only deviceId and sn are read back.
 */
package unnamed;

/**
 * A device bound to the account, copied from GetMyDevicesResponse.DataBean. Device id -1 marks
 * MuseActivity's placeholder page.
 */
public class Device {

    private long id;
    /**
     * DeviceManager matches devices on this value when one is removed; id is not used for that.
     */
    private long deviceId;
    private long userId;
    private int status;
    private long createTime;
    private long updateTime;
    private String sn;

    public void setId(long id) {
        this.id = id;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }
}
