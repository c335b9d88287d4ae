package com.synoto.synoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private static File[] downloads(String suffix) {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .listFiles((dir, name) -> name.endsWith(suffix));
    }

    private static void chooseExport(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Export data", shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        Host.idle();
    }

    @Test
    public void snapshotAsksForWriteAccessThenSavesJpegToDownloads() throws Exception {
        MainActivity activity = Host.launch().get();
        Host.tap(activity, R.id.take_snapshot);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE}, request.requestedPermissions);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // The system grants the permission and hands the answer back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        chooseExport(DialogInterface.BUTTON_POSITIVE);

        File[] jpegs = downloads(".jpg");
        assertEquals(1, jpegs.length);
        byte[] bytes = Files.readAllBytes(jpegs[0].toPath());
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getCompletedDownloadsCount());
    }

    @Test
    public void csvIsSavedToDownloadsOrSharedThroughFileProvider() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        MainActivity activity = Host.launch().get();
        Host.tap(activity, R.id.export_data);
        chooseExport(DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(() -> downloads(".csv").length == 1, 5000);

        Host.tap(activity, R.id.export_data);
        chooseExport(DialogInterface.BUTTON_NEUTRAL);
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 5000);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("text/plain", send.getType());
        assertEquals("com.synoto.synoto.my.package.name.provider", uri.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        InputStream in = activity.getContentResolver().openInputStream(uri);
        assertNotNull(in);
        in.close();
    }

    @Test
    public void aCsvThatCannotBeSavedIsReportedAsAnError() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        // Folders where the file would go, for the next ten seconds, make the write fail.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        for (long second = System.currentTimeMillis() / 1000, last = second + 10; second < last; second++) {
            assertTrue(new File(downloads, "BatBon-" + second + ".csv").mkdir());
        }
        MainActivity activity = Host.launch().get();
        Host.tap(activity, R.id.export_data);
        chooseExport(DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
    }
}
