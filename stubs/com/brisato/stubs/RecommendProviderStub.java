/*
 * STAND-IN for the recommend service, another app's content provider on a real device, which
 * recommends a key map for a device name. It answers call() from the maps its caller puts in.
 * Compiled with the tests only.
 */
package com.brisato.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RecommendProviderStub extends ContentProvider {
    /** The authority the recommend service app declares. */
    public static final String AUTHORITY = "com.brisato.recommend";

    private final Map<String, Bundle> keyMaps = new HashMap<>();

    public void putKeyMap(String deviceName, int[] keyMap, int type) {
        keyMaps.put(deviceName, ControllerServiceStub.keyMapBundle(keyMap, type));
    }

    @Override
    public Bundle call(String method, String deviceName, Bundle extras) {
        return "getControllerInfo".equals(method) ? keyMaps.get(deviceName) : null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
