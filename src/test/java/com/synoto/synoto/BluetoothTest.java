package com.synoto.synoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jjoe64.graphview.series.DataPoint;
import com.synoto.synoto.standin.StandInDevice;
import com.synoto.synoto.util.BTSampleRate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The device build against the stand-in device: connect, stream, export and disconnect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInDevice.Radio.class)
public class BluetoothTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private StandInDevice mDevice;

    @Before
    public void switchOnDevice() {
        mDevice = new StandInDevice(0x0C00, 128, 0x0400).switchOn();
    }

    private MainActivity connect() throws InterruptedException {
        Host.bluetoothReady();
        BluetoothDevice device = Host.nearbyDevice("SynoTo", ADDRESS, true);
        MainActivity activity = Host.launch().get();
        DeviceSelectionActivity list = Host.openDeviceList(activity, R.id.menu_connect, device);
        ListView rows = list.findViewById(R.id.listView);
        assertEquals("SynoTo (Paired) \n" + ADDRESS, rows.getItemAtPosition(0));
        Host.pickRow(activity, list, 0);
        assertEquals("Connecting to device", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        Host.waitFor(mDevice::isRuntimeStarted, 5000);
        return activity;
    }

    @Test
    public void connectsToABondedDeviceFoundByDiscovery() throws InterruptedException {
        MainActivity activity = connect();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowToast.showedToast("Connected!"));
        assertEquals("Disconnect", Host.visibleEntries(activity).get(0));
    }

    @Test
    public void pairsAnUnbondedDeviceFirstAfterTheEnablePromptAndPermission() throws InterruptedException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = Host.nearbyDevice("SynoTo", ADDRESS, false);
        MainActivity activity = Host.launch().get();
        Host.tap(activity, R.id.menu_connect);
        DeviceSelectionActivity list = Host.openStarted(activity, DeviceSelectionActivity.class);

        // Android asks the user to turn Bluetooth on, then for the location permission.
        ShadowActivity.IntentForResult prompt = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());
        shadowOf(adapter).setEnabled(true);
        shadowOf(list).receiveResult(prompt.intent, DeviceSelectionActivity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(list).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
        list.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(adapter.isDiscovering());
        Host.discover(device);
        assertEquals(View.VISIBLE, list.findViewById(R.id.progressBar).getVisibility());
        ListView rows = list.findViewById(R.id.listView);
        assertEquals("SynoTo  \n" + ADDRESS, rows.getItemAtPosition(0));

        Host.tapRow(rows, 0);
        assertFalse(list.isFinishing());
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        Host.idle();
        Host.returnResult(activity, list);
        Host.waitFor(mDevice::isRuntimeStarted, 5000);
    }

    @Test
    public void discoveryStillListsDevicesAfterTheListPausesAndResumes() {
        Host.bluetoothReady();
        BluetoothDevice device = Host.nearbyDevice("SynoTo", ADDRESS, false);
        ActivityController<DeviceSelectionActivity> list = Robolectric.buildActivity(DeviceSelectionActivity.class).setup();
        list.pause().resume();
        Host.discover(device);
        assertEquals(1, ((ListView) list.get().findViewById(R.id.listView)).getCount());
    }

    @Test
    public void withoutAnAdapterTheListSaysNoBluetooth() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = Host.launch().get();
        Host.tap(activity, R.id.menu_connect);
        DeviceSelectionActivity list = Host.openStarted(activity, DeviceSelectionActivity.class);
        assertEquals("No bluetooth detected", ShadowToast.getTextOfLatestToast());
        assertTrue(list.isFinishing());
    }

    @Test
    public void streamPlotsTheDeviceSamplesUntilStopped() throws InterruptedException {
        MainActivity activity = connect();
        List<DataPoint> points = Host.stream(activity, 20);
        for (int i = 0; i < points.size(); i++) {
            assertEquals(i * 1d / BTSampleRate.RATE_100.sampleRate, points.get(i).getX(), 1e-9);
            // The stand-in sends the squares 0, 1, 4, 9, ...; raw values up to 2 plot as 0.
            double raw = i * i % 4000;
            assertEquals(raw <= 2 ? 0 : raw * DataService.YVALUE_FACTOR, points.get(i).getY(), 1e-9);
        }
        String readout = ((TextView) activity.findViewById(R.id.data_textview)).getText().toString();
        assertEquals(String.format("%.2f", points.get(points.size() - 1).getY()), readout);
        Thread.sleep(200);
        Host.idle();
        assertEquals(points.size(), Host.points(activity).size());
    }

    @Test
    public void csvExportHoldsOneLinePerStreamedPoint() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = connect();
        List<String> expected = new ArrayList<>();
        for (DataPoint p : Host.stream(activity, 20)) {
            expected.add(p.getX() + "," + p.getY());
        }

        Host.tap(activity, R.id.export_data);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Host.waitFor(() -> downloads.listFiles().length == 1, 5000);
        assertEquals(expected, Files.readAllLines(downloads.listFiles()[0].toPath()));

        Host.tap(activity, R.id.export_data);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 5000);
        Intent send = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        try (InputStream in = activity.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertEquals(expected, Arrays.asList(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")));
        }
    }

    @Test
    public void aDeviceThatGoesAwayIsReportedAsLost() throws InterruptedException {
        MainActivity activity = connect();
        mDevice.switchOff();
        Host.waitFor(() -> ShadowToast.showedToast("Connection lost."), 5000);
        assertEquals("Connect", Host.visibleEntries(activity).get(0));
    }

    @Test
    public void disconnectClosesTheConnection() throws InterruptedException {
        MainActivity activity = connect();
        Host.tap(activity, R.id.menu_disconnect);
        assertEquals("Disconnected!", ShadowToast.getTextOfLatestToast());
        assertEquals("Connect", Host.visibleEntries(activity).get(0));
        Host.tap(activity, R.id.menu_firmware_version);
        assertEquals(DeviceSelectionActivity.class.getName(),
                shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
