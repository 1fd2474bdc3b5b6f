/*
 * Carries a stick MotionEvent together with the player and analog type of its pad. It also holds
 * the helper that rescales a pad's raw axes to the standard ±1 range, and the test for hat input.
 * The cursor code reads the rightStick flag to choose which pair of axes moves it.
 */
package com.brisato.lib.controller;

import android.view.MotionEvent;

/** A stick event the game receives, with the player of the pad that sent it. */
public class StickEvent {
    public MotionEvent sourceEvent;
    private int playerOrder;
    // the pad's analog type (see ControllerInfo.getType)
    private int type;
    // the cursor moves by the right stick (Z and RZ) instead of X and Y
    boolean rightStick;

    /**
     * Leaves sourceEvent null and both the player and the type at 0.
     */
    StickEvent() {
    }

    StickEvent(MotionEvent sourceEvent, int playerOrder, int type) {
        this.sourceEvent = sourceEvent;
        this.playerOrder = playerOrder;
        this.type = type;
    }

    public int getPlayerOrder() {
        return playerOrder;
    }

    void setRightStickState(boolean rightStick) {
        this.rightStick = rightStick;
    }

    /**
     * A copy of event for that device, marked 32768 as made by the library, whose stick axes (X, Y,
     * Z, RZ) are rescaled to ±1 from a pad whose full deflection reads type/100.
     */
    MotionEvent transMotionEvent(MotionEvent event, int deviceId, int type) {
        // Each pointer's properties and coordinates are copied into new objects, so the incoming
        // event is left unchanged.
        int count = event.getPointerCount();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            event.getPointerProperties(i, properties[i]);
            coords[i] = new MotionEvent.PointerCoords();
            event.getPointerCoords(i, coords[i]);
            for (int axis : new int[]{MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ}) {
                // Example with type 50, where full deflection reads 0.5: a raw 0.25 becomes 0.25 ×
                // 100 / 50 = 0.5, and a raw 0.6 gives 1.2, which is clamped to 1. Only these four
                // axes are scaled; other axes pass through as read.
                float value = coords[i].getAxisValue(axis) * 100f / type;
                coords[i].setAxisValue(axis, Math.max(-1f, Math.min(1f, value)));
            }
        }
        // The new event takes deviceId in place of the original device and metaState 32768. Times,
        // action, buttons, precision, edge flags, source and flags are carried over. The caller
        // receives a newly obtained MotionEvent.
        return MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), count, properties,
                coords, 32768, event.getButtonState(), event.getXPrecision(), event.getYPrecision(), deviceId,
                event.getEdgeFlags(), event.getSource(), event.getFlags());
    }

    /** The hat (axes 15 and 16) is beyond ±0.01. */
    static boolean isHatMotionEvent(MotionEvent event) {
        // Hat axes read near −1, 0 or 1, so the 0.01 threshold separates a pressed hat from a
        // released one. In the example, HAT_X 1 passes the test and the following 0 does not.
        return Math.abs(event.getAxisValue(MotionEvent.AXIS_HAT_X)) > 0.01
                || Math.abs(event.getAxisValue(MotionEvent.AXIS_HAT_Y)) > 0.01;
    }
}
