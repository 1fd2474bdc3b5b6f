/*
 * A 24-pixel solid square View that ControllerServiceImpl adds to the content view and moves by
 * translation. isCursorShow is View.isShown, so it is false while this view or any ancestor is
 * hidden or detached.
 */
package com.brisato.lib.controller;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/** The on-screen pointer: a plain square over the Activity's content. */
final class ControllerCursor extends View {
    static final int SIZE = 24;

    ControllerCursor(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(255, 64, 0));
    }

    boolean isCursorShow() {
        return isShown();
    }
}
