/*
 * Exposes printing to other components through a Messenger: binding or starting creates one
 * EpsonServiceHandler, and clients send request Messages to the binder that onBind returns.
 */
package com.rennero.library.printer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

public class EpsonPrintService extends Service {

    private EpsonServiceHandler serviceHandler;
    private Messenger messenger;
    public static final String TAG = "ServiceEpsonPrint";

    @Override
    public IBinder onBind(Intent intent) {
        initializeHandler();
        Log.d(TAG, "onBind: ");
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: ");
        initializeHandler();
        return START_REDELIVER_INTENT;
    }

    private void initializeHandler() {
        // The null check lets whichever of bind or start comes first build the pair; later calls
        // reuse it.
        if (serviceHandler == null || messenger == null) {
            serviceHandler = new EpsonServiceHandler(getApplicationContext());
            messenger = new Messenger(serviceHandler);
        }
    }
}
