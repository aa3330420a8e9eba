/*
 * Starts ACRA crash reporting as soon as the application's base context is attached, early in
 * process start.
 */
package com.rennero.library.printer;

import android.app.Application;
import android.content.Context;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        formUri = "")
public class PrintApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ACRA.init(this);
    }
}
