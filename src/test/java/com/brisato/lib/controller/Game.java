/*
 * Runs the example activity under Robolectric and records what the controller library hands it.
 * start binds the optional service stub, builds the activity, points the library's listeners at
 * the lists, waits for the key map loader and drains the main looper. Tests then add pads, feed
 * events through key and move, and call idle or idleFor before reading keys and states, so that
 * deliveries posted to the main looper have run.
 */
package com.brisato.lib.controller;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brisato.example.ExampleActivity;
import com.brisato.stubs.ControllerServiceStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.InputDeviceBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The example game under test, recording what it gets from the library. */
public class Game extends ExampleActivity {
    // the registry outlives each test: every test's pads get new ids
    private static int nextDeviceId = 100;

    final List<ControllerKeyEvent> keys = new ArrayList<>();
    final List<StickEvent> sticks = new ArrayList<>();
    final List<MouseEvent> mice = new ArrayList<>();
    // the device changes the game was told, as id/state when told
    final List<String> devices = new ArrayList<>();
    // standard events the library injected (meta state 32768)
    final List<InputEvent> injected = new ArrayList<>();

    /** Starts the game, with the controller service bound when one is given. */
    static Game start(ControllerServiceStub service) throws InterruptedException {
        // Robolectric then answers a bindService for an intent naming that component with this
        // binder, so the library talks to the stub; with null no service is bound.
        if (service != null) {
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent().setComponent(ControllerServiceStub.COMPONENT), ControllerServiceStub.COMPONENT, service);
        }
        // setup runs create, start, resume and visible, so the library's controller exists before
        // its listeners are replaced below.
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        game.controller.keyEventListener = game.keys::add;
        game.controller.stickEventListener = game.sticks::add;
        game.controller.mouseEventListener = game.mice::add;
        game.controller.deviceListener = device -> game.devices.add(device.getId() + "/" + device.getState());
        // the default key map loader thread
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Thread-")) {
                thread.join(5000);
            }
        }
        // Runs what the loader posted to the main looper; the device changes this produces are
        // then cleared so states only shows changes made by the test itself.
        idle();
        game.devices.clear();
        return game;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the main looper clock by ms and runs the tasks that fall due, for deliveries the
     * library posts with a delay.
     */
    static void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A pad the platform reports, with a new id. */
    static int addPad(String name) {
        int id = nextDeviceId++;
        InputDevice device = InputDeviceBuilder.newBuilder().setId(id).setName(name)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class)).addInputDevice(device);
        return id;
    }

    /** A key map, sized for every keycode, from pairs of source and target keycodes. */
    static int[] keyMap(int... pairs) {
        // Entries not named stay 0. For keyMap(KEYCODE_BUTTON_A, 99) index 96 holds 99 and every
        // other entry 0; an odd count of arguments throws ArrayIndexOutOfBoundsException on the
        // last pair.
        int[] map = new int[KeyEvent.getMaxKeyCode() + 1];
        for (int i = 0; i < pairs.length; i += 2) {
            map[pairs[i]] = pairs[i + 1];
        }
        return map;
    }

    /** The keys the game got, as action/keycode/player. */
    String keys() {
        StringBuilder text = new StringBuilder();
        for (ControllerKeyEvent key : keys) {
            // Space-separated, e.g. 0/99/2 for a down press of keycode 99 by player 2.
            text.append(text.length() == 0 ? "" : " ").append(key.getAction()).append('/').append(key.getKeyCode())
                    .append('/').append(key.getPlayerOrder());
        }
        return text.toString();
    }

    /** The states the game was told for that pad. */
    List<Integer> states(int deviceId) {
        List<Integer> states = new ArrayList<>();
        for (String device : devices) {
            // The slash keeps gen10 from matching the entries of gen100.
            if (device.startsWith("gen" + deviceId + "/")) {
                states.add(Integer.parseInt(device.substring(device.indexOf('/') + 1)));
            }
        }
        return states;
    }

    /** @return whether the library consumed the key */
    boolean key(int deviceId, int action, int keyCode) {
        // Meta state 0, so the Game's dispatch methods never count this event as injected; the
        // result is handleExternalInput's own.
        return controller.handleExternalInput(new KeyEvent(0, 0, action, keyCode, 0, 0, deviceId, 0, 0, InputDevice.SOURCE_GAMEPAD));
    }

    /**
     * A joystick motion with pairs of axis and value.
     *
     * @return whether the library consumed it
     */
    boolean move(int deviceId, int action, float... axisValues) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        // Axis ids travel as floats among the values and are cast back; with no values every axis
        // of the motion is 0.
        for (int i = 0; i < axisValues.length; i += 2) {
            coords.setAxisValue((int) axisValues[i], axisValues[i + 1]);
        }
        return controller.handleExternalInput(MotionEvent.obtain(0, 0, action, 1,
                new MotionEvent.PointerProperties[]{properties}, new MotionEvent.PointerCoords[]{coords}, 0, 0, 1f, 1f,
                deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Recorded before super, so the library and the game still see the event.
        if (event.getMetaState() == 32768) {
            injected.add(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (event.getMetaState() == 32768) {
            injected.add(event);
        }
        return super.dispatchGenericMotionEvent(event);
    }
}
