/*
 * Checks how key events from pads reach the example game: which presses the library consumes,
 * which keycode and player the game gets, and which standard keys it injects back into the
 * activity. Each test sets key maps in the service stub or the recommend provider, starts the
 * Game, adds pads and sends keys, then idles the main looper before comparing the recorded
 * action/keycode/player strings or injected keycodes.
 */
package com.brisato.lib.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;

import com.brisato.stubs.ControllerServiceStub;
import com.brisato.stubs.RecommendProviderStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeysTest {
    /**
     * JUnit makes a new instance per test, so each test starts with an empty stub.
     */
    private final ControllerServiceStub service = new ControllerServiceStub();

    @Test
    public void knownPadKeyReachesTheGameMappedWithItsPlayer() throws Exception {
        // Only BUTTON_A is mapped, to 99; the bound service holds no maps in this test.
        Robolectric.setupContentProvider(RecommendProviderStub.class, RecommendProviderStub.AUTHORITY)
                .putKeyMap("Pad", Game.keyMap(KeyEvent.KEYCODE_BUTTON_A, 99), 0);
        int pad = Game.addPad("Pad");
        // A pad under this name is left to the platform, as the last press before idle shows.
        int virtualPad = Game.addPad("Brisato Controller");
        // the scan at start registers the pad
        Game game = Game.start(service);

        assertTrue(game.controller.setDevicePlayerOrder("gen" + pad, 2));
        assertTrue(game.key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
        assertTrue(game.key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        // Keycode 255 is consumed yet, per the expected string, gives the game nothing.
        assertTrue(game.key(pad, KeyEvent.ACTION_DOWN, 255));
        assertFalse(game.key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // The same press carrying meta state 32768, the value the Game records as injected, is not
        // consumed.
        assertFalse(game.controller.handleExternalInput(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0,
                32768, pad, 0, 0, InputDevice.SOURCE_GAMEPAD)));
        assertFalse(game.key(virtualPad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        Game.idle();

        // BUTTON_B, which the map leaves at 0, arrives under its own keycode 97 and BUTTON_A as
        // 99, both for player 2 as set above.
        assertEquals("0/97/2 0/99/2", game.keys());
    }

    @Test
    public void padWithoutMapIsTranslatedByTheDefaultMapFromControllerXml() throws Exception {
        Game game = Game.start(null);
        int pad = Game.addPad("Generic Pad");

        // With no service bound and no recommend provider, BUTTON_1 is still consumed.
        assertTrue(game.key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_1));
        assertFalse(game.key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(game.key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        Game.idle();

        // controller.xml sends BUTTON_A for BUTTON_1
        assertEquals("0/96/1", game.keys());
        // Though translated through the default map, the pad is not registered as a general
        // device.
        assertNull(DeviceManager.getInstance().getGeneralDevice(pad));
    }

    @Test
    public void backAndSelectFollowTheBackAndMenuFlags() throws Exception {
        service.putKeyMap("Pad", Game.keyMap(), 0);
        Game game = Game.start(service);
        int pad = Game.addPad("Pad");

        assertTrue(game.key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.controller.setMenuFlag(true);
        assertTrue(game.key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT));
        Game.idle();
        assertEquals("0/109/1", game.keys());
        // The BACK and SELECT presses together left two injected BACK keys and one SELECT (109) at
        // the game.
        assertEquals(List.of(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK), keyCodes(game.injected));

        game.controller.setBackFlag(true);
        // With the back flag on, BACK is no longer consumed; the game gets a second 109 only once
        // 100 ms pass, and nothing more is injected.
        assertFalse(game.key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Game.idle();
        assertEquals("0/109/1", game.keys());
        Game.idleFor(100);
        assertEquals("0/109/1 0/109/1", game.keys());
        assertEquals(2, game.injected.size());
    }

    @Test
    public void googleModeInjectsRemappedKeysIntoTheActivity() throws Exception {
        service.putKeyMap("Pad", Game.keyMap(), 0);
        Game game = Game.start(service);
        int pad = Game.addPad("Pad");
        // In input mode 2 BUTTON_A is remapped to BUTTON_Y and the extra map adds BUTTON_START for
        // it; L1 is intercepted.
        game.controller.inputMode = 2;
        game.controller.keyConfig.keyRemap = Game.keyMap(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_Y);
        game.controller.keyConfig.extraKeyMap = Game.keyMap(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_START);
        game.controller.interceptedKeys.add(KeyEvent.KEYCODE_BUTTON_L1);

        assertTrue(game.key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        // not remapped: mapKeyCode sends BUTTON_A for BUTTON_X
        assertTrue(game.key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X));
        // maps to itself: left to the platform
        assertFalse(game.key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
        // L1, being intercepted, is consumed without any key injected for it.
        assertTrue(game.key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1));
        Game.idle();

        // Y and START come from the A press and A from the X press, in that order, all on the
        // pad's device id.
        assertEquals(List.of(KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_A),
                keyCodes(game.injected));
        assertEquals(pad, game.injected.get(0).getDeviceId());
        // the injected keys reached the Activity and the library left them alone there
        assertEquals("0/96/1 0/99/1 0/97/1 0/102/1", game.keys());
    }

    @Test
    public void playerOrderAppliesWhileEnabled() throws Exception {
        RecommendProviderStub recommend = Robolectric.setupContentProvider(RecommendProviderStub.class,
                RecommendProviderStub.AUTHORITY);
        recommend.putKeyMap("Pad", Game.keyMap(), 0);
        Game game = Game.start(null);
        int pad = Game.addPad("Pad");

        assertTrue(game.key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        // The order is accepted for a pad that has sent input; a pad that has sent none and an id
        // without the gen prefix are refused.
        assertTrue(game.controller.setDevicePlayerOrder("gen" + pad, 3));
        assertFalse(game.controller.setDevicePlayerOrder("gen" + Game.addPad("Pad"), 2));
        assertFalse(game.controller.setDevicePlayerOrder(String.valueOf(pad), 2));
        assertTrue(game.key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        // Only after this does order 3 show up, in the third key of the expected string.
        game.controller.playerOrderEnabled = true;
        assertTrue(game.key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        Game.idle();

        assertEquals("0/96/1 0/96/1 0/96/3", game.keys());
    }

    @Test
    public void printGeneralDevicesLogsEveryPad() throws Exception {
        service.putKeyMap("Pad", Game.keyMap(), 0);
        Game game = Game.start(service);
        int first = Game.addPad("Pad");
        int second = Game.addPad("Pad");
        game.key(first, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        game.key(second, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        // Drops logs from start and the two presses so only printGeneralDevices' output is
        // searched.
        ShadowLog.clear();

        game.controller.printGeneralDevices();

        StringBuilder logs = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GlobalLog.TAG)) {
            logs.append(item.msg).append('\n');
        }
        // The log text is the failure message; each pad appears by its gen id and name.
        assertTrue(logs.toString(), logs.indexOf("TEST PRINT EX GEN DEVICE: GeneralDevice[gen" + first + ", Pad") >= 0);
        assertTrue(logs.toString(), logs.indexOf("TEST PRINT EX GEN DEVICE: GeneralDevice[gen" + second + ", Pad") >= 0);
    }

    private static List<Integer> keyCodes(List<InputEvent> events) {
        List<Integer> keyCodes = new ArrayList<>();
        for (InputEvent event : events) {
            // Casts every event, so a list holding a MotionEvent throws ClassCastException.
            keyCodes.add(((KeyEvent) event).getKeyCode());
        }
        return keyCodes;
    }
}
