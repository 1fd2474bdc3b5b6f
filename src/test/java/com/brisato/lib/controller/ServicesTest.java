/*
 * Checks how the library finds a pad's key map through the bound controller service and the
 * recommend provider, and how pads are registered, refreshed and dropped. Each test puts maps into
 * the stubs by device name, starts the Game, adds pads and compares the keys and device states the
 * game was told.
 */
package com.brisato.lib.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.KeyEvent;

import com.brisato.lib.utils.ControllerUtils;
import com.brisato.stubs.ControllerServiceStub;
import com.brisato.stubs.RecommendProviderStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final ControllerServiceStub service = new ControllerServiceStub();

    @Test
    public void unknownPadWithServiceMapIsAdoptedOnItsFirstInput() throws Exception {
        service.putKeyMap("Pad", Game.keyMap(KeyEvent.KEYCODE_BUTTON_A, 99), 0);
        Game game = Game.start(service);
        int pad = Game.addPad("Pad");

        // The pad arrived after the start scan, so this first press is what registers it; the game
        // is told state 1.
        assertTrue(game.key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        Game.idle();

        assertEquals(List.of(1), game.states(pad));
        assertEquals("0/99/1", game.keys());
    }

    @Test
    public void keyMapComesFromThePreferredServiceFallingBackOnTheOther() throws Exception {
        RecommendProviderStub recommend = Robolectric.setupContentProvider(RecommendProviderStub.class,
                RecommendProviderStub.AUTHORITY);
        service.putKeyMap("Both", Game.keyMap(KeyEvent.KEYCODE_BUTTON_A, 99), 0);
        recommend.putKeyMap("Both", Game.keyMap(KeyEvent.KEYCODE_BUTTON_A, 100), 0);
        recommend.putKeyMap("Recommend only", Game.keyMap(KeyEvent.KEYCODE_BUTTON_A, 101), 0);
        service.putKeyMap("Service only", Game.keyMap(KeyEvent.KEYCODE_BUTTON_A, 102), 0);
        // an answer without a map counts as none
        service.putKeyMap("Service invalid", null, 0);
        recommend.putKeyMap("Service invalid", Game.keyMap(KeyEvent.KEYCODE_BUTTON_A, 103), 0);
        recommend.putKeyMap("Recommend invalid", null, 0);
        service.putKeyMap("Recommend invalid", Game.keyMap(KeyEvent.KEYCODE_BUTTON_A, 104), 0);
        Game game = Game.start(service);

        // Without the preference the service is asked first: Both gives 99, Recommend only falls
        // back to 101, and Service invalid, whose service map is null, to 103.
        for (String name : new String[]{"Both", "Recommend only", "Service invalid"}) {
            game.key(Game.addPad(name), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        }
        // commit writes synchronously, so the next lookups already see the preference.
        game.getSharedPreferences(ControllerUtils.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(ControllerUtils.PREFER_RECOMMEND_SERVICE, true).commit();
        // Now the provider goes first: Both gives 100, Service only 102 and Recommend invalid 104.
        for (String name : new String[]{"Both", "Service only", "Recommend invalid"}) {
            game.key(Game.addPad(name), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        }
        Game.idle();

        assertEquals("0/99/1 0/101/1 0/103/1 0/100/1 0/102/1 0/104/1", game.keys());
    }

    @Test
    public void platformDeviceChangesAddRefreshAndDropPads() throws Exception {
        service.putKeyMap("Pad", Game.keyMap(KeyEvent.KEYCODE_BUTTON_A, 99), 0);
        Game game = Game.start(service);
        int pad = Game.addPad("Pad");
        int padWithoutMap = Game.addPad("Other Pad");
        // The platform callbacks are driven by hand on the library's motion handler.
        DeviceChangeListener platformListener = game.controller.inputHandler.motionHandler;

        platformListener.onInputDeviceAdded(pad);
        platformListener.onInputDeviceAdded(padWithoutMap);
        Game.idle();
        assertEquals(List.of(1), game.states(pad));
        // A pad for which neither source has a map is not registered.
        assertNull(DeviceManager.getInstance().getGeneralDevice(padWithoutMap));

        service.putKeyMap("Pad", Game.keyMap(KeyEvent.KEYCODE_BUTTON_A, 100), 0);
        // Reloads the pad's map, so the next press comes out as 100 instead of 99.
        platformListener.onInputDeviceChanged(pad);
        assertTrue(game.key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));

        // Removed from the InputManager first, so the pad is already gone when the listener hears
        // of it; the game is then told state 3.
        shadowOf(game.getSystemService(InputManager.class)).removeInputDevice(pad);
        platformListener.onInputDeviceRemoved(pad);
        Game.idle();
        assertEquals("0/100/1", game.keys());
        assertEquals(List.of(1, 3), game.states(pad));
        assertNull(DeviceManager.getInstance().getGeneralDevice(pad));
    }
}
