/*
 * Holds the string keys for the request and reply Bundle entries, the SharedPreferences file name,
 * and the saved print target and paper width.
 */
package com.rennero.library.printer;

class AppConstants {

    static final String PRINT_INCH = "PRINT_INCH";
    static final String PRINT_TARGET = "PRINT_TARGET";
    static final String PRINTER_NAME = "PRINTER_NAME";
    static final String RESPONSE = "RESPONSE";
    static final String STATUS = "STATUS";
    static final String IMAGE_LOCATION = "IMAGE_LOCATION";
    static final String OPEN_CASH_DRAWER = "OPEN_CASH_DRAWER";
    static final String PREFERENCE_FILE = "PREFERENCE_FILE";
}
