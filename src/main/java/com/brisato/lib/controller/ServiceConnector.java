/*
 * Binds a service by explicit package and class name. The resulting binder, wrapped as
 * IControllerService, is kept in a volatile field of the connection that other code checks for
 * null.
 */
package com.brisato.lib.controller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Binds the controller service, another app that serves pads' key maps and takes player events. */
final class ServiceConnector {
    static final String SERVICE_PACKAGE = "com.brisato.service";
    static final String SERVICE_CLASS = "com.brisato.service.ControllerService";

    final Connection connection = new Connection();

    void bind(Context context) {
        Intent intent = new Intent().setClassName(SERVICE_PACKAGE, SERVICE_CLASS);
        // bindService returns false when the service cannot be bound. That failure is only logged,
        // and remoteService stays null, so callers that check it treat the service as absent.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            GlobalLog.w("CONTROLLER SERVICE NOT FOUND");
        }
    }

    static final class Connection implements ServiceConnection {
        // set while the controller service is bound
        volatile IControllerService remoteService;

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Connection callbacks run on the main thread, and the volatile field makes the new
            // proxy visible to any thread.
            remoteService = IControllerService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After the remote process dies, the field stays null until the system reconnects,
            // which BIND_AUTO_CREATE lets it do.
            remoteService = null;
        }
    }
}
