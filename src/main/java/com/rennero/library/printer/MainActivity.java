/*
 * Lets the user pick a printer found by ePOS2 discovery, store it with a paper width, and return
 * it to a calling activity. onCreate looks up the views and asks for storage and coarse-location
 * permissions. It then builds the Wi-Fi and Bluetooth lists and starts a discovery whose listener
 * sorts each device into one list by its target prefix; a 10-second timer ends the searching
 * state. Tapping a row opens a two/three inch dialog that writes PRINTER_NAME, PRINT_TARGET and
 * PRINT_INCH to the PREFERENCE_FILE preferences, rebuilds a sample invoice JPEG when needed, and
 * sets the activity result. bindService(View) binds EpsonPrintService and sends it a Messenger
 * request whose reply comes back through ActivityHandler.
 */
package com.rennero.library.printer;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.ArrayMap;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.discovery.DeviceInfo;
import com.epson.epos2.discovery.Discovery;
import com.epson.epos2.discovery.DiscoveryListener;
import com.epson.epos2.discovery.FilterOption;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code for the Bluetooth enable prompt; onActivityResult acts only on this code, so
     * the settings screen opened with code 1 gets no handling there.
     */
    private static final int REQUEST_ENABLE_BT = 0;
    private TextView printTarget, printTargetName, bluetoothMessage, wifiMessage;
    private Button samplePrint;
    private ListView wifiListView;
    private ScrollView scrollView;
    /**
     * PRINT_INCH as last read from preferences; updatePrinterInchPreference re-reads it before
     * overwriting so it can tell whether the width changed.
     */
    private String configuredInch = "";

    /**
     * Null on devices without Bluetooth; every use below checks for null first.
     */
    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Assigned only in checkForBluetoothAndWifi; the click listeners and menu handler read it, so
     * that method must have run before them.
     */
    private WifiManager wifimanager;
    private FilterOption printerSearchFilter;
    private ArrayList<ArrayMap<String, String>> wifiList, bluetoothList;
    private SimpleAdapter wifiListAdapter, bluetoothListAdapter;
    private ListView bluetoothListView;
    private RelativeLayout permissionView;
    /**
     * permissionGranted is true only when read storage, write storage and coarse location are all
     * granted; the menu uses it to choose between asking again and rediscovering.
     */
    private boolean permissionGranted = false, storagePermission, storageWritePermission, locationPermission;
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 0, MY_PERMISSIONS_REQUEST_COARSE_LOCATION = 1;
    private TextView retryPermission;
    private File sampleFile;
    /**
     * Set true by a successful Discovery.start and cleared by the 10-second timer in stopDiscovery
     * or by a stop call.
     */
    private boolean searching = false;
    private ProgressBar progressCircle;
    private static final String TAG = "DISCOVERY";
    public static final String EMPTY_STRING = "";

    //epson service
    private Messenger mBoundServiceMessenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets WebView draw the whole document rather than only the visible part; it has to be
        // called before any WebView is created, hence before setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }
        setContentView(R.layout.activity_main);
        // Later compared with the chosen width to decide whether the sample image must be rebuilt.
        configuredInch = getPreference("PRINT_INCH");
        // Views must be looked up before the list, text and discovery steps below touch them.
        initializeComponents();
        requestRuntimePermission();
        // Also assigns wifimanager and adds the enable placeholder rows when a radio is off.
        initializeListViews();
        updateSelectedPrinterText();
        // The filter has to exist before startDiscovery passes it to Discovery.start.
        initializeFilter();
        startDiscovery();
    }


    private void initializeComponents() {
        permissionView = (RelativeLayout) findViewById(R.id.permission);
        // Fixed location of the generated sample invoice; whether it exists decides if the sample
        // print button shows and if the image is rebuilt.
        sampleFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/sampleEpsonInvoice.jpg");
        printTarget = (TextView) findViewById(R.id.configured_printer);
        printTargetName = (TextView) findViewById(R.id.configured_printer_name);
        samplePrint = (Button) findViewById(R.id.button);
        progressCircle = (ProgressBar) findViewById(R.id.progressCircle);
        wifiMessage = (TextView) findViewById(R.id.wifiMessage);
        bluetoothMessage = (TextView) findViewById(R.id.btMessage);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        // Resets the screen to the printer lists; this method runs again once permissions are
        // granted, undoing showPermissionView.
        permissionView.setVisibility(View.INVISIBLE);
        if (scrollView.getVisibility() == View.GONE)
            scrollView.setVisibility(View.VISIBLE);
        retryPermission= (TextView)findViewById(R.id.getPermission);
        retryPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // When the system shows no rationale for any of the three permissions, opens
                    // this app's details screen so they can be granted by hand;
                    // requestRuntimePermission still runs afterwards in every case.
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) && !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        try {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivityForResult(intent, 1);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                requestRuntimePermission();
            }
        });
    }

    private void turnOnBluetooth() {
        // The answer arrives in onActivityResult under REQUEST_ENABLE_BT.
        Intent btIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(btIntent, REQUEST_ENABLE_BT);
    }

    private void turnOnWIFI() {
        AlertDialog.Builder alertboxForWifi = new AlertDialog.Builder(this);
        alertboxForWifi.setTitle("WIFI Settings");
        alertboxForWifi.setMessage("Do you want to enable WIFI ?");
        alertboxForWifi.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                wifimanager.setWifiEnabled(false);
            }
        });
        alertboxForWifi.setPositiveButton("Yes", new DialogInterface.OnClickListener()

        {
            public void onClick(DialogInterface arg0, int arg1) {
                wifimanager.setWifiEnabled(true);
                // Rebuilds the activity, then restarts discovery so the placeholder row is
                // replaced by a fresh search.
                recreate();
                restartDiscovery();
            }
        });
        alertboxForWifi.show();
    }

    private void initializeListViews() {
        initializeWifiListView();
        wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // With Wi-Fi off any tap offers to enable it; otherwise position i indexes
                // wifiList directly because the adapter is backed by that list.
                if (!wifimanager.isWifiEnabled()) {
                    turnOnWIFI();
                } else {
                    final ArrayMap<String, String> printer = wifiList.get(i);
                    // A placeholder can remain after Wi-Fi was turned on elsewhere; its name
                    // routes the tap to the enable prompt instead of the inch dialog.
                    if (printer.get("PRINTER_NAME").contains("Click here to enable")) {
                        turnOnWIFI();
                    } else {
                        showDialog(printer);
                    }
                }
            }
        });

        initializeBTListView();
        bluetoothListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Same routing as the Wi-Fi list: radio off or placeholder row leads to the enable
                // request, a real printer to the inch dialog.
                if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                    turnOnBluetooth();
                } else {
                    ArrayMap<String, String> printer = bluetoothList.get(i);
                    if (printer.get("PRINTER_NAME").contains("Click here to enable")) {
                        turnOnBluetooth();
                    } else {
                        showDialog(printer);
                    }
                }
            }
        });
        checkForBluetoothAndWifi();
    }

    private void checkForBluetoothAndWifi() {
        // The field is set here because this is the first code that reads it.
        wifimanager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifimanager.isWifiEnabled()) {
            ArrayMap<String, String> map = new ArrayMap<String, String>();
            // The placeholder reuses the printer keys so the shared row layout shows it; the click
            // handlers recognise it by this name.
            map.put("PRINTER_NAME", "Click here to enable");
            map.put("PRINT_TARGET", "the WIFI");
            wifiList.add(map);
            wifiListAdapter.notifyDataSetChanged();
        }

        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            ArrayMap<String, String> map = new ArrayMap<String, String>();
            map.put("PRINTER_NAME", "Click here to enable");
            map.put("PRINT_TARGET", "the Bluetooth");
            bluetoothList.add(map);
            bluetoothListAdapter.notifyDataSetChanged();
        }
    }

    //display available wifi printers
    private void initializeWifiListView() {
        wifiListView = (ListView) findViewById(R.id.available_wifi_list);
        wifiList = new ArrayList<ArrayMap<String, String>>();
        // Binds PRINTER_NAME and PRINT_TARGET to the two text views of list_at; the adapter reads
        // wifiList by reference, so rows change on screen only after notifyDataSetChanged.
        wifiListAdapter = new SimpleAdapter(this, wifiList, R.layout.list_at,
                new String[]{"PRINTER_NAME", "PRINT_TARGET"},
                new int[]{R.id.printer_name, R.id.print_target});
        wifiListView.setAdapter(wifiListAdapter);
    }

    private void initializeBTListView() {
        bluetoothList = new ArrayList<ArrayMap<String, String>>();
        bluetoothListAdapter = new SimpleAdapter(this,
                bluetoothList,
                R.layout.list_at,
                new String[]{"PRINTER_NAME", "PRINT_TARGET"},
                new int[]{R.id.printer_name, R.id.print_target});
        bluetoothListView = (ListView) findViewById(R.id.available_BT_printers);
        bluetoothListView.setAdapter(bluetoothListAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Hides the sample print button while no printer is stored; with one stored, the button
        // appears only if the sample image exists, otherwise its visibility is left as it was.
        if (printTargetName.getText().toString().contains("Printer not configured"))
            samplePrint.setVisibility(View.INVISIBLE);
        else if (sampleFile.exists())
            samplePrint.setVisibility(View.VISIBLE);

    }

    private void initializeFilter() {
        printerSearchFilter = new FilterOption();
        // Limits discovery to printers and applies the FILTER_NAME filter.
        printerSearchFilter.setDeviceType(Discovery.TYPE_PRINTER);
        printerSearchFilter.setEpsonFilter(Discovery.FILTER_NAME);
    }

    private void updateSelectedPrinterText() {
        String printerName = getPreference("PRINTER_NAME");
        // Example: an empty stored name gives the not-configured text; a stored name gives the
        // name label, spacing, a colon and the name.
        printerName = "".equals(printerName) ? getString(R.string.printer_not_configured)
                : getString(R.string.name) + "            :  "
                + printerName;
        printTargetName.setText(printerName);
        // Address and width are shown only for a configured printer; otherwise printTarget keeps
        // its existing text.
        if (!printerName.contains(getString(R.string.printer_not_configured)))
            printTarget.setText("Address        :  " + getPreference("PRINT_TARGET")
                    + "\nPrinter Inch  :  " + getPreference("PRINT_INCH"));
    }

    private String getPreference(String key) {
        SharedPreferences preferences = getSharedPreferences("PREFERENCE_FILE", MODE_PRIVATE);
        // All settings live in the private PREFERENCE_FILE; a missing key reads as EMPTY_STRING.
        return preferences.getString(key, EMPTY_STRING);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                // After the user enables Bluetooth the activity is recreated and discovery started
                // again; a refusal only shows a toast.
                recreate();
                startDiscovery();
            } else {
                Toast.makeText(this, "Turn on bluetooth for BT printer,Restart", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.discovery_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.start_rediscovery) {
            // Without every permission the item only asks again; a running search with at least
            // one radio on is left to finish; otherwise the lists are cleared and discovery
            // restarts.
            if (!permissionGranted) {
                try {
                    requestRuntimePermission();
                } catch (Exception ex) {
                }
            } else if (searching && ((mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) || wifimanager.isWifiEnabled())) {
                Toast.makeText(getApplicationContext(), "Search under progress please wait", Toast.LENGTH_SHORT).show();
            } else
                restartDiscovery();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Stops any running search; an Epos2Exception from stop is only logged.
            Discovery.stop();
            searching = false;
        } catch (Epos2Exception e) {
            Log.d("error", "discovery stop");
        }
        printerSearchFilter = null;
        // Unbinds whenever bindService was accepted, even before onServiceConnected has fired.
        if (serviceBound) {
            unbindService(mServiceConnection);
        }
    }

    private void updatePrinterPreference(ArrayMap<String, String> printer) {
        SharedPreferences sharedPreferences =
                getSharedPreferences("PREFERENCE_FILE", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("PRINTER_NAME", printer.get("PRINTER_NAME"));
        editor.putString("PRINT_TARGET", printer.get("PRINT_TARGET"));
        // apply updates the in-memory preferences at once, so the getPreference reads in
        // returnPrinterDetails already see the new name and target.
        editor.apply();

    }

    private void updatePrinterInchPreference(final String printerInch) {
        // Reads the previous width before the new one is written.
        configuredInch = getPreference("PRINT_INCH");
        SharedPreferences sharedPreferences = getSharedPreferences("PREFERENCE_FILE", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("PRINT_INCH", printerInch);
        editor.apply();
        // Example: previous Two and chosen Three rebuilds the image; the same width with the file
        // present goes straight to returning the printer details.
        if (!configuredInch.equalsIgnoreCase(printerInch)) {
            Toast.makeText(this, "Please wait", Toast.LENGTH_SHORT).show();
            createSampleBillImage(printerInch);
        } else if (!sampleFile.exists()) {
            Toast.makeText(this, "Please wait", Toast.LENGTH_SHORT).show();
            createSampleBillImage(printerInch);
        } else {
            returnPrinterDetails();
            Toast.makeText(MainActivity.this, "Printer configured successfully", Toast.LENGTH_SHORT).show();
            samplePrint.setVisibility(View.VISIBLE);
            // Finishes only when started for a result, so the caller receives the data set by
            // returnPrinterDetails.
            if (getCallingActivity() != null)
                finish();
        }
    }

    private void createSampleBillImage(final String printerInch) {
        // An empty width does nothing, and so does any value other than Two or Three, since
        // neither branch matches.
        if (!printerInch.isEmpty()) {
            // Runs after 2000 ms on a Handler tied to the current thread's looper; the completion
            // steps happen in saveSampleBillImage.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Bitmap sampleInvoice;
                    if (printerInch.equalsIgnoreCase("Three")) {
                        // The three-inch invoice is scaled to 510 by 551 pixels without filtering.
                        sampleInvoice = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.sample_invoice_three_inch), 510, 551, false);
                        saveSampleBillImage(sampleInvoice, sampleFile);
                    }
                    if (printerInch.equalsIgnoreCase("Two")) {
                        // The two-inch invoice is scaled to 380 by 520 pixels.
                        sampleInvoice = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.sample_invoice_two_inch), 380, 520, false);
                        saveSampleBillImage(sampleInvoice, sampleFile);
                    }
                }
            }, 2000);
        }
    }


    public void saveSampleBillImage(Bitmap sampleInvoice, File sampleFile) {

        FileOutputStream stream;
        try {
            stream = new FileOutputStream(sampleFile.getAbsolutePath());
            // JPEG at quality 100; the stream is closed only when no exception is thrown.
            sampleInvoice.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.close();
        } catch (IOException e) {
            Log.e("save issue", e + "");
            Toast.makeText(MainActivity.this, "saving problem", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        // Runs after the try block whether or not the write threw, so the result is set and
        // success reported in both cases.
        returnPrinterDetails();
        Toast.makeText(MainActivity.this, "Printer configured successfully", Toast.LENGTH_SHORT).show();
        samplePrint.setVisibility(View.VISIBLE);
        if (getCallingActivity() != null)
            finish();
    }

    private void returnPrinterDetails() {
        Intent returnData = new Intent();
        // Extras are read back from preferences; mac_address carries the stored PRINT_TARGET
        // string and vendor is always EPSON.
        returnData.putExtra("printer_name", getPreference("PRINTER_NAME"));
        returnData.putExtra("vendor", "EPSON");
        returnData.putExtra("printer_inch", getPreference("PRINT_INCH"));
        returnData.putExtra("mac_address", getPreference("PRINT_TARGET"));
        setResult(RESULT_OK, returnData);
    }

    private void restartDiscovery() {
        try {
            Discovery.stop();
            searching = false;
        } catch (Epos2Exception e) {
            // An ERR_PROCESSING status still lets the restart go ahead; any other error status
            // abandons it and leaves the lists as they were.
            if (e.getErrorStatus() != Epos2Exception.ERR_PROCESSING) {
                Log.d("stop", "error in existing discovery");
                return;
            }
        }
        wifiMessage.setVisibility(View.GONE);
        wifiListView.setVisibility(View.VISIBLE);
        bluetoothMessage.setVisibility(View.GONE);
        bluetoothListView.setVisibility(View.VISIBLE);

        // Both lists are emptied and refilled with placeholders before the new search, so rows
        // from the last run disappear.
        wifiList.clear();
        wifiListAdapter.notifyDataSetChanged();
        bluetoothList.clear();
        bluetoothListAdapter.notifyDataSetChanged();
        progressCircle.setVisibility(View.VISIBLE);
        checkForBluetoothAndWifi();
        startDiscovery();
    }

    public void requestRuntimePermission() {
        // Checks the current grant state of all three permissions; a request with code 1 is made
        // only if at least one is missing.
        storagePermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        storageWritePermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        locationPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        permissionGranted = (storagePermission && storageWritePermission && locationPermission);
        // Request permission
        if (!permissionGranted) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Re-reads the actual grant state instead of using grantResults; if any permission is
        // still missing the permission screen replaces the lists, else initializeComponents
        // restores them.
        storagePermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        storageWritePermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        locationPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        permissionGranted = (storagePermission && storageWritePermission && locationPermission);
        if (!permissionGranted) {
            showPermissionView();
        } else {
            initializeComponents();
        }

    }

    private void showPermissionView() {
        scrollView.setVisibility(View.GONE);
        permissionView.setVisibility(View.VISIBLE);

    }

    public void showDialog(final ArrayMap<String, String> item) {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setTitle("Select your Printer Inch ?");
        // The negative button stores the printer with width Two, the positive one with Three; the
        // printer is stored first so result data set during the inch update carries it.
        alertbox.setNegativeButton(R.string.two_inch_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                updatePrinterPreference(item);
                updatePrinterInchPreference("Two");
                updateSelectedPrinterText();
            }
        });
        alertbox.setPositiveButton(R.string.three_inch_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                updatePrinterPreference(item);
                updatePrinterInchPreference("Three");
                updateSelectedPrinterText();
            }
        });
        alertbox.show();
    }

    private void startDiscovery() {
        try {
            // A failure to start is only logged; the timeout below is scheduled either way.
            Discovery.start(this, printerSearchFilter, discoveryListener);
            searching = true;
        } catch (Exception e) {
            Log.d(TAG, "error in starting discovery");
        }
        // stopDiscovery schedules a 10-second timer that ends the searching state in the UI; it
        // makes no Discovery.stop call.
        stopDiscovery();
    }

    private void stopDiscovery() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                searching = false;
                // A list still empty after 10000 ms is swapped for its message view; a placeholder
                // row counts as non-empty.
                if (wifiList.isEmpty()) {
                    wifiMessage.setVisibility(View.VISIBLE);
                    wifiListView.setVisibility(View.INVISIBLE);
                }
                if (bluetoothList.isEmpty()) {
                    bluetoothMessage.setVisibility(View.VISIBLE);
                    bluetoothListView.setVisibility(View.INVISIBLE);
                }
                progressCircle.setVisibility(View.INVISIBLE);
            }
        }, 10000);
    }

    private DiscoveryListener discoveryListener = new DiscoveryListener() {
        @Override
        public void onDiscovery(final DeviceInfo deviceInfo) {
            // Listener callbacks are moved to the UI thread because the lists and adapters are
            // changed here.
            runOnUiThread(new Runnable() {
                @Override
                synchronized public void run() {
                    // Targets beginning with TCP go to the Wi-Fi list and every other target to
                    // Bluetooth; each report appends a row, so a device reported twice appears
                    // twice.
                    if (deviceInfo.getTarget().startsWith("TCP")) {
                        wifiList.add(buildPrinterItem());
                        wifiListAdapter.notifyDataSetChanged();
                    } else {
                        bluetoothList.add(buildPrinterItem());
                        bluetoothListAdapter.notifyDataSetChanged();
                    }
                }

                @NonNull
                private ArrayMap<String, String> buildPrinterItem() {
                    ArrayMap<String, String> item = new ArrayMap<String, String>();
                    item.put("PRINTER_NAME", deviceInfo.getDeviceName());
                    item.put("PRINT_TARGET", deviceInfo.getTarget());
                    return item;
                }
            });
        }
    };

    //epson service implementation to print sample bill
    private Messenger activityHandler = new Messenger(new ActivityHandler(MainActivity.this));

    private static class ActivityHandler extends Handler {
        /**
         * Holds the activity weakly; a reply arriving after the activity was collected is dropped.
         */
        private final WeakReference<MainActivity> activity;

        ActivityHandler(MainActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only messages with what 101 reach handleResponse.
            if (msg.what == 101) {
                MainActivity mainActivity = activity.get();
                if (mainActivity != null) {
                    mainActivity.handleResponse(msg.getData());
                }
            }
            super.handleMessage(msg);
        }
    }

    /**
     * serviceBound records that bindService was accepted; serviceConnected that the connection
     * callback has arrived.
     */
    private boolean serviceConnected = false, serviceBound = false;
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBoundServiceMessenger = null;
            serviceConnected = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBoundServiceMessenger = new Messenger(service);
            serviceConnected = true;
        }
    };

    private void makeTransaction(int transaction_id, Bundle data) {
        if (serviceConnected) {
            try {
                // The 101 given to obtain is overwritten by transaction_id; replyTo lets the
                // service answer to ActivityHandler. Nothing is sent while the connection is not
                // up.
                Message msg = Message.obtain(null, 101, 0, 0);
                if (data != null)
                    msg.setData(data);
                msg.what = transaction_id;
                msg.replyTo = activityHandler;
                mBoundServiceMessenger.send(msg);
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        }
    }

    private void bindToEpsonService() {
        // Skips binding while already connected.
        if (!serviceConnected)
            serviceBound = bindService(new Intent(this, EpsonPrintService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void bindService(View view) {
        Toast.makeText(this, "Please wait", Toast.LENGTH_LONG).show();
        bindToEpsonService();
        // Waits 1000 ms for the connection; if onServiceConnected has not fired by then,
        // makeTransaction sends nothing. The request asks to print the sample file and open the
        // cash drawer.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                data.putString("IMAGE_LOCATION", sampleFile.getAbsolutePath());
                data.putBoolean("OPEN_CASH_DRAWER", true);
                makeTransaction(101, data);
            }
        }, 1000);

    }

    private void handleResponse(Bundle data) {
        // A true STATUS shows success; otherwise the service's RESPONSE text is shown.
        if (data.getBoolean("STATUS")) {
            Toast.makeText(this, "Printed Successfully", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Response: " + data.getString("RESPONSE"), Toast.LENGTH_SHORT).show();
        }
    }
}
