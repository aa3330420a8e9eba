// Stand-in for Epson's ePOS2 SDK, which no registry serves: only the members this app calls.
package com.epson.epos2.discovery;

/**
 * Every device attached to the stand-in is an Epson printer, so each filter lets all of them pass.
 */
public class FilterOption {

    public void setDeviceType(int deviceType) {
    }

    public void setEpsonFilter(int epsonFilter) {
    }
}
