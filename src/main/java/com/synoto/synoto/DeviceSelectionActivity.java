/*
 * Lets the user pick a Bluetooth device and returns it to the calling activity as
 * RESULT_DEVICE_SELECTED, with the address in a "device" extra. In simulation it shows only a
 * fixed simulator row. Otherwise onCreate checks that an adapter exists and is enabled, asking the
 * system to enable it and resuming in onActivityResult, then gates discovery on the coarse
 * location permission, resuming in onRequestPermissionsResult. Discovery broadcasts fill the
 * device list and the label adapter together. Tapping a device that is not yet bonded starts
 * pairing, and a bond broadcast finishes the activity.
 */
package com.synoto.synoto;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;

public class DeviceSelectionActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Result code sent back with the chosen device; the caller compares against it.
     */
    public static final int RESULT_DEVICE_SELECTED = 1;
    /**
     * Request code matched in onRequestPermissionsResult to pick out the location permission
     * answer.
     */
    private static final int REQUEST_COARSE_LOCATION_PERMISSIONS = 123;
    public static final int REQUEST_PROGRAM_DEVICE = 2;
    /**
     * Used as the request code for the enable-Bluetooth dialog and handled in onActivityResult.
     */
    public static final int REQUEST_CONNECT_DEVICE = 1;
    public static final int REQUEST_READ_VERSION = 3;
    /**
     * When true, no Bluetooth calls are made; every use of devices and btAdapter in onItemClick is
     * guarded by this flag, because the list exists only after a real scan.
     */
    public static final boolean IS_SIMULATING = BuildConfig.IS_SIMULATING;
    private BluetoothAdapter btAdapter;
    private BroadcastReceiver mReceiver;
    /**
     * Filled in discovery order in step with listAdapter, so list position i picks devices.get(i).
     */
    private ArrayList<BluetoothDevice> devices;
    private ListView listView;
    private ArrayAdapter<String> listAdapter;
    private ProgressBar progressBar;
    /**
     * Held so that a second pairing attempt, or onStop, can unregister the earlier receiver.
     */
    private BroadcastReceiver mPairingReceiver;

    public DeviceSelectionActivity() {
        super();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init must run before the branches below, since they use listAdapter and btAdapter.
        setContentView(R.layout.activity_bluetooth);
        init();
        if (IS_SIMULATING) {
            // Tapping this row returns a result with no "device" extra.
            listAdapter.add("SIMULATOR (Paired)\naaa-bbb-ccc");
        } else {
            // getDefaultAdapter returns null on hardware without Bluetooth, so the activity closes
            // at once.
            if (btAdapter == null) {
                Toast.makeText(getApplicationContext(), "No bluetooth detected", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                if (!btAdapter.isEnabled()) {
                    // Discovery is started later from onActivityResult, once the enable dialog
                    // returns.
                    turnOnBT();
                } else {
                    // When the permission is missing, checkForPermission shows the request and
                    // discovery waits for the callback.
                    if (checkForPermission()) {
                        startDiscovery();
                    }
                }
            }
        }
    }
    private void turnOnBT() {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(intent, REQUEST_CONNECT_DEVICE);
    }
    private boolean checkForPermission() {
        // Returns true only if the permission is already granted; false means a request dialog is
        // now open.
        boolean granted = true;
        //check if permissions were granted
        int hasPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_COARSE_LOCATION_PERMISSIONS);
            granted = false;
        }
        return granted;
    }
    private void init() {
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        // A text view id of 0 makes the adapter treat each inflated row itself as the TextView.
        listAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, 0);
        listView.setAdapter(listAdapter);
        btAdapter = BluetoothAdapter.getDefaultAdapter();
    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Stop any running scan before pairing or handing the device back.
        if (!IS_SIMULATING && btAdapter.isDiscovering()) {
            btAdapter.cancelDiscovery();
        }
        // An unbonded device is paired first; the result is then sent from the pairing receiver,
        // not from here.
        if (!IS_SIMULATING && devices.get(i).getBondState() != BluetoothDevice.BOND_BONDED) {
            pairDevice(devices.get(i));
        } else {
            Intent data = new Intent();
            if (!IS_SIMULATING) {
                data.putExtra("device", devices.get(i).getAddress());
            }
            setResult(RESULT_DEVICE_SELECTED, data);
            finish();
        }
    }
    private void pairDevice(BluetoothDevice device) {
        Log.d("BluetoothDiscovery", "pair device");

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Only the latest pick may finish the activity.
        if (mPairingReceiver != null) {
            unregisterReceiver(mPairingReceiver);
        }
        // Bond broadcasts for states other than BOND_BONDED are only logged; only a completed bond
        // sets the result and finishes.
        mPairingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                Log.d("BluetoothDiscovery", "bound state=" + device.getBondState());

                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    Log.d("BluetoothDiscovery", "pairing success");
                    Intent data = new Intent();
                    data.putExtra("device", device.getAddress());
                    DeviceSelectionActivity.this.setResult(RESULT_DEVICE_SELECTED, data);
                    finish();
                }

            }
        };
        // Registered before createBond so the bond-state broadcast cannot arrive unheard.
        registerReceiver(mPairingReceiver, filter);

        device.createBond();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_COARSE_LOCATION_PERMISSIONS)
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {

                // permission was granted
                startDiscovery();

            } else
            {

                // permission denied
                Toast.makeText(this, "You need this permission to use this app.", Toast.LENGTH_SHORT).show();
            }
        }
    }
    private void startDiscovery() {
        if (IS_SIMULATING) {
            listAdapter.add("SIMULATOR (Paired)\naaa-bbb-ccc");
        } else {
            //bluetooth discovery
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            // Each scan starts with an empty list of found devices.
            devices = new ArrayList<>();
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // One receiver serves three actions, each registered below with its own
                    // filter.
                    String action = intent.getAction();
                    // When discovery finds a device
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        // Get the BluetoothDevice object from the Intent
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Add the name and address to an array adapter to show in a ListView
                        if (!devices.contains(device)) {
                            devices.add(device);
                            String suffix = "";

                            // Devices already bonded with this adapter get a "(Paired)" label.
                            if (btAdapter.getBondedDevices().contains(device)) {
                                suffix = "(Paired)";
                            }

                            listAdapter.add(device.getName() + " " + suffix + " \n" + device.getAddress());
                        }
                    } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                        progressBar.setVisibility(View.VISIBLE);
                    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            };
            // The same receiver is registered three times; the single unregisterReceiver in
            // onDestroy removes all three registrations.
            registerReceiver(mReceiver, filter);
            // Register for broadcasts when discovery has started
            filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            registerReceiver(mReceiver, filter);
            // Register for broadcasts when discovery has finished
            filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            registerReceiver(mReceiver, filter);
            // Cancelling first makes startDiscovery begin a fresh scan rather than join one
            // already running.
            btAdapter.cancelDiscovery();
            btAdapter.startDiscovery();
        }
    }
    @Override
    protected void onDestroy() {
        // Kept while paused, since discovery goes on behind a dialog such as pairing.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        super.onDestroy();
    }
    @Override
    protected void onStop() {
        // Set to null so pairDevice does not unregister it a second time.
        if (mPairingReceiver != null) {
            unregisterReceiver(mPairingReceiver);
            mPairingReceiver = null;
        }
        super.onStop();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:

                // When the request to enable bluetooth returns
                if (checkForPermission()) {
                    startDiscovery();
                }
                break;
        }
    }
}
