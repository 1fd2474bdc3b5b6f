/*
 * Reads one boolean from the app's private SharedPreferences file brisato_controller. Nothing in
 * this class writes it, so it reads false until the app stores true under
 * prefer_recommend_service.
 */
package com.brisato.lib.utils;

import android.content.Context;

/** The app's stored settings for the library. */
public final class ControllerUtils {
    public static final String PREFS_NAME = "brisato_controller";
    public static final String PREFER_RECOMMEND_SERVICE = "prefer_recommend_service";

    private ControllerUtils() {
    }

    /** Whether key maps are asked of the recommend service before the controller service; off by default. */
    public static boolean preferRecommendService(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(PREFER_RECOMMEND_SERVICE, false);
    }
}
