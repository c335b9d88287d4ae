package com.synoto.synoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.synoto.synoto.programmer.FirmwareProgrammer;
import com.synoto.synoto.programmer.ProgrammingDialog;
import com.synoto.synoto.standin.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The device build's firmware jobs against the stand-in device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInDevice.Radio.class)
public class FirmwareTest {
    private static final int PAGE_SIZE = 128;
    private static final int APPLICATION_START = 0x0400;

    private static StandInDevice switchOnDevice(int applicationStart) {
        return new StandInDevice(0x0C00, PAGE_SIZE, applicationStart).switchOn();
    }

    /**
     * Taps the menu entry and picks the bonded device that discovery finds.
     */
    private static MainActivity pickDeviceFor(int menuId) {
        Host.bluetoothReady();
        BluetoothDevice device = Host.nearbyDevice("SynoTo", "00:11:22:33:44:55", true);
        MainActivity activity = Host.launch().get();
        Host.pickRow(activity, Host.openDeviceList(activity, menuId, device), 0);
        return activity;
    }

    /**
     * Intel HEX data records of 16 bytes from the address, then the end-of-file record.
     */
    private static String hex(int address, byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (int offset = 0; offset < data.length; offset += 16) {
            int count = Math.min(16, data.length - offset);
            int at = address + offset;
            int sum = count + (at >> 8) + (at & 0xFF);
            hex.append(String.format(":%02X%04X00", count, at));
            for (int i = offset; i < offset + count; i++) {
                hex.append(String.format("%02X", data[i] & 0xFF));
                sum += data[i] & 0xFF;
            }
            hex.append(String.format("%02X\n", -sum & 0xFF));
        }
        return hex.append(":00000001FF\n").toString();
    }

    private static byte[] firmware(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 7 + 3);
        }
        return data;
    }

    /**
     * Firmware programming up to the password page: pick the device, then the hex file in the
     * document picker, which the host answers with the file's URI.
     */
    private static ProgrammingDialog openProgramming(String hexFile) throws Exception {
        MainActivity activity = pickDeviceFor(R.id.menu_firmware_programming);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        File file = File.createTempFile("firmware", ".hex");
        Files.write(file.toPath(), hexFile.getBytes("US-ASCII"));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent dialog = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(ProgrammingDialog.class, dialog).setup().get();
    }

    private static int page(ProgrammingDialog dialog) {
        return ((ViewFlipper) dialog.findViewById(R.id.viewFlipper)).getDisplayedChild();
    }

    private static void enterPassword(ProgrammingDialog dialog, String password) {
        ((EditText) dialog.findViewById(R.id.editPassword)).setText(password);
        dialog.findViewById(R.id.btnOK).performClick();
        Host.idle();
    }

    /**
     * Password, battery check, Continue; returns the page the dialog ends on.
     */
    private static int program(ProgrammingDialog dialog) throws InterruptedException {
        enterPassword(dialog, "BatBoot");
        Host.waitFor(() -> page(dialog) == 4, 5000);
        dialog.findViewById(R.id.btnContinue).performClick();
        Host.waitFor(() -> page(dialog) == 2 || page(dialog) == 3, 10000);
        return page(dialog);
    }

    private static String errorText(ProgrammingDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.txtStatusError)).getText().toString();
    }

    @Test
    public void versionAndSerialAreShownInTheInfoDialog() throws Exception {
        switchOnDevice(APPLICATION_START);
        pickDeviceFor(R.id.menu_firmware_version);
        // The "Connecting to device" indicator shows until the Info dialog replaces it.
        Host.waitFor(() -> "Info".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 5000);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Firmware version: 1.4.2\nSerial number: SN01234", shadowOf(info).getMessage().toString());

        // The owner ends a programmer that is done by interrupting it.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof FirmwareProgrammer) {
                thread.interrupt();
                thread.join(1000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void aVersionReadThatFailsClosesTheIndicatorAndSaysWhy() throws Exception {
        switchOnDevice(APPLICATION_START).switchOff();
        pickDeviceFor(R.id.menu_firmware_version);
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("read timeout reached"));
    }

    @Test
    public void firmwareActionsAreRefusedWhileConnected() throws Exception {
        switchOnDevice(APPLICATION_START);
        MainActivity activity = pickDeviceFor(R.id.menu_connect);
        Host.waitFor(() -> Host.visibleEntries(activity).contains("Disconnect"), 5000);
        for (int entry : new int[]{R.id.menu_firmware_version, R.id.menu_firmware_programming}) {
            Host.tap(activity, entry);
            assertEquals("Please close the connection, first.",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        }
    }

    @Test
    public void programmingWritesTheHexFileIntoTheDevice() throws Exception {
        StandInDevice device = switchOnDevice(APPLICATION_START);
        byte[] data = firmware(300);
        ProgrammingDialog dialog = openProgramming(hex(APPLICATION_START, data));
        assertEquals(2, program(dialog));
        assertArrayEquals(data, Arrays.copyOfRange(device.memory, APPLICATION_START, APPLICATION_START + data.length));
        BluetoothSocket socket = ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket");
        assertFalse(socket.isConnected());
        dialog.findViewById(R.id.btnDismiss).performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        switchOnDevice(APPLICATION_START);
        ProgrammingDialog dialog = openProgramming(hex(APPLICATION_START, firmware(16)));
        enterPassword(dialog, "batboot");
        assertEquals("Password is incorrect. Please try again", ShadowToast.getTextOfLatestToast());
        assertEquals(0, page(dialog));
    }

    @Test
    public void aBatteryUnderSevenVoltsEndsOnTheErrorPage() throws Exception {
        switchOnDevice(APPLICATION_START).batteryRaw = 900;
        ProgrammingDialog dialog = openProgramming(hex(APPLICATION_START, firmware(16)));
        enterPassword(dialog, "BatBoot");
        Host.waitFor(() -> page(dialog) == 3, 5000);
        assertTrue(errorText(dialog).startsWith("The measured battery voltage is 6.68VDC."));
    }

    @Test
    public void hexFilesTheDeviceCannotTakeEndOnTheErrorPageWithTheReason() throws Exception {
        StandInDevice device = switchOnDevice(APPLICATION_START);
        ProgrammingDialog dialog = openProgramming(hex(APPLICATION_START + PAGE_SIZE, firmware(16)));
        assertEquals(3, program(dialog));
        assertTrue(errorText(dialog).endsWith("Start address not valid"));
        assertEquals((byte) 0xFF, device.memory[APPLICATION_START + PAGE_SIZE]);

        // An extended linear address record, in front of data where the application starts.
        switchOnDevice(0);
        dialog = openProgramming(":020000040000FA\n" + hex(0, firmware(16)));
        assertEquals(3, program(dialog));
        assertTrue(errorText(dialog).endsWith("Firmware could not be loaded correctly"));

        // A field that is no hex number.
        dialog = openProgramming(":10000000ZZ" + hex(0, firmware(16)).substring(11));
        assertEquals(3, program(dialog));
        assertTrue(errorText(dialog).contains("NumberFormatException"));
    }
}
