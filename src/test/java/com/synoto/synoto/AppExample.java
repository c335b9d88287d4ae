package com.synoto.synoto;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.synoto.synoto.standin.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, which stands in for Android: a user's session on the scope
 * screen, printing what the app shows at each step. Run it with -Dtest=AppExample: the simulator
 * build talks to the app's BluetoothSimulator, the device build to the stand-in device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInDevice.Radio.class)
public class AppExample {
    private MainActivity mActivity;

    private void show(String step) {
        GraphView graph = mActivity.findViewById(R.id.Graph);
        TextView readout = mActivity.findViewById(R.id.data_textview);
        System.out.println("[" + step + "] " + graph.getTitle() + " | toast: " + ShadowToast.getTextOfLatestToast()
                + " | readout: '" + readout.getText() + "' | points: " + Host.points(mActivity).size()
                + " | menu: " + Host.visibleEntries(mActivity));
    }

    private void pickDevice(int menuId, BluetoothDevice... inRange) {
        DeviceSelectionActivity list = Host.openDeviceList(mActivity, menuId, inRange);
        System.out.println("[devices] " + ((ListView) list.findViewById(R.id.listView)).getItemAtPosition(0)
                .toString().replace('\n', ' '));
        Host.pickRow(mActivity, list, 0);
    }

    private void waitForDialog(String title) throws InterruptedException {
        Host.waitFor(() -> title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 5000);
    }

    @Test
    public void run() throws InterruptedException {
        // The host's part: write access granted; in the device build, Bluetooth is on and the
        // stand-in device is paired and in range.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BluetoothDevice[] inRange = {};
        if (!BuildConfig.IS_SIMULATING) {
            new StandInDevice(0x0C00, 128, 0x0400).switchOn();
            Host.bluetoothReady();
            inRange = new BluetoothDevice[]{Host.nearbyDevice("SynoTo", "00:11:22:33:44:55", true)};
        }

        mActivity = Host.launch().get();
        show("launch");
        pickDevice(R.id.menu_connect, inRange);
        Host.waitFor(() -> Host.visibleEntries(mActivity).contains("Disconnect"), 5000);
        show("connected");

        Host.tap(mActivity, R.id.menu_start_stream);
        long until = System.currentTimeMillis() + 2000;
        Host.waitFor(() -> System.currentTimeMillis() > until, 3000);
        Host.tap(mActivity, R.id.menu_stop_stream);
        show("streamed 2 s");

        Host.tap(mActivity, R.id.export_data);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> "Saved data to downloads".equals(ShadowToast.getTextOfLatestToast()), 5000);
        show("exported");

        Host.tap(mActivity, R.id.menu_disconnect);
        show("disconnected");

        if (!BuildConfig.IS_SIMULATING) {
            pickDevice(R.id.menu_firmware_version, inRange);
            waitForDialog("Info");
            System.out.println("[firmware version] " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()
                    .toString().replace('\n', ' '));
        }
    }
}
