/*
 * Carries an action, a keycode and a player number to the game's key listener. It also offers
 * static tests for which keycodes count as pad keys, and a factory for the library's own
 * KeyEvents.
 */
package com.brisato.lib.controller;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;

/** A key event the game receives, with the player of the pad that sent it. */
public class ControllerKeyEvent {
    private final int action;
    private final int keyCode;
    private final int playerOrder;

    public ControllerKeyEvent(int action, int keyCode, int playerOrder) {
        this.action = action;
        this.keyCode = keyCode;
        this.playerOrder = playerOrder;
    }

    public int getAction() {
        return action;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public int getPlayerOrder() {
        return playerOrder;
    }

    /** The keys Android treats as gamepad keys: its gamepad buttons, the D-pad with centre, BACK. */
    public static boolean isGoogleControllerSupportKeyCode(int keyCode) {
        return KeyEvent.isGamepadButton(keyCode) || isDpadKeyCode(keyCode) || keyCode == KeyEvent.KEYCODE_BACK;
    }

    /** The keys of the library's own pad: the D-pad with centre, BACK, BUTTON_A to BUTTON_MODE. */
    public static boolean isBrisatoControllerSupportKeyCode(int keyCode) {
        // BUTTON_A through BUTTON_MODE is a contiguous keycode range, so a bound check covers it.
        // BUTTON_1 to BUTTON_16 fall outside that range and are not accepted here.
        return isDpadKeyCode(keyCode) || keyCode == KeyEvent.KEYCODE_BACK
                || (keyCode >= KeyEvent.KEYCODE_BUTTON_A && keyCode <= KeyEvent.KEYCODE_BUTTON_MODE);
    }

    private static boolean isDpadKeyCode(int keyCode) {
        // DPAD_UP, DOWN, LEFT, RIGHT and CENTER are consecutive keycodes, which is why two bounds
        // cover all five.
        return keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_CENTER;
    }

    /** A standard KeyEvent from that device, marked with meta state 32768 as made by the library. */
    static KeyEvent getKeyEvent2(int action, int keyCode, int deviceId) {
        long now = SystemClock.uptimeMillis();
        // Both the down time and the event time are now, with repeat count, scan code and flags
        // all 0.
        return new KeyEvent(now, now, action, keyCode, 0, 32768, deviceId, 0, 0, InputDevice.SOURCE_GAMEPAD);
    }

    @Override
    public String toString() {
        return "ControllerKeyEvent[action " + action + ", keycode " + keyCode + ", player " + playerOrder + "]";
    }
}
