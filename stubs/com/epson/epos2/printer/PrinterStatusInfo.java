// Stand-in for Epson's ePOS2 SDK, which no registry serves: only the members this app calls.
package com.epson.epos2.printer;

/**
 * A printer's state as Printer.getStatus reads it. Apart from the connection and online flags, the
 * stand-in's printers are always ready: cover shut, paper loaded, no error, battery full.
 */
public class PrinterStatusInfo {

    int connection = Printer.FALSE;
    int online = Printer.FALSE;

    public int getConnection() {
        return connection;
    }

    public int getOnline() {
        return online;
    }

    public int getCoverOpen() {
        return Printer.FALSE;
    }

    public int getPaper() {
        return 0;
    }

    public int getPaperFeed() {
        return Printer.FALSE;
    }

    public int getPanelSwitch() {
        return 0;
    }

    public int getErrorStatus() {
        return 0;
    }

    public int getAutoRecoverError() {
        return 0;
    }

    public int getBatteryLevel() {
        return 6;
    }
}
