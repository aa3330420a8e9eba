// Stand-in for Epson's ePOS2 SDK, which no registry serves: only the members this app calls.
package com.epson.epos2.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.epson.epos2.Epos2Exception;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives no device: a target is attached when the system property epos2.printers lists it (see
 * Discovery), and offline when epos2.offline, separated by ';', lists it too. The commands are
 * queued, and sendData writes each as one line to standard output.
 */
public class Printer {

    public static final int FALSE = 0;
    public static final int TRUE = 1;
    public static final int PARAM_DEFAULT = -2;

    private final List<String> commands = new ArrayList<>();
    private ReceiveListener listener;
    private String target;

    /**
     * All three arguments are ignored here, whereas the ePOS2 Printer uses the series and language
     * to set up its printer model.
     */
    public Printer(int printerSeries, int lang, Context context) throws Epos2Exception {
    }

    public void setReceiveEventListener(ReceiveListener listener) {
        this.listener = listener;
    }

    public void addPulse(int drawer, int time) throws Epos2Exception {
        commands.add("pulse drawer " + drawer + " time " + time);
    }

    public void addTextAlign(int align) throws Epos2Exception {
        commands.add("align " + align);
    }

    /**
     * Only width and height are recorded here. The bitmap and options are ignored, whereas ePOS2
     * converts the bitmap to print data.
     */
    public void addImage(Bitmap data, int x, int y, int width, int height, int color, int mode,
                         int halftone, double brightness, int compress) throws Epos2Exception {
        commands.add("image " + width + "x" + height);
    }

    public void addCut(int type) throws Epos2Exception {
        commands.add("cut " + type);
    }

    public void connect(String target, int timeout) throws Epos2Exception {
        if (!(";" + System.getProperty("epos2.printers", "")).contains(";" + target + "=")) {
            throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
        }
        this.target = target;
    }

    /**
     * Empty here, whereas ePOS2 brackets a transaction on the printer with these calls.
     */
    public void beginTransaction() throws Epos2Exception {
    }

    public void endTransaction() throws Epos2Exception {
    }

    public void disconnect() throws Epos2Exception {
        target = null;
    }

    public PrinterStatusInfo getStatus() {
        PrinterStatusInfo status = new PrinterStatusInfo();
        if (target != null) {
            status.connection = TRUE;
            boolean offline = (";" + System.getProperty("epos2.offline", "") + ";").contains(";" + target + ";");
            status.online = offline ? FALSE : TRUE;
        }
        return status;
    }

    public void sendData(int timeout) throws Epos2Exception {
        if (target == null) {
            throw new Epos2Exception(Epos2Exception.ERR_DISCONNECT);
        }
        for (String command : commands) {
            System.out.println("epos2 " + target + ": " + command);
        }
        final PrinterStatusInfo status = getStatus();
        new Thread(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onPtrReceive(Printer.this, 0, status, null);
                }
            }
        }).start();
    }

    public void clearCommandBuffer() {
        commands.clear();
    }
}
