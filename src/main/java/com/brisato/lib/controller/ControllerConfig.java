/*
 * Parses an XML asset into an array of target keycodes indexed by source keycode. Any failure
 * while reading yields null instead of a partial map.
 */
package com.brisato.lib.controller;

import android.content.Context;
import android.util.Xml;
import android.view.KeyEvent;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/** Reads the default key map from the app's asset controller.xml. */
final class ControllerConfig {
    private ControllerConfig() {
    }

    /**
     * @return the target keycode of each source keycode ({@code <key from="..." to="..."/>}), or
     * null when the app has no readable controller.xml.
     */
    static int[] loadKeyMap(Context context) {
        try (InputStream in = context.getAssets().open("controller.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // Sized to the highest keycode plus one so that any valid keycode can index it.
            // Keycodes the file does not name stay 0, meaning not remapped.
            int[] keyMap = new int[KeyEvent.getMaxKeyCode() + 1];
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
                    // For example, <key from="5" to="9"/> sets keyMap[5] = 9, and a later <key>
                    // with the same from overwrites it. A missing or non-numeric attribute, or a
                    // from beyond the array, throws and is caught below.
                    keyMap[Integer.parseInt(parser.getAttributeValue(null, "from"))] =
                            Integer.parseInt(parser.getAttributeValue(null, "to"));
                }
            }
            return keyMap;
        } catch (Exception e) {
            // An absent asset lands here as well and is logged only as a warning.
            GlobalLog.w("NO DEFAULT KEY MAP: " + e);
            return null;
        }
    }
}
