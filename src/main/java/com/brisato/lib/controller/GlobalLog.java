/*
 * Thin wrappers over android.util.Log, so every library message shares the BrisatoLib tag and can
 * be filtered by it.
 */
package com.brisato.lib.controller;

import android.util.Log;

/** The library's log, under one tag. */
final class GlobalLog {
    static final String TAG = "BrisatoLib";

    private GlobalLog() {
    }

    static void e(String msg) {
        Log.e(TAG, msg);
    }

    static void w(String msg) {
        Log.w(TAG, msg);
    }

    static void v(String msg) {
        Log.v(TAG, msg);
    }
}
