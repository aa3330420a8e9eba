/*
 * Keeps one process-wide failure message that EpsonPrinter overwrites as steps fail and getMessage
 * hands out. saveException updates it only for ePOS2 exceptions, mapping their status codes to
 * fixed texts, while saveReason always replaces it with text built from a printer status.
 * makeErrorMessage assembles that text from string resources, one piece per flagged condition.
 * Nothing here resets the message after a failure, so it holds the latest saved error until
 * another replaces it.
 */
package com.rennero.library.printer;

import android.content.Context;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;

class ErrorHolder {

    /**
     * Serves both as the starting message and as the text for status codes getEposExceptionText
     * does not list.
     */
    private static String DEFAULT_ERROR_MSG = "Error: Please check Epson printer.";

    private static String message = DEFAULT_ERROR_MSG;

    static String getMessage() {
        return message;
    }

    static void saveException(Exception exp) {

        // Other exceptions, such as a NullPointerException from a missing bitmap, leave the
        // message unchanged.
        if (exp instanceof Epos2Exception)
            message = getEposExceptionText(((Epos2Exception) exp).getErrorStatus());
    }

    static void saveReason(PrinterStatusInfo status, Context context) {
        message = makeErrorMessage(status, context);
    }

    /**
     * Unlisted codes fall through the switch and keep the default text; each listed case breaks,
     * so one text is returned.
     */
    private static String getEposExceptionText(int state) {
        String return_text = DEFAULT_ERROR_MSG;
        switch (state) {
            case Epos2Exception.ERR_BOX_COUNT_OVER:
                return_text = "Epson printer box count over";
                break;
            case Epos2Exception.ERR_CONNECT:
                return_text = "Unable to connect to Epson printer";
                break;
            case Epos2Exception.ERR_TIMEOUT:
                return_text = "Timeout while trying to connect to Epson printer";
                break;
            case Epos2Exception.ERR_MEMORY:
                return_text = "Error in Epson printer memory";
                break;
            case Epos2Exception.ERR_PROCESSING:
                return_text = "Error while processing print request in Epson";
                break;
            case Epos2Exception.ERR_NOT_FOUND:
                return_text = "Epson printer not found";
                break;
            case Epos2Exception.ERR_IN_USE:
                return_text = "Epson printer is in use";
                break;
            case Epos2Exception.ERR_DISCONNECT:
                return_text = "Epson printer disconnected";
                break;
            case Epos2Exception.ERR_ALREADY_OPENED:
                return_text = "Epson printer already opened";
                break;
            case Epos2Exception.ERR_ALREADY_USED:
                return_text = "Epson printer already used";
                break;
            case Epos2Exception.ERR_BOX_CLIENT_OVER:
                return_text = "Epson printer box client over";
                break;
            case Epos2Exception.ERR_UNSUPPORTED:
                return_text = "Unsupported operation error in Epson printer";
                break;
            case Epos2Exception.ERR_FAILURE:
                return_text = "Failure in Epson printer";
                break;
        }
        return return_text;
    }

    /**
     * Each condition is tested on its own, so several texts can be appended in order; with none
     * flagged the result is an empty string.
     */
    static String makeErrorMessage(PrinterStatusInfo status, Context context) {
        String msg = "";

        if (status.getOnline() == Printer.FALSE) {
            msg += context.getString(R.string.handlingmsg_err_offline);
        }
        if (status.getConnection() == Printer.FALSE) {
            msg += context.getString(R.string.handlingmsg_err_no_response);
        }
        if (status.getCoverOpen() == Printer.TRUE) {
            msg += context.getString(R.string.handlingmsg_err_cover_open);
        }
        if (status.getPaper() == 2) {
            msg += context.getString(R.string.handlingmsg_err_receipt_end);
        }
        // The paper-feed text is added once even when both the feed and panel-switch tests match.
        if (status.getPaperFeed() == Printer.TRUE || status.getPanelSwitch() == 1) {
            msg += context.getString(R.string.handlingmsg_err_paper_feed);
        }
        // Error status values 1 and 2 add two texts; value 4 depends further on
        // getAutoRecoverError.
        if (status.getErrorStatus() == 1 || status.getErrorStatus() == 2) {
            msg += context.getString(R.string.handlingmsg_err_autocutter);
            msg += context.getString(R.string.handlingmsg_err_need_recover);
        }
        if (status.getErrorStatus() == 3) {
            msg += context.getString(R.string.handlingmsg_err_unrecover);
        }
        if (status.getErrorStatus() == 4) {
            // Auto-recover values 0, 1 and 2 each add the overheat text plus a second text; value
            // 3 adds one text alone, and other values add nothing.
            if (status.getAutoRecoverError() == 0) {
                msg += context.getString(R.string.handlingmsg_err_overheat);
                msg += context.getString(R.string.handlingmsg_err_head);
            }
            if (status.getAutoRecoverError() == 1) {
                msg += context.getString(R.string.handlingmsg_err_overheat);
                msg += context.getString(R.string.handlingmsg_err_motor);
            }
            if (status.getAutoRecoverError() == 2) {
                msg += context.getString(R.string.handlingmsg_err_overheat);
                msg += context.getString(R.string.handlingmsg_err_battery);
            }
            if (status.getAutoRecoverError() == 3) {
                msg += context.getString(R.string.handlingmsg_err_wrong_paper);
            }
        }
        // Only a level of exactly 0 adds the battery text.
        if (status.getBatteryLevel() == 0) {
            msg += context.getString(R.string.handlingmsg_err_battery_real_end);
        }

        return msg;
    }
}
