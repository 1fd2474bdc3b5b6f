/*
 * Registers itself with the platform InputManager in its constructor, with callbacks on the main
 * looper. Each of the three callbacks starts the same full rescan through the input handler,
 * whichever device id changed.
 */
package com.brisato.lib.controller;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;

/** From JELLY_BEAN on: scans the input devices whenever the platform adds, changes or removes one. */
final class DeviceChangeListener implements InputManager.InputDeviceListener {
    private final ControllerInputHandler handler;

    DeviceChangeListener(ControllerServiceImpl service, ControllerInputHandler handler) {
        this.handler = handler;
        InputManager inputManager = (InputManager) service.getContext().getSystemService(Context.INPUT_SERVICE);
        // Callbacks arrive on the main thread, so scanInputDevices runs there.
        inputManager.registerInputDeviceListener(this, new Handler(Looper.getMainLooper()));
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {
        handler.scanInputDevices();
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
        handler.scanInputDevices();
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        handler.scanInputDevices();
    }
}
