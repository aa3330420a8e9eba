// Stand-in for Epson's ePOS2 SDK, which no registry serves: only the members this app calls.
package com.epson.epos2;

public class Epos2Exception extends Exception {

    public static final int ERR_CONNECT = 1;
    public static final int ERR_TIMEOUT = 2;
    public static final int ERR_MEMORY = 3;
    public static final int ERR_PROCESSING = 4;
    public static final int ERR_NOT_FOUND = 5;
    public static final int ERR_IN_USE = 6;
    public static final int ERR_DISCONNECT = 7;
    public static final int ERR_ALREADY_OPENED = 8;
    public static final int ERR_ALREADY_USED = 9;
    public static final int ERR_BOX_COUNT_OVER = 10;
    public static final int ERR_BOX_CLIENT_OVER = 11;
    public static final int ERR_UNSUPPORTED = 12;
    public static final int ERR_FAILURE = 13;

    private final int errorStatus;

    public Epos2Exception(int errorStatus) {
        super("Epos2 error " + errorStatus);
        this.errorStatus = errorStatus;
    }

    public int getErrorStatus() {
        return errorStatus;
    }
}
