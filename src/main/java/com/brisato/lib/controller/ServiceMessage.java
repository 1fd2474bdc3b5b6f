/*
 * Collects a message code and a Bundle holding ints and at most one input event under the key
 * "event". sendServiceMessage passes these to the remote service as what and data.
 */
package com.brisato.lib.controller;

import android.os.Bundle;
import android.view.InputEvent;

/** A message to the controller service: what, and its data. */
final class ServiceMessage {
    final int what;
    final Bundle data = new Bundle();

    ServiceMessage(int what) {
        this.what = what;
    }

    void setInt(String key, int value) {
        data.putInt(key, value);
    }

    void setInputEvent(InputEvent event) {
        data.putParcelable("event", event);
    }
}
