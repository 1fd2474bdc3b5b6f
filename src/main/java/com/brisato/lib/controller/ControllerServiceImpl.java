/*
 * Owns what one Activity needs for pad input: the controller service binding, the recommend
 * service client, the input handler that receives every forwarded event, and a cursor made on
 * first use. The input handler calls the package-private methods here to reach the remote service,
 * schedule work on the main looper, hand events to the game's listeners, inject standard events
 * into the Activity and drive the cursor. The public settings and listener fields are read when
 * each event is handled, so the game can change them between events.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brisato.lib.BTDevice;
import com.brisato.lib.utils.BrisatoRecomdService;

import java.util.HashSet;
import java.util.Set;

/**
 * What a game creates with its Activity: it forwards the Activity's KeyEvents and MotionEvents to
 * {@link #handleExternalInput} and gets controller events back through its listeners, or, in Google
 * mode (inputMode 2), as standard events injected into the Activity.
 */
public class ControllerServiceImpl {
    public interface KeyEventListener {
        void onKeyEvent(ControllerKeyEvent event);
    }

    public interface StickEventListener {
        void onStickEvent(StickEvent event);
    }

    public interface MouseEventListener {
        void onMouseEvent(MouseEvent event);
    }

    public interface DeviceListener {
        /** A pad came (state 1), changed, or went (state 3). */
        void onDeviceChanged(BTDevice device);
    }

    /** A task of the game's; while it runs, the library sends its own events only (inputMode 1). */
    public interface ModeTask {
        boolean isRunning();
    }

    /** Arrays indexed by keycode, for Google mode; null until the game sets them. */
    public static final class KeyConfig {
        // the keycode to inject instead of that key (0 or less = ControllerInputHandler.mapKeyCode)
        public int[] keyRemap;
        // an extra key to inject with that key (0 or less = none)
        public int[] extraKeyMap;
    }

    /**
     * Axis magnitude below which a stick reading does not move the cursor.
     */
    private static final float CURSOR_DEAD_ZONE = 0.1f;
    // pixels the cursor moves for a full deflection
    private static final float CURSOR_SPEED = 20f;

    // 1 = the library's events to the listeners, 2 = standard events into the Activity, 3 = both
    public int inputMode = 1;
    public boolean monitorEnabled = true;
    public boolean remoteMode = false;
    // sent for BACK and SELECT
    public int backKeyOverride = KeyEvent.KEYCODE_BACK;
    // sent for DPAD_CENTER
    public int centerKeyCode = KeyEvent.KEYCODE_DPAD_CENTER;
    public boolean playerOrderEnabled = false;
    public boolean cursorEnabled = false;
    public final KeyConfig keyConfig = new KeyConfig();
    // keycodes the library swallows in Google mode
    public final Set<Integer> interceptedKeys = new HashSet<>();
    public ModeTask modeTask;

    public KeyEventListener keyEventListener;
    public StickEventListener stickEventListener;
    public MouseEventListener mouseEventListener;
    public DeviceListener deviceListener;

    final BrisatoRecomdService recommendService;
    final ServiceConnector serviceConnector = new ServiceConnector();
    /**
     * Null until the first handleCursorStickEvent. Once made, it stays attached to the content
     * view.
     */
    ControllerCursor cursor;
    final ControllerInputHandler inputHandler;

    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Time of the last cursor tap's ACTION_DOWN, reused as the down time of the following UP so
     * that both MotionEvents form one gesture.
     */
    private long cursorDownTime;

    public ControllerServiceImpl(Activity activity) {
        this.activity = activity;
        recommendService = new BrisatoRecomdService(activity);
        // Binding before the handler exists works because remoteService stays null until the
        // connection callback, and isServiceEnable and sendServiceMessage both check for that.
        serviceConnector.bind(activity);
        inputHandler = new ControllerInputHandler(this);
        inputHandler.startKeyMapLoad();
    }

    /** @return whether the library consumed the event */
    public boolean handleExternalInput(InputEvent event) {
        return inputHandler.handleExternalInput(event);
    }

    /** Gives the pad with that id ("gen" + its input device id) that player; false for other ids. */
    public boolean setDevicePlayerOrder(String deviceId, int order) {
        return inputHandler.setDevicePlayerOrder(deviceId, order);
    }

    public void setMenuFlag(boolean menuFlag) {
        inputHandler.setMenuFlag(menuFlag);
    }

    public void setBackFlag(boolean backFlag) {
        inputHandler.setBackFlag(backFlag);
    }

    public void printGeneralDevices() {
        inputHandler.printGeneralDevices();
    }

    Context getContext() {
        return activity;
    }

    /**
     * Lets the input handler schedule its own work on the main looper.
     */
    void postDelayed(Runnable runnable, int delayMs) {
        mainHandler.postDelayed(runnable, delayMs);
    }

    boolean isServiceEnable() {
        // True only between onServiceConnected and onServiceDisconnected. Because the field is
        // volatile, a read from any thread sees the latest connect or disconnect.
        return serviceConnector.connection.remoteService != null;
    }

    boolean isRemoteMode() {
        return remoteMode;
    }

    void sendServiceMessage(ServiceMessage msg) {
        // Reads the volatile field once into a local, so the null check and the call use the same
        // reference even if the service disconnects in between.
        IControllerService remoteService = serviceConnector.connection.remoteService;
        if (remoteService != null) {
            try {
                remoteService.sendMessage(msg.what, msg.data);
            } catch (RemoteException e) {
                // A failed remote call is only logged; the message is dropped and not retried.
                GlobalLog.e("SEND SERVICE MESSAGE FAILED: " + e);
            }
        }
    }

    boolean interceptKey(int keycode, int player) {
        return interceptedKeys.contains(keycode);
    }

    /** @param post true: on the main thread after delayMs; false: at once */
    void dispatchKeyEvents(boolean post, ControllerKeyEvent[] events, int delayMs) {
        // With post false, the listener runs on the caller's thread before this returns. With post
        // true, it runs on the main thread after delayMs. The listener field is read only when the
        // delivery runs, so a listener set or cleared in the meantime is the one that counts.
        deliver(post, delayMs, () -> {
            if (keyEventListener != null) {
                for (ControllerKeyEvent event : events) {
                    keyEventListener.onKeyEvent(event);
                }
            }
        });
    }

    void dispatchStickEvents(boolean post, StickEvent[] events) {
        // Stick events are never delayed; only key events take a delay.
        deliver(post, 0, () -> {
            if (stickEventListener != null) {
                for (StickEvent event : events) {
                    stickEventListener.onStickEvent(event);
                }
            }
        });
    }

    void dispatchMouseEvent(MouseEvent event) {
        // Mouse and device events are always posted, so those listeners run on the main thread
        // even when the handler calls from another thread.
        deliver(true, 0, () -> {
            if (mouseEventListener != null) {
                mouseEventListener.onMouseEvent(event);
            }
        });
    }

    void notifyDeviceChanged(BTDevice device) {
        deliver(true, 0, () -> {
            if (deviceListener != null) {
                deviceListener.onDeviceChanged(device);
            }
        });
    }

    private void deliver(boolean post, int delayMs, Runnable delivery) {
        if (post) {
            // postDelayed with 0 still queues behind work already on the main looper, so a zero
            // delay does not run at once.
            mainHandler.postDelayed(delivery, delayMs);
        } else {
            delivery.run();
        }
    }

    /** Injects a standard key event into the Activity. */
    void postKeyEvent(KeyEvent event, int delayMs) {
        // If the game forwards its dispatchKeyEvent to handleExternalInput, as the class comment
        // asks, the injected event goes back through the library before the Activity handles it.
        mainHandler.postDelayed(() -> activity.dispatchKeyEvent(event), delayMs);
    }

    /** Injects a standard motion event into the Activity. */
    void dispatchMotionEvent(MotionEvent event, int delayMs) {
        mainHandler.postDelayed(() -> activity.dispatchGenericMotionEvent(event), delayMs);
    }

    /**
     * Shows the cursor on the first call and moves it by the stick (Z and RZ for the right stick,
     * else X and Y) within the Activity's content.
     *
     * @return true when it moved
     */
    boolean handleCursorStickEvent(StickEvent event) {
        // The cursor is created and added only once. The call that creates it also goes on to move
        // it.
        if (cursor == null) {
            cursor = new ControllerCursor(activity);
            ViewGroup content = activity.findViewById(android.R.id.content);
            // Added to the content view with a fixed 24-by-24 size at its top-left corner, so its
            // translation is measured from there.
            content.addView(cursor, new FrameLayout.LayoutParams(ControllerCursor.SIZE, ControllerCursor.SIZE));
        }
        float dx = event.sourceEvent.getAxisValue(event.rightStick ? MotionEvent.AXIS_Z : MotionEvent.AXIS_X);
        float dy = event.sourceEvent.getAxisValue(event.rightStick ? MotionEvent.AXIS_RZ : MotionEvent.AXIS_Y);
        // Both axes must be inside the dead zone for the move to be skipped. For example, dx 0.05
        // with dy 0.5 still moves, and X then shifts by 0.05 × 20 = 1 pixel.
        if (Math.abs(dx) < CURSOR_DEAD_ZONE && Math.abs(dy) < CURSOR_DEAD_ZONE) {
            return false;
        }
        // The parent is the content view the cursor was added to, so its size bounds the move.
        View content = (View) cursor.getParent();
        // Example: translation 10 with dx 0.5 gives 10 + 0.5 × 20 = 20. On content 100 pixels
        // wide, the upper bound is 100 − 24 = 76.
        cursor.setTranslationX(within(cursor.getTranslationX() + dx * CURSOR_SPEED, content.getWidth()));
        cursor.setTranslationY(within(cursor.getTranslationY() + dy * CURSOR_SPEED, content.getHeight()));
        return true;
    }

    private static float within(float position, int contentSize) {
        // Clamps to the range 0 to contentSize − 24 so the whole square stays inside. With content
        // narrower than 24, or not laid out yet (size 0), the max with 0 wins and the cursor stays
        // at 0.
        return Math.max(0, Math.min(contentSize - ControllerCursor.SIZE, position));
    }

    /**
     * BUTTON_A or DPAD_CENTER while the cursor shows taps the Activity at the cursor.
     *
     * @return true when it tapped
     */
    boolean handleCursorKeyEvent(ControllerKeyEvent event) {
        int keyCode = event.getKeyCode();
        // Returns false without doing anything when no cursor was ever made, when it is not shown,
        // or for any other key, leaving that event to the normal path.
        if (cursor == null || !cursor.isCursorShow()
                || (keyCode != KeyEvent.KEYCODE_BUTTON_A && keyCode != KeyEvent.KEYCODE_DPAD_CENTER)) {
            return false;
        }
        long now = SystemClock.uptimeMillis();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if (down) {
            // Only a DOWN records the time, so an UP with no DOWN before it uses 0 or the previous
            // tap's down time.
            cursorDownTime = now;
        }
        int[] location = new int[2];
        // Window coordinates of the cursor's top-left corner; adding half of 24 aims the tap at
        // the square's centre. With the cursor at window 30,20, the tap lands at 42,32.
        cursor.getLocationInWindow(location);
        MotionEvent touch = MotionEvent.obtain(cursorDownTime, now,
                down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP,
                location[0] + ControllerCursor.SIZE / 2f, location[1] + ControllerCursor.SIZE / 2f, 0);
        // Dispatched synchronously through the Activity rather than posted, so the touch is
        // handled before recycle releases the event.
        activity.dispatchTouchEvent(touch);
        touch.recycle();
        // Any action other than ACTION_DOWN is sent as ACTION_UP.
        return true;
    }
}
