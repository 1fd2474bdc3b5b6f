/*
 * Reads the platform API level through a single static call.
 */
package com.brisato.lib;

import android.os.Build;

/** The platform the library runs on. */
public final class SdkInfo {
    private SdkInfo() {
    }

    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }
}
