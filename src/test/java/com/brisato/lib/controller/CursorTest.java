/*
 * Starts a game with one pad through the stub service, then turns on inputMode 2 and the cursor.
 * It checks that stick moves translate the cursor by 20 pixels per full deflection, and that
 * BUTTON_A down and up reach the content as a touch pair at the cursor's centre. With the cursor
 * off, it checks that the stick no longer moves it and BUTTON_A goes out as an injected key
 * instead.
 */
package com.brisato.lib.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brisato.stubs.ControllerServiceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CursorTest {
    @Test
    public void sticksMoveTheCursorAndButtonATapsThere() throws Exception {
        ControllerServiceStub service = new ControllerServiceStub();
        service.putKeyMap("Pad", Game.keyMap(), 0);
        Game game = Game.start(service);
        int pad = Game.addPad("Pad");
        List<String> touches = new ArrayList<>();
        game.lines.setOnTouchListener((view, touch) ->
                touches.add(touch.getActionMasked() + "@" + touch.getX() + "," + touch.getY()));
        game.controller.inputMode = 2;
        game.controller.cursorEnabled = true;

        assertTrue(game.move(pad, MotionEvent.ACTION_MOVE, MotionEvent.AXIS_X, 1f));
        ControllerCursor cursor = game.controller.cursor;
        // A full X deflection moves the cursor from 0 by 1 × 20 = 20.
        assertEquals(20f, cursor.getTranslationX(), 0);
        // With Z and RZ set, the right stick drives the cursor: X gains 0.5 × 20 = 10 to reach 30,
        // and Y gains 1 × 20 = 20.
        assertTrue(game.move(pad, MotionEvent.ACTION_MOVE, MotionEvent.AXIS_Z, 0.5f, MotionEvent.AXIS_RZ, 1f));
        assertEquals(30f, cursor.getTranslationX(), 0);
        assertEquals(20f, cursor.getTranslationY(), 0);
        // Lets pending main-thread work run before the taps read the cursor's window location.
        Game.idle();
        assertTrue(game.key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        assertTrue(game.key(pad, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        // 0 and 1 are ACTION_DOWN and ACTION_UP, and 42,32 is the cursor's window top-left plus 12
        // on each axis, half of its 24-pixel size.
        assertEquals(List.of("0@42.0,32.0", "1@42.0,32.0"), touches);

        game.controller.cursorEnabled = false;
        // With the cursor off, the stick is not consumed and the translation stays at 30.
        assertFalse(game.move(pad, MotionEvent.ACTION_MOVE, MotionEvent.AXIS_X, 1f));
        assertEquals(30f, cursor.getTranslationX(), 0);
        assertTrue(game.key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        Game.idle();
        // No third touch arrives, because with the cursor off BUTTON_A is no longer turned into a
        // tap.
        assertEquals(2, touches.size());
        // The key comes out as an injected standard KeyEvent with BUTTON_Y in place of BUTTON_A.
        assertEquals(KeyEvent.KEYCODE_BUTTON_Y, ((KeyEvent) game.injected.get(0)).getKeyCode());
    }
}
