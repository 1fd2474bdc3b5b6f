/*
 * Drives the example from start to finish with no device. It stores a one-entry key map for
 * "Example Pad" in a ControllerServiceStub and registers the stub for bindService on
 * ControllerServiceStub.COMPONENT. It then starts the Activity and adds a gamepad input device
 * with id 7. Finally it sends BUTTON_1 and BUTTON_B presses and a hat-X motion to 1 and back to 0.
 * The main looper is drained before the pad is added and again at the end, so posted deliveries
 * reach the TextView before it is printed.
 */
package com.brisato.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brisato.stubs.ControllerServiceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.InputDeviceBuilder;

/**
 * Starts ExampleActivity under Robolectric, the phone's stand-in here, plays a pad on it and prints
 * what the game showed. Not part of the test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    private static final int PAD = 7;

    @Test
    public void run() {
        ControllerServiceStub service = new ControllerServiceStub();
        // The array is indexed by source keycode and sized for every keycode. BUTTON_1 is sent on
        // as BUTTON_A, and every other entry stays 0, meaning not remapped.
        int[] keyMap = new int[KeyEvent.getMaxKeyCode() + 1];
        keyMap[KeyEvent.KEYCODE_BUTTON_1] = KeyEvent.KEYCODE_BUTTON_A;
        service.putKeyMap("Example Pad", keyMap, 0);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(ControllerServiceStub.COMPONENT), ControllerServiceStub.COMPONENT, service);
        ExampleActivity game = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Runs what the Activity's creation queued on the main looper before the pad exists.
        shadowOf(Looper.getMainLooper()).idle();
        // The pad gets id 7, which is the deviceId that every event below carries, and a name that
        // matches the key map stored above.
        shadowOf(game.getSystemService(InputManager.class)).addInputDevice(InputDeviceBuilder.newBuilder()
                .setId(PAD).setName("Example Pad").setSources(InputDevice.SOURCE_GAMEPAD).build());

        // BUTTON_1 has an entry in the map and BUTTON_B has none, so both a remapped key and an
        // unmapped key go through the library.
        for (int keyCode : new int[]{KeyEvent.KEYCODE_BUTTON_1, KeyEvent.KEYCODE_BUTTON_B}) {
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                game.dispatchKeyEvent(new KeyEvent(0, 0, action, keyCode, 0, 0, PAD, 0, 0, InputDevice.SOURCE_GAMEPAD));
            }
        }
        for (float hatX : new float[]{1, 0}) {
            MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
            coords.setAxisValue(MotionEvent.AXIS_HAT_X, hatX);
            // A single pointer whose only set axis is HAT_X, from the joystick source on device 7.
            // The value 1 and then 0 is a hat press and then its release.
            game.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                    new MotionEvent.PointerProperties[]{new MotionEvent.PointerProperties()},
                    new MotionEvent.PointerCoords[]{coords}, 0, 0, 1f, 1f, PAD, 0, InputDevice.SOURCE_JOYSTICK, 0));
        }
        // Delivers what the library posted on its main-thread Handler. Without this, those lines
        // would be missing from the printed text.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(game.lines.getText());
    }
}
