/*
 * Wraps a keycode-indexed key map and an analog type. It is built either from a Bundle answered by
 * a service or, through createDefault, as an all-zero map. isValid tells whether the array exists,
 * and addKeyPair writes into that array in place.
 */
package com.brisato.lib;

import android.os.Bundle;
import android.view.KeyEvent;

/**
 * A pad's key map: index = source keycode, value = the keycode to send (0 = not remapped), and the
 * analog type: 0 for standard axes, otherwise the pad's full stick deflection reads type/100.
 */
public class ControllerInfo {
    // the keys of the bundle that the controller service and the recommend service answer with
    static final String KEY_MAP = "keyMap";
    static final String TYPE = "type";

    private int[] keyMap;
    private int type;
    public boolean isValid;

    private ControllerInfo() {
    }

    /** Reads a map answered by the controller service or the recommend service. */
    public ControllerInfo(Bundle bundle) {
        keyMap = bundle.getIntArray(KEY_MAP);
        type = bundle.getInt(TYPE);
        // A Bundle without the keyMap array gives an info whose getKeyMap returns null.
        // Bundle.getInt falls back to 0, so a missing type reads as standard axes.
        isValid = keyMap != null;
    }

    /** A valid map that remaps nothing, sized for every Android keycode. */
    public static ControllerInfo createDefault() {
        ControllerInfo info = new ControllerInfo();
        info.keyMap = new int[KeyEvent.getMaxKeyCode() + 1];
        info.isValid = true;
        return info;
    }

    public int[] getKeyMap() {
        return keyMap;
    }

    public int getType() {
        return type;
    }

    public void addKeyPair(int from, int to) {
        // from must index the array (0 to KeyEvent.getMaxKeyCode() for the default map), or this
        // throws ArrayIndexOutOfBoundsException. When isValid is false the array is null and this
        // throws NullPointerException.
        keyMap[from] = to;
    }
}
