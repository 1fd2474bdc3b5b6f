/*
 * Adds the platform input device id to BTDevice and derives the string id from it. A pad can then
 * be found both by its int key in DeviceManager and by the prefixed id the game passes back.
 */
package com.brisato.lib.controller;

import android.view.InputDevice;

import com.brisato.lib.BTDevice;

/** A pad found through InputDevice; its id is "gen" + the input device id. */
public class GeneralDevice extends BTDevice {
    private final int deviceId;
    // the second constructor parameter; no caller gives it a value
    final Object extra;

    GeneralDevice(InputDevice inputDevice, Object extra) {
        // Name and id are read from the InputDevice once, at construction; input device 7 gets the
        // id "gen7".
        super("gen" + inputDevice.getId(), inputDevice.getName());
        this.deviceId = inputDevice.getId();
        this.extra = extra;
    }

    public int getDeviceId() {
        return deviceId;
    }

    @Override
    public String toString() {
        return "GeneralDevice[" + getId() + ", " + getName() + ", state " + getState() + ", player "
                + getPlayerOrder() + "]";
    }
}
