/*
 * STAND-IN for the controller service, another app on a real device, which this library binds over
 * AIDL. It holds the key maps its caller puts in, answers command 27 from them by the "deviceName"
 * param, and keeps every message it receives. Compiled with the tests only.
 */
package com.brisato.stubs;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Message;

import com.brisato.lib.controller.IControllerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ControllerServiceStub extends IControllerService.Stub {
    /** The service as the controller service app declares it. */
    public static final ComponentName COMPONENT =
            new ComponentName("com.brisato.service", "com.brisato.service.ControllerService");

    private final Map<String, Bundle> keyMaps = new HashMap<>();
    public final List<Message> messages = new ArrayList<>();

    /** A key map as the controller service and the recommend service answer it (keyMap may be null). */
    public static Bundle keyMapBundle(int[] keyMap, int type) {
        Bundle bundle = new Bundle();
        bundle.putIntArray("keyMap", keyMap);
        bundle.putInt("type", type);
        return bundle;
    }

    public void putKeyMap(String deviceName, int[] keyMap, int type) {
        keyMaps.put(deviceName, keyMapBundle(keyMap, type));
    }

    @Override
    public Bundle[] getServiceState2(int command, Bundle params) {
        Bundle keyMap = command == 27 ? keyMaps.get(params.getString("deviceName")) : null;
        return keyMap == null ? new Bundle[0] : new Bundle[]{keyMap};
    }

    @Override
    public void sendMessage(int what, Bundle data) {
        Message message = Message.obtain();
        message.what = what;
        message.setData(data);
        messages.add(message);
    }
}
