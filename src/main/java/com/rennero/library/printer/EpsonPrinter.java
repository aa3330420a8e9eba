/*
 * Runs one print job per request on the calling thread: executePrinterTask reads the image path
 * and drawer flag, runPrinterSequence creates a Printer, queues commands, connects and sends, and
 * the outcome goes back through EpsonServiceHandler.sendResponse. A failed step saves its text in
 * ErrorHolder and releases the Printer. A successful send leaves the connection open until
 * onPtrReceive closes it on a new thread, so setting and clearing the shared printer field are
 * synchronized.
 */
package com.rennero.library.printer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;

class EpsonPrinter implements ReceiveListener {

    private final EpsonServiceHandler epsonServiceHandler;

    private final Context context;

    private Printer printer = null;

    private Bitmap bitmap;


    EpsonPrinter(Context context, EpsonServiceHandler epsonServiceHandler) {
        this.context = context;
        this.epsonServiceHandler = epsonServiceHandler;
    }

    void executePrinterTask(Bundle bundle, int message) {

        String filePath = bundle.getString(AppConstants.IMAGE_LOCATION, null);
        boolean printStatus = runPrinterSequence(filePath,
                bundle.getBoolean(AppConstants.OPEN_CASH_DRAWER, false));

        PrinterResponse printerResponse;

        // The text depends only on whether a path was given; the boolean carries whether the
        // sequence got as far as sending.
        if (filePath != null)
            printerResponse = new PrinterResponse(printStatus, "Print Successful");
        else
            printerResponse = new PrinterResponse(printStatus, "");

        epsonServiceHandler.sendResponse(printerResponse, message);
    }

    private boolean runPrinterSequence(String filePath, boolean openCashDrawer) {

        if (!initializePrinter())
            return false;

        // finalizeObject drops the queued commands and the listener; no connection has been opened
        // at this point.
        if (!prepareDataForPrinter(filePath, openCashDrawer)) {
            finalizeObject(printer);
            return false;
        }

        // performPrinterOperations has already tried to disconnect where it connected; this
        // releases the Printer object itself.
        if (!performPrinterOperations()) {
            finalizeObject(printer);
            return false;
        }

        return true;
    }


    private synchronized boolean initializePrinter() {
        try {
            // Each job creates a fresh Printer and replaces the field, even if an earlier job's
            // Printer is still waiting for its callback.
            printer = new Printer(1, 0, context);
        } catch (Exception e) {
            ErrorHolder.saveException(e);
            return false;
        }

        // The listener must be attached before sendData so the job's completion reaches
        // onPtrReceive.
        printer.setReceiveEventListener(this);

        return true;
    }


    //--------------------------------------------------------
    //-------------- Printer initialization Ends -------------
    //--------------------------------------------------------


    @Override
    public void onPtrReceive(final Printer printer, final int code, final PrinterStatusInfo status,
                             final String printJobId) {

        //Handle disconnecting in new thread as we are receiving in callback thread
        disconnectPrinter(printer, code, status);
    }

    private void disconnectPrinter(final Printer printer, int code, final PrinterStatusInfo status) {

        // makeErrorMessage returns an empty string when the status flags nothing, so a clean
        // completion logs only the code.
        Log.d(EpsonPrintService.TAG, "disconnectPrinter: " + code + " " + ErrorHolder.makeErrorMessage(status, context));

        new Thread(new Runnable() {
            public void run() {
                disconnectPrinter(printer);
            }
        }).start();
    }

    /**
     * endTransaction and disconnect are tried separately, so a failure in one does not skip the
     * other; finalizeObject runs either way. The printer is the completed job's, which a newer job
     * may already have replaced in the field.
     */
    private void disconnectPrinter(Printer printer) {
        if (printer == null) {
            return;
        }

        try {
            printer.endTransaction();
        } catch (final Exception e) {
            ErrorHolder.saveException(e);
        }

        try {
            printer.disconnect();
        } catch (final Exception e) {
            ErrorHolder.saveException(e);
        }

        finalizeObject(printer);
    }

    /**
     * Nulling the field, unless a newer job's printer is in it, makes later calls see no printer
     * and return early; detaching the listener stops further callbacks to this instance.
     */
    private synchronized void finalizeObject(Printer printer) {
        if (printer == null) {
            return;
        }

        // Discards commands queued by prepareDataForPrinter that were never sent, such as after a
        // failed connect.
        printer.clearCommandBuffer();
        printer.setReceiveEventListener(null);
        if (this.printer == printer)
            this.printer = null;
    }

    //--------------------------------------------------------
    //--------------- Printer disconnect Ends ----------------
    //--------------------------------------------------------


    private boolean prepareDataForPrinter(String filePath, boolean openCashDrawer) {

        if (printer == null) {
            return false;
        }

        try {

            // The drawer pulse is queued first, so it precedes the image and cut.
            if (openCashDrawer)
                printer.addPulse(0, 0);

            // With no path the job only opens the drawer; if the flag is also false, an empty
            // buffer is still connected and sent.
            if (filePath == null)
                return true;

            // A null bitmap makes getWidth below throw into the catch; saveException records only
            // Epos2Exception, so the earlier message stays.
            createBitMap(filePath);

            printer.addTextAlign(1);
            printer.addImage(bitmap, 0, 0,
                    bitmap.getWidth(),
                    bitmap.getHeight(),
                    1,
                    0,
                    0,
                    Printer.PARAM_DEFAULT,
                    2);

            printer.addCut(1);

        } catch (Exception e) {
            ErrorHolder.saveException(e);
            return false;
        }

        return true;
    }

    /**
     * Only "two" or "three", in any case, make a bitmap; any other width leaves it null. "two"
     * scales to 380 px wide and keeps the height, so 576x800 becomes 380x800.
     */
    private void createBitMap(String filePath) {
        // decodeFile returns null for an unreadable file; with "two" bt.getHeight then throws, and
        // with "three" bitmap becomes null.
        Bitmap bt = BitmapFactory.decodeFile(filePath);

        // The width is read from preferences on each test; an unset value gives "" and so a null
        // bitmap.
        if (getPrintInch().equalsIgnoreCase("two"))
            bitmap = Bitmap.createScaledBitmap(bt, 380, bt.getHeight(), false);

        else if (getPrintInch().equalsIgnoreCase("three"))
            bitmap = BitmapFactory.decodeFile(filePath);

        else
            bitmap = null;
    }


    //--------------------------------------------------------
    //------------ Printer Print operations Ends ------------
    //--------------------------------------------------------


    //Perform all the operations related to printing the data
    //This will connect to the printer and send the data
    private boolean performPrinterOperations() {
        if (printer == null) {
            return false;
        }

        // connectPrinter has already disconnected if the transaction could not start, so nothing
        // is left open here.
        if (!connectPrinter()) {
            return false;
        }

        PrinterStatusInfo status = printer.getStatus();

        // Only the connection and online flags block sending; other conditions such as paper or
        // cover state are not checked here.
        if (!isPrintable(status)) {

            ErrorHolder.saveReason(status, context);

            // Disconnect errors are ignored since the job has already failed; runPrinterSequence
            // then releases the Printer.
            try {
                printer.disconnect();
            } catch (Exception ex) {
                //Do Nothing
            }
            return false;
        }

        try {
            // The print result arrives later through onPtrReceive, which ends the transaction and
            // disconnects.
            printer.sendData(Printer.PARAM_DEFAULT);
        } catch (Exception e) {
            ErrorHolder.saveException(e);

            try {
                printer.disconnect();
            } catch (Exception ex) {
                //Do Nothing
            }
            return false;
        }
        return true;
    }

    private boolean connectPrinter() {
        boolean isBeginTransaction = false;

        if (printer == null) {
            return false;
        }

        try {
            // The target comes from preferences and is "" when none has been saved.
            printer.connect(getPrintTarget(), Printer.PARAM_DEFAULT);
        } catch (Exception e) {
            ErrorHolder.saveException(e);
            return false;
        }

        try {
            printer.beginTransaction();
            isBeginTransaction = true;
        } catch (Exception e) {
            ErrorHolder.saveException(e);
        }

        if (!isBeginTransaction) {
            // Undoes the connect so a failed transaction does not leave the printer connected;
            // false is returned whether or not the disconnect succeeds.
            try {
                printer.disconnect();
            } catch (final Epos2Exception e) {
                return false;
            }
        }

        return isBeginTransaction;
    }

    private String getPrintTarget() {
        // Preferences are read on every call, so a changed target applies to the next job.
        SharedPreferences sharedPreferences = context.getSharedPreferences(AppConstants.PREFERENCE_FILE, Context.MODE_PRIVATE);
        return sharedPreferences.getString(AppConstants.PRINT_TARGET, "");
    }

    private String getPrintInch() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(AppConstants.PREFERENCE_FILE, Context.MODE_PRIVATE);
        return sharedPreferences.getString(AppConstants.PRINT_INCH, "");
    }

    private boolean isPrintable(PrinterStatusInfo status) {
        if (status == null) {
            return false;
        }

        if (status.getConnection() == Printer.FALSE) {
            return false;
        } else if (status.getOnline() == Printer.FALSE) {
            return false;
        }

        return true;
    }

    //--------------------------------------------------------
    //------------- Printer data print Ends ------------------
    //--------------------------------------------------------
}
