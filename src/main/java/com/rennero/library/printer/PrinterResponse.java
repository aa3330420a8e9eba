/*
 * Holds a print result; a successful one keeps the given message, while a failed one takes its
 * message from ErrorHolder.getMessage() instead.
 */
package com.rennero.library.printer;

public class PrinterResponse {
    private boolean status;
    private String message;

    public PrinterResponse(boolean status, String message) {
        this.status = status;
        if(status)
            this.message = message;
        else
            this.message = ErrorHolder.getMessage();
    }

    public boolean isSuccess() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
