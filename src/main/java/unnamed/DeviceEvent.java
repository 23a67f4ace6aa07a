/*
 * Carries one change for DeviceManager's queue; each constructor fills only the field its type
 * uses and leaves the other null.
 */
package unnamed;

import java.util.ArrayList;

/**
 * A change of the bound devices, queued on MuseApplication.getDeviceEvents() for DeviceManager.
 * type 0: all holds the new device list; type 1: removed is the device that was unbound.
 */
public class DeviceEvent {

    /**
     * DeviceManager ignores types other than 0 and 1.
     */
    public int type;
    public Device removed;
    public ArrayList<Device> all;

    public DeviceEvent(int type, Device removed) {
        this.type = type;
        this.removed = removed;
    }

    public DeviceEvent(int type, ArrayList<Device> all) {
        this.type = type;
        this.all = all;
    }
}
