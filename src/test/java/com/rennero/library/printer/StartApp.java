/*
 * Finds the launcher activity's class from the manifest at run time instead of naming it. It
 * builds that activity through its full start-up, lets the main looper's clock run on, then prints
 * the two configured-printer lines and both discovery lists.
 */
package com.rennero.library.printer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on Robolectric, its host here: does what a tap on the launcher icon does, lets
 * the 10-second search pass and prints what the screen shows. The README's start command runs it;
 * the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the manifest's launcher entry is not an
        // Activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // No epos2.printers is set here, so the stub finds whatever the JVM property holds, and no
        // printers when it is unset.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        System.out.println(app.getClass().getSimpleName() + " started " + launcher.getSimpleName());
        System.out.println(((TextView) activity.findViewById(R.id.configured_printer_name)).getText());
        System.out.println(((TextView) activity.findViewById(R.id.configured_printer)).getText());
        print(activity, "Wi-Fi", R.id.available_wifi_list, R.id.wifiMessage);
        print(activity, "Bluetooth", R.id.available_BT_printers, R.id.btMessage);
    }

    private static void print(Activity activity, String title, int listId, int messageId) {
        System.out.println(title + ":");
        ListView list = activity.findViewById(listId);
        // An empty list prints the text of its message view in place of rows.
        if (list.getCount() == 0) {
            System.out.println("  " + ((TextView) activity.findViewById(messageId)).getText());
        }
        for (int i = 0; i < list.getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getItemAtPosition(i);
            // A row missing either key prints "null" for it.
            System.out.println("  " + row.get("PRINTER_NAME") + "  " + row.get("PRINT_TARGET"));
        }
    }
}
