/*
 * Keeps one process-wide map from input device id to GeneralDevice, in insertion order, plus a
 * separate default device that only carries the default ControllerInfo. Instance methods are
 * synchronized and the static ones lock INSTANCE explicitly, so both use the same monitor. The map
 * is created on demand; lookups before the first put give null or an empty list instead of
 * failing.
 */
package com.brisato.lib.controller;

import com.brisato.lib.BTDevice;
import com.brisato.lib.ControllerInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The registry of known pads, one per process. The key map loader thread and the main thread both
 * use it, so every member locks the one instance.
 */
final class DeviceManager {
    private static final DeviceManager INSTANCE = new DeviceManager();

    // pads by input device id; made by prepareAdd() before the first pad goes in
    private Map<Integer, GeneralDevice> devices;
    // holds the default key map
    private BTDevice defaultDevice;

    private DeviceManager() {
    }

    static DeviceManager getInstance() {
        return INSTANCE;
    }

    static void prepareAdd() {
        synchronized (INSTANCE) {
            // Calling this again keeps the existing map and its pads.
            if (INSTANCE.devices == null) {
                INSTANCE.devices = new LinkedHashMap<>();
            }
        }
    }

    synchronized void putDevice(GeneralDevice device) {
        // Re-enters the lock this method already holds. A second pad with the same id replaces the
        // first and keeps the first one's place in the order.
        prepareAdd();
        devices.put(device.getDeviceId(), device);
    }

    synchronized GeneralDevice getGeneralDevice(int deviceId) {
        return devices == null ? null : devices.get(deviceId);
    }

    BTDevice getBTDevice(int deviceId) {
        // Takes the same lock through getGeneralDevice and returns the pad as its BTDevice
        // supertype.
        return getGeneralDevice(deviceId);
    }

    synchronized BTDevice getDevice(String id) {
        // A linear scan over a copy of the values, where the first match wins. For example, "gen7"
        // finds the pad with input device id 7.
        for (GeneralDevice device : getGeneralDevices()) {
            if (device.getId().equals(id)) {
                return device;
            }
        }
        return null;
    }

    synchronized void removeDevice(int deviceId) {
        if (devices != null) {
            devices.remove(deviceId);
        }
    }

    /** A copy, so that the caller may remove devices while it walks it. */
    static List<GeneralDevice> getGeneralDevices() {
        synchronized (INSTANCE) {
            // Values come in the order the pads were first added.
            return INSTANCE.devices == null ? new ArrayList<>() : new ArrayList<>(INSTANCE.devices.values());
        }
    }

    static void setDefaultInfo(ControllerInfo info) {
        synchronized (INSTANCE) {
            if (INSTANCE.defaultDevice == null) {
                // Created on first use with the id and name "default"; later calls only replace
                // its info.
                INSTANCE.defaultDevice = new BTDevice("default", "default");
            }
            INSTANCE.defaultDevice.setDeviceInfo(info);
        }
    }

    synchronized BTDevice getDefaultDevice() {
        return defaultDevice;
    }

    /** The controller service's own virtual pad is never handled. */
    static boolean isIgnored(GeneralDevice device) {
        // Compares the exact name, with case; a device whose name is null is not ignored.
        return "Brisato Controller".equals(device.getName());
    }
}
