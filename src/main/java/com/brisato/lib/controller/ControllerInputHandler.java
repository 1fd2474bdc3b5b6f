/*
 * Turns raw Android key and motion events from game controllers into the controller service's own
 * events. handleExternalInput finds or registers the source device, picks a key map (the device's
 * own, the default device's, or the built-in default), translates the key code, and hands it to
 * handleBackMenuKey, which chooses between controller key events, posted system key events and
 * player-key service messages based on service.inputMode. Motion events are split into hat, L2/R2
 * trigger, stick and hover paths, and per-device hat and trigger state is kept so that only
 * changes produce key events. Devices are found by scanInputDevices, which asks getDeviceInfo2 for
 * each device's key map.
 */
package com.brisato.lib.controller;

import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brisato.lib.BTDevice;
import com.brisato.lib.ControllerInfo;
import com.brisato.lib.SdkInfo;
import com.brisato.lib.utils.BrisatoRecomdService;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * @copybrief for a device, it can has many input.
 * @brief A class which has many functions for get controller input
 */
final class ControllerInputHandler {
    // 对于Menu、Back两个键辅助判断
    private boolean menuFlag = false;
    /**
     * Both flags are set only through setMenuFlag and setBackFlag and are read in
     * handleBackMenuKey, where they decide whether BACK passes through to the system and whether
     * BUTTON_SELECT is also sent.
     */
    private boolean backFlag = false;
    // 扫描的设备集合的
    Map<String, Integer> deviceIds = new Hashtable<>();
    /**
     * Maps a platform device id to the translated D-pad key currently held down from that device's
     * hat axes; SparseIntArray.get returns 0 for a missing id, and 0 is read as nothing held.
     */
    private SparseIntArray hatStates = null;
    /**
     * Maps a device id to a two-element array {L2 state, R2 state}, each KeyEvent.ACTION_DOWN (0)
     * or ACTION_UP (1), so that trigger key events are sent only when a state changes.
     */
    private SparseArray<int[]> stickStates = null;
    /**
     * Created and started only below API 16; on newer platforms it stays null.
     */
    private DeviceMonitorThread monitorThread;
    // 设备的管理器
    private DeviceManager deviceManager;
    ControllerServiceImpl service;
    /**
     * Created only on API 16 and above, and given both the service and this handler.
     */
    DeviceChangeListener motionHandler;
    // 默认的按键表
    ControllerInfo defaultKeyMap = null;

    /**
     * @copybrief Constructor of ControllerInputHandler
     * @brief load the default key map and start monitor devices.
     * @param service given a BrisatoControllerService object.
     */
    ControllerInputHandler(ControllerServiceImpl service) {
        this.service = service;
        deviceManager = DeviceManager.getInstance();
        hatStates = new SparseIntArray();
        stickStates = new SparseArray<>();
        // A built-in default map exists from the start, so keys can be translated before
        // DefaultKeyMapLoader has merged the configured pairs into it.
        defaultKeyMap = ControllerInfo.createDefault();
        // 4.1以上交给DeviceChangeListener，否则开启轮询线程
        if (SdkInfo.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN) {
            // On this path no polling thread is created, so device discovery here does not come
            // from DeviceMonitorThread.
            motionHandler = new DeviceChangeListener(service, this);
        } else {
            // The thread runs until service becomes null; it checks service.monitorEnabled on each
            // pass.
            monitorThread = new DeviceMonitorThread();
            monitorThread.start();
        }
    }

    /**
     * 当外部事件出现的时候的处理
     *
     * @param event 可以是按键、可以是摇杆
     * @return 是否消耗这个事件
     */
    public final boolean handleExternalInput(InputEvent event) {
        // Returns true when the event was consumed and re-dispatched by the service, false to
        // leave it to the platform.
        GlobalLog.e("GET EXTERNAL INPUT: " + event);

        // Only key and motion events carry a meta state here; any other InputEvent keeps 0 and so
        // is not filtered by the check below.
        int metaState = 0;
        if (event instanceof KeyEvent) {
            metaState = ((KeyEvent) event).getMetaState();
        } else if (event instanceof MotionEvent) {
            metaState = ((MotionEvent) event).getMetaState();
        }
        // The match is exact, so only events carrying precisely this meta state are skipped; they
        // return false unconsumed.
        if (metaState == 32768) {// 是模拟手柄得事件，矫正过的Service的虚拟事件
            GlobalLog.e("EVENT IS BRISATO EVENT");
            return false;
        }

        BTDevice btDevice = null;
        ControllerInfo currDeviceInfo = null;
        int playerOrder = 1;

        // A registered GeneralDevice provides both the key map and the player order; without one
        // the player order stays 1.
        GeneralDevice device = deviceManager.getGeneralDevice(event.getDeviceId());
        if (device != null) {
            currDeviceInfo = device.getDeviceInfo();
            playerOrder = device.getPlayerOrder();
        }
        if (currDeviceInfo == null) {
            // With no known key map, ids outside the open range 0 to 65535, or platforms below API
            // 12, are not looked up at all.
            if (event.getDeviceId() <= 0 || event.getDeviceId() >= 65535
                    || SdkInfo.getSdkInt() < Build.VERSION_CODES.HONEYCOMB_MR1) {
                GlobalLog.e("DEVICE ID IS INVALID OR BRISATO EVENT");
                return false;
            }
            InputDevice inputDevice = InputDevice.getDevice(event.getDeviceId());
            if (inputDevice == null) {
                GlobalLog.e("CANNOT FIND THE INPUT DEVICE");
                return false;
            }
            // Events from an input device with this name are skipped and left unconsumed.
            if (TextUtils.equals(inputDevice.getName(), "Brisato Controller")) {
                GlobalLog.e("EVENT IS BRISATO EVENT2");
                return false;
            }
            GlobalLog.w("UNKNOWN DEVICE INPUT: " + inputDevice.getName());
            // A device counts as a gamepad if its sources include the full gamepad or joystick
            // bits; if neither matches, keyboard sources are accepted as well. A device passing
            // none of these leaves currDeviceInfo null, so the event later falls through to return
            // false.
            boolean isGamePad = ((inputDevice.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
                    || ((inputDevice.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK);

            if (isGamePad == false) {
                isGamePad = (inputDevice.getSources() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD;
            }

            GeneralDevice addDevice = null;
            if (isGamePad) {
                // Returns null unless getDeviceInfo2 finds a valid key map with probHigh set, so a
                // registered device always has real mapping data.
                addDevice = createGeneralDevice(inputDevice.getId());
                if (service != null && addDevice != null) {
                    deviceManager.putDevice(addDevice);
                    currDeviceInfo = addDevice.getDeviceInfo();
                    service.notifyDeviceChanged(addDevice);
                    GlobalLog.w("ADD GEN DEVICE0: " + inputDevice.getName());
                } else if (service != null && addDevice == null) {// 创建GEndevice
                    // 失败才走下来
                    if (event instanceof KeyEvent) {
                        // On this fallback, keys outside the Google controller key set, and BACK,
                        // are left to the platform instead of being translated with a default map.
                        if (!ControllerKeyEvent.isGoogleControllerSupportKeyCode(((KeyEvent) event).getKeyCode())) {
                            return false;
                        }

                        if (((KeyEvent) event).getKeyCode() == KeyEvent.KEYCODE_BACK) {
                            return false;
                        }
                    }

                    // A BTDevice already known under this id is re-announced to the service before
                    // the default translation is chosen.
                    btDevice = deviceManager.getBTDevice(inputDevice.getId());
                    if (btDevice != null) {
                        service.notifyDeviceChanged(btDevice);
                    }

                    // 没有指定类型的。使用Default的KEYMAP去翻译
                    if (deviceManager.getDefaultDevice() == null) {
                        // 使用默认的keymap
                        currDeviceInfo = defaultKeyMap;
                    } else {
                        // A registered default device's key map takes precedence over the built-in
                        // defaultKeyMap.
                        currDeviceInfo = deviceManager.getDefaultDevice().getDeviceInfo();
                    }
                    GlobalLog.w("ADD DEFAULT GEN DEVICE: " + inputDevice.getName());
                }
            }
            // Devices that were not registered when the event arrived always play as player 1.
            playerOrder = 1;
        }

        boolean keepPlayerOrder = false;
        // Player order from the device is kept when the service is enabled or player ordering is
        // switched on; otherwise every event is sent as player 1.
        if (!service.isServiceEnable() && !service.playerOrderEnabled) {
            keepPlayerOrder = false;
        } else {
            keepPlayerOrder = true;
        }

        if (!keepPlayerOrder) {
            playerOrder = 1;
        }

        // Guards against devices that report no player order (0 or negative).
        if (playerOrder <= 0) {
            playerOrder = 1;
        }

        // 要变换成谷歌的情况
        if (service != null && service.inputMode != 1) {
            // While a mode task is running, the input mode is forced to 1 before dispatch, so the
            // rest of this event and later ones follow the mode-1 paths.
            if (service.modeTask != null && service.modeTask.isRunning()) {
                service.inputMode = 1;
            }
        }

        if (event instanceof KeyEvent) {
            KeyEvent keyEvent = (KeyEvent) event;
            if (currDeviceInfo != null && keyEvent != null) {

                int keycode = keyEvent.getKeyCode();
                int action = keyEvent.getAction();

                if (playerOrder <= 0) {
                    playerOrder = 1;
                }
                // Key code 255 is consumed with nothing dispatched.
                if (keycode == 255) {
                    return true;
                }
                int[] keymap = currDeviceInfo.getKeyMap();
                // A key code past the end of the map is not translated; returning false lets the
                // platform handle the original key.
                if (keymap == null || keycode >= keymap.length) {
                    GlobalLog.e("Controller Key Map is NULL or beyond the length");
                    return false;
                }

                // A positive map entry replaces the code, otherwise the code maps to itself: with
                // keymap[96] = 99 the result is 99, with keymap[96] = 0 it stays 96.
                int realKey = -1;
                if (keymap[keycode] > 0) {
                    realKey = keymap[keycode];
                }
                if (realKey <= 0) {
                    realKey = keycode;
                }
                GlobalLog.e("handle key event1: " + keycode + "->" + realKey);
                // Both the translated and the original code are passed on; handleKeyEvent compares
                // them to decide whether the original event can pass through.
                return handleBackMenuKey(action, realKey, playerOrder, event.getDeviceId(), keycode);
            }
        } else if (event instanceof MotionEvent) {
            MotionEvent motionEvent = (MotionEvent) event;
            if (currDeviceInfo != null && motionEvent != null && service != null && hatStates != null) {
                // When the service is disabled in mode 2, motion only drives the cursor through
                // handleRightStick.
                if (service.isServiceEnable() || service.inputMode != 2) {
                    int action = motionEvent.getAction();
                    int devId = motionEvent.getDeviceId();
                    // 0 when no hat direction is held for this device.
                    int lastHat = hatStates.get(devId);
                    switch (action) {
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                        case MotionEvent.ACTION_UP:
                            // The device info's type is used as the maximum analog type for
                            // StickEvent translation and for the transFlag of message 30.
                            int maxType = currDeviceInfo.getType();
                            if (service.inputMode == 2) {
                                // In mode 2, non-hat events from a device with a nonzero type are
                                // translated and routed through handleMotionEvent; hat events, or
                                // type 0, only reach the cursor.
                                if (maxType != 0 && !StickEvent.isHatMotionEvent(motionEvent)) { // hat或者0占比的还是另外处理
                                    MotionEvent stEvent = new StickEvent().transMotionEvent(motionEvent,
                                            motionEvent.getDeviceId(), maxType);
                                    return handleMotionEvent(stEvent, maxType, playerOrder);
                                } else {// 直接就是摇杆事件
                                    return handleRightStick(motionEvent);
                                }
                            } else {
                                // Built before the hat and trigger handling but dispatched only
                                // after it, so hat and trigger key events reach the service ahead
                                // of the stick event.
                                StickEvent newEvent = new StickEvent(motionEvent, playerOrder, maxType);
                                // The hat counts as active when either AXIS_HAT_X or AXIS_HAT_Y is
                                // beyond ±0.01. Horizontal wins over vertical: a reading of (-1,
                                // 1) gives DPAD_LEFT.
                                if (Math.abs(motionEvent.getAxisValue(MotionEvent.AXIS_HAT_X)) > 0.01
                                        || Math.abs(motionEvent.getAxisValue(MotionEvent.AXIS_HAT_Y)) > 0.01) {
                                    GlobalLog.e("HAT RETURN FALSE");
                                    // 方向键的处理
                                    float horiRaw = motionEvent.getAxisValue(MotionEvent.AXIS_HAT_X);
                                    float vertRaw = motionEvent.getAxisValue(MotionEvent.AXIS_HAT_Y);
                                    int direction = -1;
                                    if (horiRaw < 0) {
                                        direction = KeyEvent.KEYCODE_DPAD_LEFT;
                                    } else if (horiRaw > 0) {
                                        direction = KeyEvent.KEYCODE_DPAD_RIGHT;
                                    } else if (vertRaw < 0) {
                                        direction = KeyEvent.KEYCODE_DPAD_UP;
                                    } else if (vertRaw > 0) {
                                        direction = KeyEvent.KEYCODE_DPAD_DOWN;
                                    }
                                    // The hat direction is looked up in the same key map as
                                    // buttons; a null or too-short map leaves realKey at -1, so no
                                    // key is pressed.
                                    int realKey = -1;
                                    int[] keymap;
                                    if (direction > 0 && currDeviceInfo != null) {
                                        keymap = currDeviceInfo.getKeyMap();
                                        if (keymap == null || direction >= keymap.length) {
                                            GlobalLog.e("Controller Key Map is NULL or beyond the length");
                                        } else {
                                            if (keymap[direction] > 0) {
                                                realKey = keymap[direction];
                                            } else {
                                                realKey = direction;
                                            }
                                        }
                                    }

                                    if (realKey > 0) {
                                        GlobalLog.e("HAT KEY: " + realKey);
                                        // Switching direction releases the old key before pressing
                                        // the new one: holding LEFT (21) and then reading RIGHT
                                        // sends UP 21, then DOWN 22. A repeated reading of the
                                        // same direction sends another DOWN without an UP.
                                        if (realKey != lastHat && lastHat > 0) {
                                            handleBackMenuKey(KeyEvent.ACTION_UP, lastHat,
                                                    playerOrder, motionEvent.getDeviceId(), 0);
                                        }
                                        handleBackMenuKey(KeyEvent.ACTION_DOWN, realKey,
                                                playerOrder, motionEvent.getDeviceId(), 0);
                                        // The translated key is stored, so the matching release
                                        // later uses the same code.
                                        hatStates.put(devId, realKey);
                                    }
                                } else {
                                    // A centred hat releases whichever key was held and forgets
                                    // it.
                                    if (lastHat > 0) {
                                        handleBackMenuKey(KeyEvent.ACTION_UP, lastHat, playerOrder,
                                                motionEvent.getDeviceId(), 0);
                                        hatStates.delete(devId);
                                    }
                                }// 方向键代码结束
                                // L2R2被作为按键输入
                                int[] oldL2R2 = stickStates.get(devId);
                                float left2 = motionEvent.getAxisValue(MotionEvent.AXIS_BRAKE);
                                int l2State = KeyEvent.ACTION_UP;
                                // Strictly greater: 0.8 counts as pressed, 0.75 counts as
                                // released.
                                if (left2 > 0.75) {
                                    l2State = KeyEvent.ACTION_DOWN;
                                }
                                // The first event seen for a device only seeds both states as
                                // released (1) and records the current reading, with no key sent;
                                // a trigger already past 0.75 on that event therefore sends no
                                // DOWN, and its later release sends an UP.
                                if (oldL2R2 != null && oldL2R2.length > 1) {
                                    if (oldL2R2[0] != l2State) {
                                        handleBackMenuKey(l2State, KeyEvent.KEYCODE_BUTTON_L2, playerOrder,
                                                motionEvent.getDeviceId(), 0);
                                    }
                                } else { // 默认都释放
                                    oldL2R2 = new int[2];
                                    Arrays.fill(oldL2R2, 1);
                                }
                                oldL2R2[0] = l2State;

                                float right2 = motionEvent.getAxisValue(MotionEvent.AXIS_GAS);
                                int r2State = KeyEvent.ACTION_UP;
                                if (right2 > 0.75) {
                                    r2State = KeyEvent.ACTION_DOWN;
                                }
                                if (oldL2R2 != null && oldL2R2.length > 1) {
                                    if (oldL2R2[1] != r2State) {
                                        handleBackMenuKey(r2State, KeyEvent.KEYCODE_BUTTON_R2, playerOrder,
                                                motionEvent.getDeviceId(), 0);
                                    }
                                } else { // 还是一开始状态
                                    oldL2R2 = new int[2];
                                    Arrays.fill(oldL2R2, 1);
                                }
                                oldL2R2[1] = r2State;

                                // Stores the array again; for a device seen before, this is the
                                // same array updated above.
                                stickStates.put(devId, oldL2R2);

                                if (service != null) {
                                    // The stick event goes to the service listeners, and the raw
                                    // event is also forwarded as a service message when the
                                    // service is enabled.
                                    service.dispatchStickEvents(true, new StickEvent[]{newEvent});
                                    sendMotionEvent(newEvent.sourceEvent, maxType,
                                            newEvent.getPlayerOrder());
                                }

                                // Mode 3 additionally routes the translated motion through
                                // handleMotionEvent; for type 0 the cursor result becomes the
                                // return value.
                                if (service.inputMode == 3) {
                                    if (maxType == 0) {
                                        return handleRightStick(motionEvent);
                                    }
                                    MotionEvent stEvent = new StickEvent().transMotionEvent(motionEvent,
                                            motionEvent.getDeviceId(), maxType);
                                    handleMotionEvent(stEvent, maxType, playerOrder);
                                }
                                // Every non-hover motion outside mode 2 that reaches here is
                                // consumed.
                                return true;
                            }
                        case MotionEvent.ACTION_HOVER_MOVE:
                        case MotionEvent.ACTION_HOVER_EXIT:
                        case MotionEvent.ACTION_HOVER_ENTER:
                            // Hover actions come from pointer-like input; in mode 2 they only move
                            // the cursor, otherwise they become a MouseEvent tagged with the
                            // player order.
                            if (service.inputMode == 2) {
                                return handleRightStick(motionEvent);
                            } else {
                                // 生成mouse事件
                                MouseEvent mouseEvent = new MouseEvent(motionEvent);
                                mouseEvent.setPlayerOrder(playerOrder);
                                if (service != null) {
                                    service.dispatchMouseEvent(mouseEvent);
                                }
                                return true;
                            }
                        default:
                            // Any other motion action is left to the platform.
                            return false;
                    }
                } else {
                    GlobalLog.e("NO HANDLE MOTION EVENT DUO TO GOOGLE MODE AND NO SERVICE");
                    return handleRightStick(motionEvent);
                }
            } else {
                return false;
            }
        }


        return false;
    }

    /**
     * @copybrief handle MotionEvent by transform it to StickEvent.
     * @brief handle MotionEvent by transform it to StickEvent, which deal with transmitting
     * analog keys.
     */
    private boolean handleMotionEvent(MotionEvent currMotionEvent, int maxAnalogKeyType, int playerOrder) {
        // The cursor is offered the event first; if it consumes it, nothing is dispatched or sent,
        // though true is still returned.
        if (service != null) {
            if (!handleRightStick(currMotionEvent)) {
                service.dispatchMotionEvent(currMotionEvent, 0);
                sendMotionEvent(currMotionEvent, maxAnalogKeyType, playerOrder);
                return true;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Dispatches immediately as a ControllerKeyEvent tagged with the player number, unlike
     * sendKeyEventDelayed, which posts a key event built for a device id.
     */
    final void sendKeyEvent(int action, int keycode, int player, int reserved) {
        ControllerKeyEvent newKeyEvent = new ControllerKeyEvent(action, keycode, player);
        GlobalLog.e("PREPARE SEND KEY EVENT: " + newKeyEvent);
        if (service != null) {
            service.dispatchKeyEvents(true, new ControllerKeyEvent[]{newKeyEvent}, 0);
        }
    }

    /**
     * Even with delay 0 the event is posted through the service rather than delivered
     * synchronously.
     */
    final void sendKeyEventDelayed(int action, int keycode, int deviceId, int delay) {
        if (service != null) {
            service.postKeyEvent(ControllerKeyEvent.getKeyEvent2(action, keycode, deviceId), delay);
        }
    }

    /**
     * Player-key message (code 29) carrying action, key code and player; sent only while the
     * service is enabled.
     */
    private void sendPlayerKey(int action, int keycode, int player) {
        if (service.isServiceEnable()) {
            ServiceMessage msg = new ServiceMessage(29);
            msg.setInt("action", action);
            msg.setInt("keycode", keycode);
            msg.setInt("player", player);
            service.sendServiceMessage(msg);

        }
    }

    /**
     * Returns true only when the service's cursor handler consumes the event; always false below
     * API 12.
     */
    private boolean handleRightStick(MotionEvent currMotionEvent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            return false;
        }
        boolean haveRightStick = false;
        // The right stick (AXIS_Z or AXIS_RZ beyond 0.05) counts only while the cursor is shown.
        if (service.cursor != null) {
            boolean cursorShow = service.cursor.isCursorShow();
            if (cursorShow) {
                if (Math.abs(currMotionEvent.getAxisValue(MotionEvent.AXIS_Z)) > 0.05
                        || Math.abs(currMotionEvent.getAxisValue(MotionEvent.AXIS_RZ)) > 0.05) {
                    haveRightStick = true;
                }
            }
        }
        // Cursor events are always tagged as player 1 with analog type 0.
        if (service.cursorEnabled || haveRightStick) {
            StickEvent newEvent = new StickEvent(currMotionEvent, 1, 0);
            newEvent.setRightStickState(haveRightStick);
            if (service.handleCursorStickEvent(newEvent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the device is gone or has no valid key map, so callers register only
     * devices with real mapping data; a created device is marked connected, stamped with the
     * current time in milliseconds and set to state 1.
     */
    private GeneralDevice createGeneralDevice(int deviceId) {
        GeneralDevice res = null;
        InputDevice inputDevice = InputDevice.getDevice(deviceId);
        if (inputDevice != null) {
            ControllerInfo tempInfo = getDeviceInfo2(inputDevice, true);
            if (tempInfo != null) {
                res = new GeneralDevice(inputDevice, null);
                res.setDeviceInfo(tempInfo);
                res.setConnected(true);
                res.setConnectTime(System.currentTimeMillis());
                res.setState(1);
            }
        }
        return res;
    }

    /**
     * @param currInput the Key code which want to map.
     * @return The mapped keycode.
     */
    public static int mapKeyCode(int currInput) {
        // The swap is one-way: A becomes Y, C becomes X, X becomes A, and every other code, Y
        // included, is unchanged, so A and Y both end up as Y.
        switch (currInput) {
            case KeyEvent.KEYCODE_BUTTON_A:
                currInput = KeyEvent.KEYCODE_BUTTON_Y;
                break;
            case KeyEvent.KEYCODE_BUTTON_C:
                currInput = KeyEvent.KEYCODE_BUTTON_X;
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                currInput = KeyEvent.KEYCODE_BUTTON_A;
                break;
        }
        return currInput;
    }


    /**
     * Runs three passes over the platform's device list: refresh the name-to-id table, refresh
     * known devices or register new ones, then remove registered devices whose InputDevice is
     * gone. It only runs when there is no service, or when monitoring is enabled and the service
     * is not in remote mode.
     */
    final void scanInputDevices() {
        if (service == null || (service.monitorEnabled && !service.isRemoteMode())) {
            int deviceIds[] = InputDevice.getDeviceIds();
            if (deviceIds == null) {
                return;
            }
            for (int devId : deviceIds) {
                {// 更新一下ALL DEVICE IDS
                    InputDevice device = InputDevice.getDevice(devId);
                    if (device != null) {
                        // Keyed by device name, so two devices with the same name keep only the id
                        // seen last.
                        this.deviceIds.put(device.getName(), device.getId());
                    }
                }

                boolean checked = false;
                {// a. 是否已经是已有设备
                    InputDevice inputDevice = InputDevice.getDevice(devId);
                    if (inputDevice != null) {
                        GeneralDevice device = deviceManager.getGeneralDevice(devId);
                        // For a known, non-ignored device the key map is replaced only when a
                        // valid one is found; otherwise the previous one stays. The continue skips
                        // the new-device path.
                        if (device != null && !DeviceManager.isIgnored(device)) {
                            checked = true;
                            GlobalLog.w("EXIST DEVICE: " + devId);
                            ControllerInfo tempInfo = getDeviceInfo2(inputDevice, true);
                            if (tempInfo != null) {
                                device.setDeviceInfo(tempInfo);
                                deviceManager.putDevice(device);
                            }
                            continue;
                        }
                    }
                }

                if (!checked) {// b. 是新的Gen设备
                    // A device with no valid key map is not registered on this pass and will be
                    // retried on the next scan.
                    GeneralDevice tmpDevice = createGeneralDevice(devId);
                    {
                        InputDevice inputDevice = InputDevice.getDevice(devId);
                        if (inputDevice != null && tmpDevice != null) {
                            GlobalLog.v("CHECK DEVICE: " + inputDevice.getName() + " res: " + tmpDevice);
                        }
                    }
                    if (tmpDevice != null) {
                        GlobalLog.e("ADD GEN DEVICE: " + tmpDevice);
                        // prepareAdd is called before each putDevice on this path.
                        DeviceManager.prepareAdd();
                        deviceManager.putDevice(tmpDevice);
                        service.notifyDeviceChanged(tmpDevice);
                    }
                }
            }

            for (GeneralDevice item : DeviceManager.getGeneralDevices()) {// c.是否是旧的设备，现在已不存在
                InputDevice inputDevice = InputDevice.getDevice(item.getDeviceId());
                // Ignored devices are never removed here, even when their InputDevice has
                // disappeared.
                if (inputDevice == null && !DeviceManager.isIgnored(item)) {
                    deviceManager.removeDevice(item.getDeviceId());
                    item.setConnected(false);
                    // State 3 together with setConnected(false) is what listeners receive for a
                    // removed device.
                    item.setState(3);
                    service.notifyDeviceChanged(item);
                }
            }
        }
    }

    public final void startKeyMapLoad() {
        // Loading happens on a new thread, and defaultKeyMap is then changed from that thread
        // while input handling may be reading it.
        new Thread(new DefaultKeyMapLoader()).start();
    }

    public final boolean setDevicePlayerOrder(String devId, int order) {
        // Only ids starting with "gen" are accepted; returns true only when the id resolves to a
        // GeneralDevice.
        if (devId != null && devId.startsWith("gen")) {
            BTDevice btDevice = deviceManager.getDevice(devId);// 保证是一个有效设备的order设置
            GeneralDevice tempDevice = null;
            if (btDevice instanceof GeneralDevice) {
                tempDevice = (GeneralDevice) btDevice;
            } else {
                GlobalLog.e("why find gen device but get a btdevice");
            }
            if (tempDevice != null) {
                tempDevice.setPlayerOrder(order);
                return true;
            }
        }
        return false;
    }

    public final void printGeneralDevices() {
        List<GeneralDevice> list = DeviceManager.getGeneralDevices();
        if (list != null) {
            for (GeneralDevice device : list) {
                GlobalLog.v("TEST PRINT EX GEN DEVICE: " + device);
            }
        }
    }

    /**
     * @copybrief Query the device info by the given input device.
     * @brief Try to get the deviceInfo from the controller service, or from the
     * recommend service if it is available.
     * @param currDevice The controller device we want to check.
     * @param probHigh whether we need the hight porbability to return a valid deviceInfo, or
     *                 just faster to get it.
     * @return If the deviceInfo is valid, then return this deviceInfo,
     * else return null if probHigh is set, otherwise the default deviceInfo.
     */
    public final ControllerInfo getDeviceInfo2(InputDevice currDevice, boolean probHigh) {
        // The lookup order is: the remote controller service first, unless the recommend service
        // is preferred; then the recommend service by device name if nothing was found; then the
        // remote service if it was not asked yet and the result is missing or invalid. For
        // example, with the recommend service preferred and returning an invalid map, the remote
        // service is asked; a still invalid result becomes null when probHigh is true, or
        // defaultKeyMap otherwise.
        if (currDevice == null) {
            return null;
        }
        if (service == null) {
            return probHigh ? null : defaultKeyMap;
        }
        boolean checkInfo = false;
        int handled = 0;
        ControllerInfo bkeymap = null;
        // handled records that the remote service was already queried, so it is not asked twice.
        if (service != null && !com.brisato.lib.utils.ControllerUtils.preferRecommendService(service.getContext())) {
            bkeymap = queryDeviceInfo(currDevice, true);
            handled = 1;
        }

        BrisatoRecomdService recommendService = null;
        if (service != null) {
            recommendService = service.recommendService;
        }

        if (bkeymap == null && recommendService != null && recommendService.isServiceEnable()) {
            bkeymap = service.recommendService.getControllerInfo(currDevice.getName());
        }
        // Once the remote service was queried first, an invalid recommend result is not retried
        // remotely.
        if ((bkeymap == null || !bkeymap.isValid) && handled == 0) { // 上面已经get过，这里没有必要再get一次
            bkeymap = queryDeviceInfo(currDevice, true);
        }

        if (bkeymap != null && bkeymap.isValid) {
            checkInfo = true;
        }
        if (!checkInfo) {
            GlobalLog.v("GET KEYMAP: " + currDevice.getName() + " info: " + bkeymap);
            if (!probHigh) {
                bkeymap = defaultKeyMap;
            } else {
                bkeymap = null;
            }
        }
        return bkeymap;
    }

    /**
     * Motion message (code 30) carrying the event, the analog type as transFlag and the player;
     * sent only while the service is enabled.
     */
    private void sendMotionEvent(MotionEvent event, int axisMaxType, int player) {
        if (service.isServiceEnable()) {
            ServiceMessage msg = new ServiceMessage(30);
            msg.setInputEvent(event);
            msg.setInt("transFlag", axisMaxType);
            msg.setInt("player", player);
            service.sendServiceMessage(msg);
        }
    }

    /**
     * Makes a synchronous IPC call (code 27) with the device id and name; a RemoteException is
     * printed and treated as no result. Only the first returned bundle is used, and an invalid
     * ControllerInfo gives null.
     */
    private ControllerInfo queryDeviceInfo(InputDevice inputdevice, boolean flag) {
        ControllerInfo bkeymap = null;
        // Every link from the service to the remote binder must be present, otherwise no query is
        // made.
        if (service != null && service.serviceConnector != null && service.serviceConnector.connection != null
                && service.serviceConnector.connection.remoteService != null) {
            Bundle params = new Bundle();
            params.putInt("deviceId", inputdevice.getId());
            params.putString("deviceName", inputdevice.getName());
            Bundle returnBundle[] = null;
            try {
                returnBundle = service.serviceConnector.connection.remoteService.getServiceState2(27, params);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }

            if (returnBundle != null && returnBundle.length > 0) {
                bkeymap = new ControllerInfo(returnBundle[0]);
                if (bkeymap != null && bkeymap.isValid) {
                    return bkeymap;
                }
            }
        }
        return null;
    }

    /**
     * @brief every 5000ms|10000ms to monitor if there is a new controller conneted or not
     */
    final class DeviceMonitorThread extends Thread {
        @Override
        public final void run() {

            // Loops while the service exists: sleeps 10 s while monitoring is off, otherwise scans
            // and then sleeps 5 s. An interrupt is caught and printed and does not end the loop.
            while (service != null) {
                if (!service.monitorEnabled) {
                    try {
                        sleep(10000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                scanInputDevices();
                try {
                    sleep(5000L);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * @brief Used to load the default KeyMap from controller.xml
     */
    final class DefaultKeyMapLoader implements Runnable {
        @Override
        public final void run() {
            // Entries from the loaded config with a positive value are added as key pairs to the
            // existing default map (created first if it is null), published to DeviceManager, and
            // then a rescan lets devices pick up the result.
            if (service != null && service.getContext() != null) {
                if (defaultKeyMap == null) {
                    defaultKeyMap = ControllerInfo.createDefault();
                }
                final int[] keymap = ControllerConfig.loadKeyMap(service.getContext());
                if (keymap != null) {
                    for (int i = 0; i < keymap.length; i++) {
                        if (keymap[i] > 0) {
                            defaultKeyMap.addKeyPair(i, keymap[i]);
                            GlobalLog.v("add default pair from controller.xml : " + i + "->" + keymap[i]);
                        }
                    }
                }
                DeviceManager.setDefaultInfo(defaultKeyMap);
                scanInputDevices();
            }
        }
    }

    public final void setMenuFlag(boolean menuFlag) {
        this.menuFlag = menuFlag;
    }

    public final void setBackFlag(boolean backFlag) {
        this.backFlag = backFlag;
    }

    /**
     * Order of checks: the key listener always sees the event, then interceptKey and the cursor
     * may consume it, then the key is remapped and posted as a system key event. Returns false
     * only when the mapping gives back the original code, so the original event reaches the
     * platform unchanged.
     */
    private boolean handleKeyEvent(int realKey, int action, int deviceId, int originRealKey) {
        if (service == null) {
            return false;
        }
        // Built as player 1 whatever the caller's player order.
        ControllerKeyEvent cEvents = new ControllerKeyEvent(action, realKey, 1);
        if (service.keyEventListener != null) {
            service.keyEventListener.onKeyEvent(cEvents);
        }

        if (service.interceptKey(realKey, 1)) {
            return true;
        }
        // 处理游标相关事件
        if (service.cursorEnabled && service.handleCursorKeyEvent(cEvents)) {
            return true;
        }

        int mappedKeycode = -1;
        int extraKeycode = -1;
        // 其他单键处理
        if (originRealKey == KeyEvent.KEYCODE_ENTER || originRealKey == KeyEvent.KEYCODE_DPAD_CENTER
                || originRealKey == KeyEvent.KEYCODE_BACK) {
            // For ENTER, DPAD_CENTER and BACK the device's original code is remapped instead of
            // the translated one.
            realKey = originRealKey;
        }
        // A remap entry of 0 or less counts as no remap; the extra key, if positive, is sent
        // alongside the main key.
        if (service.keyConfig.keyRemap != null && realKey >= 0 && realKey < service.keyConfig.keyRemap.length) {
            mappedKeycode = service.keyConfig.keyRemap[realKey];
            if (mappedKeycode <= 0) {
                mappedKeycode = -1;
            }
            if (service.keyConfig.extraKeyMap != null) {
                extraKeycode = service.keyConfig.extraKeyMap[realKey];
            }
        }
        if (mappedKeycode <= 0) {
            mappedKeycode = mapKeyCode(realKey);
        }

        // Hat and trigger callers pass 0 as the original code, so synthesized keys never take this
        // pass-through path. Example: original 96, no remap entry, mapKeyCode(96) = 96, so false
        // is returned.
        if (originRealKey == mappedKeycode && originRealKey != 0) {
            GlobalLog.e("handle key event return false");
            if (extraKeycode > 0) {
                sendKeyEventDelayed(action, extraKeycode, deviceId, 0);
            }
            return false;
        }

        GlobalLog.e("handle key event2: " + realKey + "->" + mappedKeycode);
        sendKeyEventDelayed(action, mappedKeycode, deviceId, 0);
        if (extraKeycode > 0) {
            sendKeyEventDelayed(action, extraKeycode, deviceId, 0);
        }

        return true;
    }

    /**
     * @return 表示是否消耗这个事件。true表示消耗
     */
    private boolean handleBackMenuKey(final int action, int realKey, final int playerOrder, final int deviceId,
                                      int originRealKey) {
        // Returns true when the key was consumed and re-sent, false to let the platform handle the
        // original.
        if (service != null) {
            int targetdelaymetaKeycode = -1;
            // This branch runs for BACK when backFlag is clear, and for BUTTON_SELECT whatever the
            // flags. BACK with backFlag set returns false and only schedules BUTTON_SELECT, and only
            // when menuFlag is also set.
            if (service != null && (realKey == KeyEvent.KEYCODE_BACK || realKey == KeyEvent.KEYCODE_BUTTON_SELECT)) {
                if (realKey == KeyEvent.KEYCODE_BACK && backFlag) {
                    targetdelaymetaKeycode = 0; // 直接返回
                    if (menuFlag) {
                        // After 100 ms, mode 1 sends BUTTON_SELECT as a controller key right away;
                        // other modes post it as a system key with a further 150 ms delay.
                        service.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (service.inputMode == 1) {
                                    sendKeyEvent(action, KeyEvent.KEYCODE_BUTTON_SELECT, playerOrder, 0);
                                } else {
                                    sendKeyEventDelayed(action, KeyEvent.KEYCODE_BUTTON_SELECT, deviceId, 150);
                                }

                            }
                        }, 100);
                    }
                } else {
                    // key1 is the configured replacement for BACK/SELECT; key2 is BUTTON_SELECT
                    // only when menuFlag is set. If they are equal, the second key becomes BACK:
                    // with an override of BUTTON_SELECT and menuFlag set, SELECT is sent now and
                    // BACK 150 ms later. Without menuFlag only key1 is sent.
                    int key1 = service.backKeyOverride;
                    int key2 = -1;
                    if (menuFlag) {
                        key2 = KeyEvent.KEYCODE_BUTTON_SELECT;
                    }
                    if (key2 == key1) {
                        targetdelaymetaKeycode = KeyEvent.KEYCODE_BACK;
                    } else {
                        targetdelaymetaKeycode = key2;
                    }
                    // In mode 1, BACK is always posted as a system key and every other key is sent
                    // as a controller key.
                    if (service.inputMode == 1) {
                        if (key1 != KeyEvent.KEYCODE_BACK) {
                            sendKeyEvent(action, key1, playerOrder, 0);
                        } else {
                            sendKeyEventDelayed(action, key1, deviceId, 0);
                        }
                        if (targetdelaymetaKeycode > 0 && targetdelaymetaKeycode != key1) {
                            if (targetdelaymetaKeycode != KeyEvent.KEYCODE_BACK) {
                                sendKeyEvent(action, targetdelaymetaKeycode, playerOrder, 0);
                            } else {
                                sendKeyEventDelayed(action, targetdelaymetaKeycode, deviceId, 150);
                            }
                        }
                    } else {
                        sendKeyEventDelayed(action, key1, deviceId, 0);
                        if (targetdelaymetaKeycode > 0 && targetdelaymetaKeycode != key1) {
                            sendKeyEventDelayed(action, targetdelaymetaKeycode, deviceId, 150);
                        }
                    }
                    // The variable now serves as a result flag: 1 means consumed.
                    targetdelaymetaKeycode = 1; // 对原生键值消耗掉
                }
            }

            // After the branch above the value is only ever 0 or 1, so only keys other than BACK
            // and BUTTON_SELECT reach the mode handling below.
            if (targetdelaymetaKeycode == 1) {
                return true;
            } else if (targetdelaymetaKeycode == 0) {
                return false;
            }

            // Mode 2 sends the player-key message and returns whatever handleKeyEvent decides.
            if (service.inputMode == 2) {
                sendPlayerKey(action, realKey, playerOrder);
                return handleKeyEvent(realKey, action, deviceId, originRealKey);
            } else {
                // Mode 3 does the same but ignores the result and continues to the controller path
                // below, so a mode-3 press sends two player-key messages.
                if (service.inputMode == 3) {
                    sendPlayerKey(action, realKey, playerOrder);
                    handleKeyEvent(realKey, action, deviceId, originRealKey);
                }
                {
                    // Only keycodes supported by the controller path are sent here. BUTTON_MODE is
                    // not sent as a key event but still reaches sendPlayerKey and is consumed.
                    // DPAD_CENTER is replaced by service.centerKeyCode.
                    if (ControllerKeyEvent.isBrisatoControllerSupportKeyCode(realKey)) {
                        if (realKey != KeyEvent.KEYCODE_BUTTON_MODE) {
                            if (realKey == KeyEvent.KEYCODE_DPAD_CENTER) {
                                realKey = service.centerKeyCode;
                            }
                            sendKeyEvent(action, realKey, playerOrder, 0);
                        }
                    } else {
                        GlobalLog.e("NOT BRISATO SUPPORT KEY CODE: " + realKey);
                        return false;
                    }
                    // Uses realKey after any centerKeyCode replacement, so the message can carry a
                    // different code from the one sent in mode 3 above.
                    sendPlayerKey(action, realKey, playerOrder);
                    return true;
                }
            }
        } else {
            // Without a service nothing is dispatched and the platform gets the event.
            return false;
        }

    }
}
