package com.brisato.lib.controller;

import android.os.Bundle;

/** The controller service (another app): answers queries such as command 27 and takes messages. */
interface IControllerService {
    Bundle[] getServiceState2(int command, in Bundle params);

    void sendMessage(int what, in Bundle data);
}
