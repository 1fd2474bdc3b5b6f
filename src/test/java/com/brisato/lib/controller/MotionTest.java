/*
 * Checks how joystick motions from a pad become keys, stick, mouse and service events. Each test
 * starts the Game with the service stub holding an empty key map of a chosen type for pads named
 * Pad, adds the pad, sends motions through Game.move and idles before checking what was recorded.
 */
package com.brisato.lib.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brisato.stubs.ControllerServiceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MotionTest {
    private static final int MOVE = MotionEvent.ACTION_MOVE;

    private final ControllerServiceStub service = new ControllerServiceStub();

    private Game startWithPad(int type) throws InterruptedException {
        // The type reaches the service as the motion message's transFlag, as the stick test shows
        // with 30.
        service.putKeyMap("Pad", Game.keyMap(), type);
        return Game.start(service);
    }

    @Test
    public void hatGivesDpadKeys() throws Exception {
        Game game = startWithPad(0);
        int pad = Game.addPad("Pad");

        assertTrue(game.move(pad, MOVE, MotionEvent.AXIS_HAT_X, -1));
        assertTrue(game.move(pad, MOVE, MotionEvent.AXIS_HAT_X, 0));
        assertTrue(game.move(pad, MOVE, MotionEvent.AXIS_HAT_X, -1));
        assertTrue(game.move(pad, MOVE, MotionEvent.AXIS_HAT_X, 1));
        Game.idle();

        // -1 presses DPAD_LEFT (21), 0 releases it, and going from -1 straight to 1 releases LEFT
        // before pressing DPAD_RIGHT (22).
        assertEquals("0/21/1 1/21/1 0/21/1 1/21/1 0/22/1", game.keys());
    }

    @Test
    public void triggersGiveL2AndR2Keys() throws Exception {
        Game game = startWithPad(0);
        int pad = Game.addPad("Pad");

        // A motion with no axes set gives no key.
        game.move(pad, MOVE);
        game.move(pad, MOVE, MotionEvent.AXIS_BRAKE, 0.9f);
        game.move(pad, MOVE, MotionEvent.AXIS_BRAKE, 0.5f);
        game.move(pad, MOVE, MotionEvent.AXIS_GAS, 0.8f);
        Game.idle();

        // Brake 0.9 presses L2 (104) and 0.5 counts as released; gas 0.8 presses R2 (105).
        assertEquals("0/104/1 1/104/1 0/105/1", game.keys());
    }

    @Test
    public void sticksReachTheGameAndTheBoundService() throws Exception {
        Game game = startWithPad(30);
        int pad = Game.addPad("Pad");

        assertTrue(game.key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        game.controller.setDevicePlayerOrder("gen" + pad, 2);
        assertTrue(game.move(pad, MOVE, MotionEvent.AXIS_X, 0.5f));
        Game.idle();

        assertEquals(1, game.sticks.size());
        assertEquals(0.5f, game.sticks.get(0).sourceEvent.getX(), 0);
        assertEquals(2, game.sticks.get(0).getPlayerOrder());
        // The BUTTON_A press and the stick motion both go to the bound service, as messages 29 and
        // 30 in that order.
        assertEquals(2, service.messages.size());
        Bundle key = message(29, 0);
        assertEquals(KeyEvent.ACTION_DOWN, key.getInt("action"));
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, key.getInt("keycode"));
        // Player 1: the key went before the order was set to 2.
        assertEquals(1, key.getInt("player"));
        Bundle motion = message(30, 1);
        assertEquals(0.5f, ((MotionEvent) motion.getParcelable("event")).getX(), 0);
        assertEquals(30, motion.getInt("transFlag"));
        assertEquals(2, motion.getInt("player"));
    }

    /**
     * Asserts the message's what before returning its data.
     */
    private Bundle message(int what, int index) {
        Message message = service.messages.get(index);
        assertEquals(what, message.what);
        return message.getData();
    }

    @Test
    public void googleModeInjectsRescaledMotion() throws Exception {
        Game game = startWithPad(50);
        service.putKeyMap("Standard Pad", Game.keyMap(), 0);
        int pad = Game.addPad("Pad");
        int standardPad = Game.addPad("Standard Pad");
        game.controller.inputMode = 2;

        assertTrue(game.move(pad, MOVE, MotionEvent.AXIS_X, 0.25f, MotionEvent.AXIS_Y, -0.75f));
        // A pad whose map is of type 0 is not consumed in this mode and nothing is injected for
        // it.
        assertFalse(game.move(standardPad, MOVE, MotionEvent.AXIS_X, 0.25f));
        Game.idle();

        assertEquals(1, game.injected.size());
        MotionEvent injected = (MotionEvent) game.injected.get(0);
        assertEquals(pad, injected.getDeviceId());
        // 0.25 comes back as 0.5 and -0.75 as -1, on the pad's own device id.
        assertEquals(0.5f, injected.getX(), 0.001);
        assertEquals(-1f, injected.getY(), 0);
    }

    @Test
    public void hoverReachesTheMouseListener() throws Exception {
        Game game = startWithPad(0);
        int pad = Game.addPad("Pad");

        // A hover move, not a joystick move, goes to the mouse listener.
        assertTrue(game.move(pad, MotionEvent.ACTION_HOVER_MOVE, MotionEvent.AXIS_X, 5));
        Game.idle();

        assertEquals(1, game.mice.size());
        assertEquals(5f, game.mice.get(0).sourceEvent.getX(), 0);
        assertEquals(1, game.mice.get(0).getPlayerOrder());
    }
}
