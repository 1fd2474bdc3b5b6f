/*
 * Builds a screen that is a single TextView and creates the library's controller object for this
 * Activity. Every key and generic motion event the Activity gets goes to that object first. Key,
 * stick and device callbacks each append one line, so the view builds up a log of what the library
 * handed back.
 */
package com.brisato.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.brisato.lib.controller.ControllerServiceImpl;

/** A game's part: it hands its input to the library and shows each event it gets back as a line. */
public class ExampleActivity extends Activity {
    public ControllerServiceImpl controller;
    public TextView lines;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lines = new TextView(this);
        setContentView(lines);
        controller = new ControllerServiceImpl(this);
        // The listener fields are read only when a delivery runs, so setting them right after
        // construction is enough for events that are posted to the main thread later.
        controller.keyEventListener = event -> show(event.toString());
        controller.stickEventListener = event -> show("stick x " + event.sourceEvent.getX() + ", y "
                + event.sourceEvent.getY() + ", player " + event.getPlayerOrder());
        controller.deviceListener = device -> show("device " + device.getId() + " " + device.getName()
                + ", state " + device.getState());
    }

    private void show(String line) {
        lines.append(line + "\n");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The Activity's own handling runs only when the library does not consume the event, so a
        // consumed pad key never reaches the default key processing.
        return controller.handleExternalInput(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return controller.handleExternalInput(event) || super.dispatchGenericMotionEvent(event);
    }
}
