package com.synoto.synoto;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.Series;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part for the example and the tests: Robolectric stands in for Android, and
 * this starts the app and hands on what the system would (the bound service, menu taps, time).
 */
public final class Host {
    private Host() {
    }

    /**
     * Creates MainActivity with DataService bound to it, as Android does.
     */
    public static ActivityController<MainActivity> launch() {
        // A new app process starts with FileProvider's path cache empty; here the JVM and the
        // cache outlive each test's storage folders.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        Application app = RuntimeEnvironment.getApplication();
        DataService service = Robolectric.buildService(DataService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DataService.class), service.onBind(null));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, while the app's own threads work.
     */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long until = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < until);
            Thread.sleep(5);
        }
    }

    /**
     * The options menu as the system prepares it before showing it.
     */
    public static Menu optionsMenu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    public static List<String> visibleEntries(Activity activity) {
        Menu menu = optionsMenu(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    /**
     * Taps an options menu entry; only a shown and enabled entry can be tapped.
     */
    public static void tap(Activity activity, int itemId) {
        MenuItem item = optionsMenu(activity).findItem(itemId);
        assertTrue(item.getTitle() + " is not shown", item.isVisible() && item.isEnabled());
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    /**
     * Opens the activity that the app started for a result, as the system would.
     */
    public static <T extends Activity> T openStarted(Activity caller, Class<T> type) {
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertTrue(type.getName().equals(intent.getComponent().getClassName()));
        T started = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return started;
    }

    /**
     * Hands the result of a finished activity back to the one that started it.
     */
    public static void returnResult(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }

    /**
     * Taps a row of a list, as a user would.
     */
    public static void tapRow(ListView list, int position) {
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        idle();
    }

    /**
     * The points the graph plots.
     */
    public static List<DataPoint> points(MainActivity activity) {
        Series<?> series = ((GraphView) activity.findViewById(R.id.Graph)).getSeries().get(0);
        List<DataPoint> points = new ArrayList<>();
        Iterator<?> values = series.getValues(series.getLowestValueX(), series.getHighestValueX());
        while (values.hasNext()) {
            points.add((DataPoint) values.next());
        }
        return points;
    }

    /**
     * Turns the Bluetooth adapter on and grants the location permission that discovery needs.
     */
    public static BluetoothAdapter bluetoothReady() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        return adapter;
    }

    /**
     * A device in range, named as it announces itself; a bonded one is among the adapter's
     * paired devices.
     */
    public static BluetoothDevice nearbyDevice(String name, String address, boolean bonded) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        if (bonded) {
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        }
        return device;
    }

    /**
     * Sends what Android broadcasts while discovering: the start, then each device found.
     */
    public static void discover(BluetoothDevice... found) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (BluetoothDevice device : found) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        idle();
    }

    /**
     * Taps the menu entry that opens the device list, and lets discovery find the devices.
     */
    public static DeviceSelectionActivity openDeviceList(MainActivity activity, int menuId, BluetoothDevice... found) {
        tap(activity, menuId);
        DeviceSelectionActivity list = openStarted(activity, DeviceSelectionActivity.class);
        discover(found);
        return list;
    }

    /**
     * Picks a row of the device list; the list hands the address back to the screen.
     */
    public static void pickRow(MainActivity activity, DeviceSelectionActivity list, int row) {
        tapRow(list.findViewById(R.id.listView), row);
        returnResult(activity, list);
    }

    /**
     * Start stream until the graph plots at least minPoints, then Stop stream; returns the points.
     */
    public static List<DataPoint> stream(MainActivity activity, int minPoints) throws InterruptedException {
        tap(activity, R.id.menu_start_stream);
        waitFor(() -> points(activity).size() >= minPoints, 5000);
        tap(activity, R.id.menu_stop_stream);
        Thread.sleep(50); // a batch read just before the stop may still be posted
        idle();
        return points(activity);
    }
}
