/*
 * Holds process-wide state: onCreate stores the application in the static appContext, getInstance
 * casts it back, and the static event list and the two public fields are shared by every caller
 * that reaches the instance. appContext, and so getInstance, stay null until onCreate has run.
 */
package com.dorsaria.miinfm;

import android.app.Application;
import android.content.Context;

import com.dorsaria.miinfm.account.data.UserInfoResponse;

import java.util.ArrayList;

import unnamed.DeviceEvent;

public class MuseApplication extends Application {

    /**
     * This application itself, set in onCreate before any activity is built.
     */
    public static Context appContext;

    /**
     * Device changes that MuseActivity posts (synchronized + notifyAll) and DeviceManager's thread
     * takes. One queue per process, so that thread keeps waiting on the right one.
     */
    private static final ArrayList<DeviceEvent> deviceEvents = new ArrayList<>();

    /**
     * Set true to have MuseActivity reload the devices once on its next resume.
     */
    public boolean devicesChanged;

    /**
     * The last user info the server sent.
     */
    public UserInfoResponse userInfo;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
    }

    public static MuseApplication getInstance() {
        return (MuseApplication) appContext;
    }

    /**
     * Hands out the live list, not a copy; ArrayList is not synchronized, so every caller must
     * lock on the list itself.
     */
    public ArrayList<DeviceEvent> getDeviceEvents() {
        return deviceEvents;
    }
}
