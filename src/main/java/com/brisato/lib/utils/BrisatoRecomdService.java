/*
 * Reaches a content provider by its authority. One method checks that the provider resolves; the
 * other calls the provider's getControllerInfo method with a device name and wraps the returned
 * Bundle.
 */
package com.brisato.lib.utils;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brisato.lib.ControllerInfo;

/** Client of the recommend service, another app's content provider that recommends key maps. */
public final class BrisatoRecomdService {
    static final String AUTHORITY = "com.brisato.recommend";

    private final Context context;

    public BrisatoRecomdService(Context context) {
        this.context = context;
    }

    /** The recommend service's provider is there. */
    public boolean isServiceEnable() {
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(AUTHORITY);
        if (client == null) {
            return false;
        }
        // The client is acquired only to test that the provider is there and is released at once,
        // so no provider connection stays open.
        client.release();
        return true;
    }

    /** The map the recommend service recommends for that device name, or null. */
    public ControllerInfo getControllerInfo(String deviceName) {
        // The device name goes as the call's arg, with no extras. When no provider answers to the
        // authority, ContentResolver.call throws IllegalArgumentException instead of returning
        // null, so isServiceEnable is the check to run first.
        Bundle answer = context.getContentResolver().call(Uri.parse("content://" + AUTHORITY),
                "getControllerInfo", deviceName, null);
        // A Bundle without a keyMap still gives an info object, with isValid false.
        return answer == null ? null : new ControllerInfo(answer);
    }
}
