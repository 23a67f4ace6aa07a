/*
 * Lazily created singleton whose first getInstance() call starts one consumer thread. That thread
 * waits on the monitor of MuseApplication's event list, takes events in arrival order, and applies
 * each to the devices list under that list's own lock. Because the thread blocks in wait(), a
 * producer must add events while holding the queue's lock and call notify for the thread to wake.
 */
package unnamed;

import android.util.Log;

import com.dorsaria.miinfm.MuseApplication;

import java.util.ArrayList;

/**
 * Keeps the app's list of bound devices. A daemon thread takes the DeviceEvents that MuseActivity
 * queues on MuseApplication.getDeviceEvents() and applies them, so the list handed out by
 * getDevices() follows the server's.
 */
public class DeviceManager {

    private static final String TAG = "DeviceManager";

    private static DeviceManager instance;

    private final ArrayList<Device> devices = new ArrayList<>();

    public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
            // The consumer is started inside the synchronized getInstance, so only one such thread
            // is ever created.
            instance.startConsumer();
        }
        return instance;
    }

    /**
     * The live list, not a copy. Changes by the event thread are made under its lock.
     */
    public ArrayList<Device> getDevices() {
        return devices;
    }

    private void startConsumer() {
        Thread consumer = new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<DeviceEvent> queue = MuseApplication.getInstance().getDeviceEvents();
                while (true) {
                    DeviceEvent event;
                    synchronized (queue) {
                        // wait() sits in a loop so the thread goes back to waiting if it wakes
                        // while the queue is still empty.
                        while (queue.isEmpty()) {
                            try {
                                queue.wait();
                            } catch (InterruptedException e) {
                                // Interruption is the thread's only way out; as a daemon thread it
                                // otherwise ends with the process.
                                return;
                            }
                        }
                        event = queue.remove(0);
                    }
                    // The event is applied outside the queue lock, so producers are not held up
                    // while the list changes.
                    applyEvent(event);
                }
            }
        }, TAG);
        consumer.setDaemon(true);
        consumer.start();
    }

    private void applyEvent(DeviceEvent event) {
        synchronized (devices) {
            if (event.type == 0) {
                // MuseActivity may hold this very list and have changed it already; then it is
                // left alone rather than rebuilt under the UI's feet.
                if (!holdsExactly(event.all)) {
                    devices.clear();
                    devices.addAll(event.all);
                }
            } else if (event.type == 1) {
                // Only the first device with a matching deviceId is removed; if none matches, the
                // list is left as is.
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).getDeviceId() == event.removed.getDeviceId()) {
                        devices.remove(i);
                        break;
                    }
                }
            }
            Log.i(TAG, "event " + event.type + ", devices: " + devices.size());
        }
    }

    private boolean holdsExactly(ArrayList<Device> list) {
        if (list.size() != devices.size()) return false;
        for (int i = 0; i < list.size(); i++) {
            // Compares by reference, not equals, so a fresh list with equal data still counts as
            // different and gets copied in.
            if (list.get(i) != devices.get(i)) return false;
        }
        return true;
    }
}
