/*
 * Takes request Messages on the Looper of the thread that built it and runs each print job
 * synchronously, so jobs run one after another. Because executePrinterTask replies before
 * handleMessage returns, each reply goes to the replyTo of the request that caused it.
 */
package com.rennero.library.printer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

class EpsonServiceHandler extends Handler {

    private EpsonPrinter epsonPrinter;

    private Messenger activityMessenger;

    EpsonServiceHandler(Context context) {
        epsonPrinter = new EpsonPrinter(context, this);
    }


    @Override
    public void handleMessage(Message msg) {
        Log.d(EpsonPrintService.TAG, "handleMessage: ");

        // A message without replyTo clears the stored messenger, and its reply is then skipped.
        activityMessenger = msg.replyTo;

        Bundle bundle = msg.getData();

        // 101: print request, 102: open cash drawer request
        switch (msg.what) {
            case 101:
            case 102:
                epsonPrinter.executePrinterTask(bundle, msg.what);
                break;
        }

        super.handleMessage(msg);
    }

    private void replyToCaller(Bundle bundle, int msgType) {
        if (activityMessenger == null) {
            return;
        }
        // The reply reuses the request's what code, letting the caller match it to 101 or 102.
        Message message = Message.obtain(null, msgType);
        message.setData(bundle);
        try {
            activityMessenger.send(message);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    void sendResponse(PrinterResponse printerResponse, int msgType) {
        Bundle msgBundle = new Bundle();
        msgBundle.putString(AppConstants.RESPONSE, printerResponse.getMessage());
        msgBundle.putBoolean(AppConstants.STATUS, printerResponse.isSuccess());
        replyToCaller(msgBundle, msgType);
    }
}
