/*
 * Pairs the platform MotionEvent with a player number the library sets after construction. The
 * game can read both but cannot change the player, because the setter is package-private.
 */
package com.brisato.lib.controller;

import android.view.MotionEvent;

/** A hover event the game receives, with the player of the pad that sent it. */
public class MouseEvent {
    public final MotionEvent sourceEvent;
    private int playerOrder;

    MouseEvent(MotionEvent sourceEvent) {
        this.sourceEvent = sourceEvent;
    }

    public int getPlayerOrder() {
        return playerOrder;
    }

    void setPlayerOrder(int playerOrder) {
        this.playerOrder = playerOrder;
    }
}
