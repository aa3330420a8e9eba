/*
 * Tests the printer-setup activity under Robolectric with the stub ePOS2 SDK. Each test sets the
 * attached printers through the epos2.printers property, builds the activity, and advances the
 * main looper's clock so the discovery search and its 10-second end can run. Stored choices go
 * straight into the shared preferences the activity reads. Results are read back from views, from
 * list rows (maps keyed PRINTER_NAME and PRINT_TARGET), and from toasts, dialogs, started intents
 * and the result intent. Teardown stops discovery because the stub keeps a static running flag,
 * and a leftover flag would make the next test's start throw ERR_PROCESSING.
 */
package com.rennero.library.printer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.discovery.Discovery;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * These three permissions are granted together when a test needs discovery to be allowed.
     */
    private static final String PERMISSIONS[] = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION};

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void attachPrinters() {
        // System properties outlive a test within the same JVM, so the default list is reset
        // before each test. Some tests override it below.
        System.setProperty("epos2.printers", "TCP:127.0.0.1=TM-T82;BT:00:01:90:AA:BB:CC=TM-P20");
    }

    @After
    public void endSearch() {
        try {
            // The stub throws when no search is running, so that exception is ignored.
            Discovery.stop();
        } catch (Epos2Exception ignored) {
        }
    }

    @Test
    public void launcherStartsMainActivityWithMenu() {
        assertTrue(app instanceof PrintApplication);
        assertNotNull(ACRA.getErrorReporter());
        // Resolves the launcher entry from the manifest, so the test checks that MainActivity
        // really is the one started by the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertNotNull(activity.getSupportActionBar());
        // RoboMenu lets onCreateOptionsMenu inflate into a menu without a real toolbar.
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.start_rediscovery));
    }

    @Test
    public void showsStoredPrinterOrNotConfigured() {
        MainActivity activity = launch();
        // With nothing stored, the sample-print button stays INVISIBLE.
        assertEquals("Printer not configured", text(activity, R.id.configured_printer_name));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button).getVisibility());

        store("TM-T82", "TCP:127.0.0.1", "Three");
        // A fresh activity is built so the stored values are shown. The name line ends with ":
        // TM-T82" after its label.
        activity = launch();
        assertTrue(text(activity, R.id.configured_printer_name).endsWith(":  TM-T82"));
        assertEquals("Address        :  TCP:127.0.0.1\nPrinter Inch  :  Three",
                text(activity, R.id.configured_printer));
    }

    @Test
    public void discoveryFillsListsAndEndsAfterTenSeconds() {
        // With the adapter enabled, the Bluetooth list shows found printers instead of an enable
        // row.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The stub reports devices inside Discovery.start, so rows exist right after setup. The
        // TCP entry lands in the Wi-Fi list and the BT entry in the Bluetooth list.
        assertEquals("TCP:127.0.0.1", row(controller.get(), R.id.available_wifi_list, 0).get("PRINT_TARGET"));
        assertEquals("TM-P20", row(controller.get(), R.id.available_BT_printers, 0).get("PRINTER_NAME"));
        controller.destroy();

        // Only a TCP printer is attached now, so the Bluetooth list stays empty and its message
        // shows instead.
        System.setProperty("epos2.printers", "TCP:127.0.0.1=TM-T82");
        MainActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressCircle).getVisibility());
        // Advances 10 s, enough for the search to end. The progress circle is then hidden.
        idle(10000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.available_wifi_list).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.available_BT_printers).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btMessage).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressCircle).getVisibility());
    }

    @Test
    public void rediscoverAsksForPermissionsThenWaitsForTheSearch() {
        MainActivity activity = launch();
        // Without the permissions, the menu item starts no search and shows no toast.
        shadowOf(activity).clickMenuItem(R.id.start_rediscovery);
        assertNull(ShadowToast.getLatestToast());

        shadowOf(app).grantPermissions(PERMISSIONS);
        shadowOf(activity).clickMenuItem(R.id.start_rediscovery);
        // The second click comes while the first search is still running, which produces the wait
        // toast.
        shadowOf(activity).clickMenuItem(R.id.start_rediscovery);
        assertEquals("Search under progress please wait", ShadowToast.getTextOfLatestToast());

        idle(10000);
        // An empty list splits to one entry without '=', so the stub reports no printer. A new
        // search then clears the Wi-Fi list to 0 rows and shows progress.
        System.setProperty("epos2.printers", "");
        shadowOf(activity).clickMenuItem(R.id.start_rediscovery);
        assertEquals(0, ((ListView) activity.findViewById(R.id.available_wifi_list)).getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressCircle).getVisibility());
    }

    @Test
    public void radioOffRowsAskToEnableTheRadio() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off, and Bluetooth not enabled on the shadow adapter, each list holds one
        // "Click here to enable" row.
        wifi.setWifiEnabled(false);
        MainActivity activity = launch();
        assertEquals("Click here to enable", row(activity, R.id.available_wifi_list, 0).get("PRINTER_NAME"));
        assertEquals("Click here to enable", row(activity, R.id.available_BT_printers, 0).get("PRINTER_NAME"));

        shadowOf((ListView) activity.findViewById(R.id.available_wifi_list)).performItemClick(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog. The Wi-Fi list then holds TM-T82 instead of the
        // enable row.
        idle(0);
        assertTrue(wifi.isWifiEnabled());
        assertEquals("TM-T82", row(activity, R.id.available_wifi_list, 0).get("PRINTER_NAME"));

        shadowOf((ListView) activity.findViewById(R.id.available_BT_printers)).performItemClick(0);
        // The Bluetooth enable row asks the system to enable the radio through a result request. A
        // cancelled result gives the restart toast.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("Turn on bluetooth for BT printer,Restart", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedPermissionsShowTheRetryView() {
        MainActivity activity = launch();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED};
        // Request code 1 and the permissions the activity itself asked for are fed back, all three
        // denied.
        activity.onRequestPermissionsResult(1, asked, denied);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.permission).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.scrollView).getVisibility());

        activity.findViewById(R.id.getPermission).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(app).grantPermissions(asked);
        // new int[3] holds three zeros, and 0 is PackageManager.PERMISSION_GRANTED, so this
        // reports every permission granted.
        activity.onRequestPermissionsResult(1, asked, new int[3]);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.permission).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollView).getVisibility());
    }

    @Test
    public void choosingAPrinterStoresItWritesTheSampleAndReturnsIt() {
        MainActivity activity = launch();
        // A calling activity is needed so that the result set by the activity can be read back
        // below.
        shadowOf(activity).setCallingActivity(new ComponentName("com.example.pos", "com.example.pos.Till"));
        shadowOf((ListView) activity.findViewById(R.id.available_wifi_list)).performItemClick(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Two seconds let the sample be written and the result be set before the checks.
        idle(2000);

        Bitmap sample = BitmapFactory.decodeFile(sampleFile().getAbsolutePath());
        // The sample is 380 pixels wide, the width the service test also shows for "Two".
        assertEquals(380, sample.getWidth());
        assertEquals(520, sample.getHeight());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("TM-T82", result.getStringExtra("printer_name"));
        assertEquals("EPSON", result.getStringExtra("vendor"));
        assertEquals("Two", result.getStringExtra("printer_inch"));
        assertEquals("TCP:127.0.0.1", result.getStringExtra("mac_address"));
        assertTrue(activity.isFinishing());
        assertTrue(text(activity, R.id.configured_printer_name).endsWith(":  TM-T82"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button).getVisibility());
    }

    @Test
    public void samplePrintSendsTheSampleToTheService() throws Exception {
        EpsonPrintService service = Robolectric.setupService(EpsonPrintService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, EpsonPrintService.class), service.onBind(new Intent()));
        store("TM-T82", "TCP:127.0.0.2", "Two");
        try (FileOutputStream out = new FileOutputStream(sampleFile())) {
            // The button sends this file, so a 380x520 JPEG is written first.
            Bitmap.createBitmap(380, 520, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        MainActivity activity = launch();
        View button = activity.findViewById(R.id.button);
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        idle(1000);
        assertEquals("Response: Unable to connect to Epson printer", ShadowToast.getTextOfLatestToast());

        // Switches to an attached target. The same button then yields the success toast.
        store("TM-T82", "TCP:127.0.0.1", "Two");
        button.performClick();
        idle(1000);
        assertEquals("Printed Successfully", ShadowToast.getTextOfLatestToast());
    }

    private MainActivity launch() {
        // setup runs create, start, resume and makes the activity visible, so discovery has
        // already started when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void store(String name, String target, String inch) {
        app.getSharedPreferences(AppConstants.PREFERENCE_FILE, Context.MODE_PRIVATE).edit()
                .putString(AppConstants.PRINTER_NAME, name)
                .putString(AppConstants.PRINT_TARGET, target)
                .putString(AppConstants.PRINT_INCH, inch).commit();
    }

    /**
     * This is the file the activity writes when a printer is chosen and the button prints.
     */
    private static File sampleFile() {
        return new File(Environment.getExternalStorageDirectory(), "sampleEpsonInvoice.jpg");
    }

    /**
     * First runs everything due now, then advances the clock by millis while running tasks that
     * fall due. A value of 0 only drains pending work.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Map<?, ?> row(Activity activity, int listId, int position) {
        // Each list item is a map. Callers read the PRINTER_NAME and PRINT_TARGET keys.
        return (Map<?, ?>) ((ListView) activity.findViewById(listId)).getItemAtPosition(position);
    }
}
