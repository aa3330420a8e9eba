/*
 * Tests the message-driven print service in-process under Robolectric, with printers supplied by
 * the stub ePOS2 SDK. The setup binds the service to the test application and keeps a Messenger to
 * its binder. Each test then stores a target and a paper width in shared preferences, sends a
 * Message carrying an image path and a drawer flag, drains the main looper, and checks the reply
 * that the reply handler captured. The stub Printer takes its attached and offline targets from
 * system properties set before every test, and its sendData writes each queued command to standard
 * output, so command order is read from captured output. ErrorHolder's texts are also checked
 * directly, from hand-made exceptions and status objects.
 */
package com.rennero.library.printer;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EpsonPrintServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until onServiceConnected runs, which happens only once setup idles the main looper.
     */
    private Messenger service;
    /**
     * Holds the last reply received, or the previous step's reply if the service sent none. It is
     * a copy because the looper recycles the dispatched Message after handleMessage returns.
     */
    private Message reply;

    @Before
    public void bindAsACallingApp() {
        System.setProperty("epos2.printers", "TCP:127.0.0.1=TM-T82;BT:00:01:90:AA:BB:CC=TM-P20");
        // The Bluetooth target still connects, but stub getStatus reports it connected and not
        // online.
        System.setProperty("epos2.offline", "BT:00:01:90:AA:BB:CC");
        ComponentName component = new ComponentName(app, EpsonPrintService.class);
        // Robolectric's bindService starts no real service. It hands the connection the binder
        // registered here for this component, which is the one from an already created service.
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                Robolectric.setupService(EpsonPrintService.class).onBind(new Intent()));
        app.bindService(new Intent().setComponent(component), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = new Messenger(binder);
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The onServiceConnected callback is posted to the main looper. Idling runs it, so service
        // is set before any test body.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void printsTheImageScaledToTheStoredWidthAfterTheDrawerPulse() throws Exception {
        // Stores the width "Two". Later assertions show this yields a 380-pixel width.
        store("TCP:127.0.0.1", "Two");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The stub writes commands through System.out, so the stream is swapped for a buffer with
        // autoflush. The finally block restores it even if send throws, so later output is not
        // lost.
        System.setOut(new PrintStream(printed, true));
        try {
            // Sends code 101 with an image path and the drawer flag set. A 576x800 image is
            // written first.
            send(101, image(576, 800), true);
        } finally {
            System.setOut(out);
        }
        // The reply carries the request's what code back.
        assertEquals(101, reply.what);
        assertTrue(reply.getData().getBoolean(AppConstants.STATUS));
        assertEquals("Print Successful", reply.getData().getString(AppConstants.RESPONSE));
        String lines = printed.toString();
        // Passes only if a pulse line exists and comes before the image line. If the image line is
        // missing, its indexOf is -1 and no pulse index is below it. The image line shows the
        // width changed from 576 to 380 while the height 800 is passed through unchanged.
        assertTrue(lines, lines.indexOf("pulse") >= 0 && lines.indexOf("pulse") < lines.indexOf("image 380x800"));
    }

    @Test
    public void aLateCompletionReleasesThePrinterOfItsOwnJob() throws Exception {
        // The earlier job's printer reports done while the field holds another job's, or none.
        Printer earlier = new Printer(1, 0, app);
        // Succeeds because the setup lists TCP:127.0.0.1. Afterwards the stub reports this
        // printer's connection as TRUE.
        earlier.connect("TCP:127.0.0.1", Printer.PARAM_DEFAULT);
        new EpsonPrinter(app, new EpsonServiceHandler(app)).onPtrReceive(earlier, 0, earlier.getStatus(), null);
        // Polls every 100 ms for at most 50 rounds, about 5 s, so a release done off the test
        // thread still passes. The stub's disconnect clears the target, which turns getConnection
        // to FALSE.
        for (int i = 0; i < 50 && earlier.getStatus().getConnection() == Printer.TRUE; i++) {
            Thread.sleep(100);
        }
        assertEquals(Printer.FALSE, earlier.getStatus().getConnection());
    }

    @Test
    public void drawerOnlyRequestRepliesEmptyText() throws Exception {
        store("TCP:127.0.0.1", "Two");
        // Code 102 with no image and the drawer flag set. The reply is a success whose text is
        // empty.
        send(102, null, true);
        assertEquals(102, reply.what);
        assertTrue(reply.getData().getBoolean(AppConstants.STATUS));
        assertEquals("", reply.getData().getString(AppConstants.RESPONSE));
    }

    @Test
    public void failedJobsReplyWithTheErrorText() throws Exception {
        // This target is not listed in epos2.printers, so the stub connect throws ERR_CONNECT.
        store("TCP:127.0.0.9", "Three");
        send(102, null, true);
        assertFalse(reply.getData().getBoolean(AppConstants.STATUS));
        assertEquals("Unable to connect to Epson printer", reply.getData().getString(AppConstants.RESPONSE));

        // This target connects but is listed in epos2.offline, so the failure comes from the
        // status, not from connect.
        store("BT:00:01:90:AA:BB:CC", "Three");
        send(102, null, true);
        assertEquals(app.getString(R.string.handlingmsg_err_offline), reply.getData().getString(AppConstants.RESPONSE));

        // No width stored: no image is made, nor the previous job's sent again, and that failure
        // is not Epson's.
        store("TCP:127.0.0.1", "Three");
        // With width "Three" and no drawer pulse, the image job succeeds. The next step differs
        // only in the empty width.
        send(101, image(510, 551), false);
        assertTrue(reply.getData().getBoolean(AppConstants.STATUS));
        store("TCP:127.0.0.1", "");
        send(101, image(510, 551), false);
        assertFalse(reply.getData().getBoolean(AppConstants.STATUS));
        assertEquals(app.getString(R.string.handlingmsg_err_offline), reply.getData().getString(AppConstants.RESPONSE));
    }

    @Test
    public void errorHolderNamesEpsonExceptionsAndJoinsStatusFaults() {
        ErrorHolder.saveException(new Epos2Exception(Epos2Exception.ERR_TIMEOUT));
        assertEquals("Timeout while trying to connect to Epson printer", ErrorHolder.getMessage());
        // A non-Epson exception leaves the earlier message in place, as the unchanged expectation
        // shows.
        ErrorHolder.saveException(new IllegalStateException());
        assertEquals("Timeout while trying to connect to Epson printer", ErrorHolder.getMessage());
        // An unknown code such as -1 gives the generic text.
        ErrorHolder.saveException(new Epos2Exception(-1));
        assertEquals("Error: Please check Epson printer.", ErrorHolder.getMessage());

        // Only four getters are overridden. The stub's connection and online fields keep their
        // FALSE defaults, and the expected text opens with the offline and no-response messages.
        ErrorHolder.saveReason(new PrinterStatusInfo() {
            public int getCoverOpen() {
                return Printer.TRUE;
            }

            public int getErrorStatus() {
                return 4;
            }

            public int getAutoRecoverError() {
                return 1;
            }

            public int getBatteryLevel() {
                return 0;
            }
        }, app);
        // The six texts are joined with no separator, in this fixed order.
        assertEquals(app.getString(R.string.handlingmsg_err_offline)
                + app.getString(R.string.handlingmsg_err_no_response)
                + app.getString(R.string.handlingmsg_err_cover_open)
                + app.getString(R.string.handlingmsg_err_overheat)
                + app.getString(R.string.handlingmsg_err_motor)
                + app.getString(R.string.handlingmsg_err_battery_real_end), ErrorHolder.getMessage());
    }

    private void send(int what, String imageLocation, boolean openCashDrawer) throws Exception {
        Message message = Message.obtain(null, what);
        message.getData().putString(AppConstants.IMAGE_LOCATION, imageLocation);
        message.getData().putBoolean(AppConstants.OPEN_CASH_DRAWER, openCashDrawer);
        // The reply handler runs on the main looper, so the idle call below delivers it before
        // send returns.
        message.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                reply = Message.obtain(msg);
            }
        });
        service.send(message);
        // Drains the main looper, so work queued there by the service, including the reply, runs
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void store(String target, String inch) {
        // commit writes synchronously, so the service sees the values as soon as the next message
        // arrives.
        app.getSharedPreferences(AppConstants.PREFERENCE_FILE, Context.MODE_PRIVATE).edit()
                .putString(AppConstants.PRINT_TARGET, target)
                .putString(AppConstants.PRINT_INCH, inch).commit();
    }

    private String image(int width, int height) throws Exception {
        // The same cache file is overwritten on every call. A blank ARGB bitmap is saved as a
        // quality-100 JPEG, and its absolute path becomes IMAGE_LOCATION.
        File file = new File(app.getCacheDir(), "bill.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file.getAbsolutePath();
    }
}
