/*
 * Holds a controller's fixed id and name along with mutable state: its key map, player number,
 * connected flag, connect time and a state code. All fields except id and name are set after
 * construction through setters and read back by the game through getters.
 */
package com.brisato.lib;

/**
 * A controller as the game sees it. The game gets it on every device change and passes its id back
 * to setDevicePlayerOrder.
 */
public class BTDevice {
    private final String id;
    private final String name;
    /**
     * Null until setDeviceInfo is called, so the game can receive a device whose map is not loaded
     * yet.
     */
    private ControllerInfo deviceInfo;
    /**
     * Stays 0 until setPlayerOrder assigns a player.
     */
    private int playerOrder;
    private boolean connected;
    private long connectTime;
    // 1 = connected, 3 = disconnected
    private int state;

    public BTDevice(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public ControllerInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(ControllerInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public int getPlayerOrder() {
        return playerOrder;
    }

    public void setPlayerOrder(int playerOrder) {
        this.playerOrder = playerOrder;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setConnectTime(long connectTime) {
        this.connectTime = connectTime;
    }
}
