// Stand-in for Epson's ePOS2 SDK, which no registry serves: only the members this app calls.
package com.epson.epos2.discovery;

import android.content.Context;

import com.epson.epos2.Epos2Exception;

/**
 * The attached printers come from the system property epos2.printers: entries separated by ';',
 * each target=name, such as "TCP:127.0.0.1=TM-T82;BT:00:01:90:AA:BB:CC=TM-P20".
 */
public class Discovery {

    public static final int TYPE_PRINTER = 1;
    public static final int FILTER_NAME = 1;

    private static boolean running = false;

    public static synchronized void start(Context context, FilterOption filter, DiscoveryListener listener)
            throws Epos2Exception {
        if (running) {
            throw new Epos2Exception(Epos2Exception.ERR_PROCESSING);
        }
        running = true;
        for (String entry : System.getProperty("epos2.printers", "").split(";")) {
            int split = entry.indexOf('=');
            if (split > 0) {
                // The listener is called at once, on the caller's thread and before start returns,
                // whereas ePOS2 runs the search in the background and reports devices later.
                listener.onDiscovery(new DeviceInfo(entry.substring(0, split), entry.substring(split + 1)));
            }
        }
    }

    public static synchronized void stop() throws Epos2Exception {
        if (!running) {
            throw new Epos2Exception(Epos2Exception.ERR_PROCESSING);
        }
        running = false;
    }
}
