/*
 * Shows a live signal from a Bluetooth device as a graph with a numeric readout, and lets the user
 * connect, stream, export data and read or program device firmware. The activity starts and binds
 * a DataService in onStart. Once bound, it adopts the service's graph series and listener
 * callbacks, and each new value updates the readout and the graph bounds. Menu items are rebuilt
 * from the service's connected, streaming and lock state whenever the menu is invalidated. Device
 * choice, firmware file choice and storage permission come back through onActivityResult or
 * onRequestPermissionsResult, which resume the flow that asked for them. Most actions call
 * mDataService directly, so they need the service to be bound first.
 */
package com.synoto.synoto;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.synoto.synoto.programmer.FirmwareProgrammer;
import com.synoto.synoto.programmer.ProgrammingDialog;
import com.synoto.synoto.programmer.VersionDetails;
import com.synoto.synoto.util.AppSettings;
import com.synoto.synoto.util.BTSampleRate;
import com.synoto.synoto.util.GraphContextMenu;
import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request codes and export modes used inside this activity. The two RC_ codes tell
     * onRequestPermissionsResult which export to resume, and EXPORT_SNAPSHOT versus EXPORT_CSV
     * picks the writer in promptExportData.
     */
    private static final int
            SELECT_FIRMWARE_RESULT = 74,
            EXPORT_SNAPSHOT = 1,
            EXPORT_CSV = 2,
            RC_PERMISSION_WRITE_EXTERNAL_STORAGE_SNAPSHOT = 51,
            RC_PERMISSION_WRITE_EXTERNAL_STORAGE_EXPORT = 52;

    // bluetooth specific error codes here...
    public static final int
            BLUETOOTH_CONNECT_FAILED = 1,
            BLUETOOTH_WRITE_ERROR = 2,
            BLUETOOTH_ERROR_START_READING = 3,
            BLUETOOTH_CONNECTION_LOST = 4;

    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop; onStop
     * unbinds only while this is set.
     */
    private boolean mBound = false;
    /**
     * The small readout's colour string carries an alpha byte, so the graph can show through
     * behind it; the maximized readout uses an opaque colour.
     */
    private static final int SMALL_DIGITAL_BACKGROUND = Color.parseColor("#bb616161");
    private static final int BIG_DIGITAL_BACKGROUND = Color.parseColor("#616161");

    /**
     * Null until onServiceConnected runs. onPrepareOptionsMenu checks for that, but the menu
     * handlers, popups and animation end actions dereference it directly.
     */
    @Nullable
    private DataService mDataService;
    /**
     * Replaced each time a connection or a version read begins, and cancelled by the matching
     * success or error callback.
     */
    private ProgressDialog mLoadingIndicator;

    // reference of graph's point series. (the holder is in the dataservice)
    private LineGraphSeries<DataPoint> mSeries;

    // graph view reference
    private GraphView mGraphView;
    private TextView mDigitalView;
    private GraphContextMenu mGraphContextMenu;

    /**
     * Cursor mode versus scroll mode on the graph; it decides which of the two cursor menu items
     * is shown.
     */
    private boolean mIsCursorMode;
    /**
     * Set at the start of the expand animation and cleared only at the end of the shrink
     * animation, so openBigDigital ignores taps and Back keeps shrinking while either animation
     * runs.
     */
    private boolean mIsDigitalViewMaximized;

    /**
     * Created with the activity on the main thread, so runnables posted from service or programmer
     * callbacks run where views may be touched.
     */
    private Handler mHandler = new Handler();
    /**
     * Device address chosen for programming; it is kept across the file-picker round trip and then
     * passed to ProgrammingDialog.
     */
    private String mSelectedDeviceForProgramming;

    /**
     * Readout position saved before maximizing, so closeBigDigital can move it back.
     */
    private float mSmallDigitOriginalX;
    private float mSmallDigitOriginalY;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to DataService, cast the IBinder and get the DataService instance
            DataService.DataServiceBinder binder = (DataService.DataServiceBinder) service;
            mDataService = binder.getService();
            // The listener is registered before the lock and series are applied. setLockXaxis
            // writes the service's own lock value back to it, which here only brings the
            // viewport's scroll and zoom flags in line with that value.
            mDataService.setListener(mDataServiceListener);
            setLockXaxis(mDataService.isLock());
            initSeries(mDataService.getSeries());
            // mBound is set only after the series is attached, so onStop unbinds only a connection
            // that finished setting up.
            mBound = true;
            // The menu shows the service's state, so it is prepared again now that there is one.
            invalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBound = false;
        }
    };

    /**
     * Callbacks from DataService. onError posts its work through mHandler, while the other
     * callbacks touch views directly.
     */
    private DataService.DataServiceListener mDataServiceListener = new DataService.DataServiceListener() {
        @Override
        public void onDeviceConnected() {
            // Cancels the "Connecting to device" dialog shown by the connect branch of
            // onActivityResult.
            mLoadingIndicator.cancel();
            // The service turns the lock on with each connection; the viewport follows it.
            setLockXaxis(mDataService.isLock());
            invalidateOptionsMenu();
        }

        @Override
        public void onDisconnected(int errorType) {
            // Only errorType 0 refreshes the menu. The BLUETOOTH_ codes 1 to 4 declared above fall
            // to the default branch and leave the menu as it is.
            switch (errorType) {
                case 0: {
                    invalidateOptionsMenu();
                    break;
                }

                default: {
                    break;
                }
            }
        }

        @Override
        public void onError(int errorType) {
            // Without a dialog shown there is nothing to cancel; otherwise the cancel is posted so
            // it runs on the main thread.
            if (mLoadingIndicator != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingIndicator.cancel();
                    }
                });
            }
        }

        @Override
        public void onNewValue(final double dataValue) {
            // Formats with two decimals in the default locale, so 3.14159 reads "3.14" (some
            // locales use a comma). The bounds are then updated without forcing a redraw.
            String strDouble = String.format("%.2f", dataValue);
            mDigitalView.setText(strDouble);
            updateGraphBounds(false);
        }
    };

    @Override
    public void onBackPressed() {
        // Back first shrinks a maximized readout; only a small readout lets Back leave the
        // activity.
        if (mIsDigitalViewMaximized) {
            closeBigDigital();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    private void setGraphParameters() {
        // Every look value is read from AppSettings, so calling this again picks up changes made
        // on the settings screen; onResume does exactly that.
        mGraphView.setBackgroundColor(AppSettings.getGraphBackgroundColor(this));
        mGraphView.setTitleColor(AppSettings.getGraphTitleColor(this));
        mGraphView.setTitleTextSize(AppSettings.getGraphTitleFontSize(this));
        mGraphView.getGridLabelRenderer().setGridColor(AppSettings.getGraphGridColor(this));
        mGraphView.getGridLabelRenderer().setHorizontalLabelsColor(AppSettings.getGraphLabelsColor(this));
        mGraphView.getGridLabelRenderer().setVerticalLabelsColor(AppSettings.getGraphLabelsColor(this));
        int fontSize = AppSettings.getGraphFontSize(this);
        mGraphView.getGridLabelRenderer().setTextSize(fontSize);

        // used to provide enough space for the labels.
        mGraphView.getGridLabelRenderer().setLabelVerticalWidth((int) (fontSize * 2.5));
        mGraphView.getGridLabelRenderer().setLabelHorizontalHeight(fontSize);

        // fontSize is reused for the readout. At 20, the readout is 160 wide and 100 high (8 and 5
        // times the font size).
        fontSize = AppSettings.getDigitalFontSize(this);
        mDigitalView.setTextSize(fontSize);
        mDigitalView.setWidth(fontSize * 8);
        mDigitalView.setHeight(fontSize * 5);
        mDigitalView.setTextColor(AppSettings.getDigitalFontColor(this));
    }

    private void initSeries(LineGraphSeries<DataPoint> series) {
        // Restyles the series from the settings each time the service binds, so changed colours
        // and thickness apply after a rebind.
        mSeries = series;
        mSeries.setDrawAsPath(false);
        mSeries.setTitle("Signal");
        mSeries.setColor(AppSettings.getGraphSeriesLineColor(this));
        mSeries.setThickness(AppSettings.getGraphLineThickness(this));
        // Each bind hands over the same series; the graph holds it once.
        if (!mGraphView.getSeries().contains(mSeries)) {
            mGraphView.addSeries(mSeries);
        }
    }

    /**
     * Graph configuration.
     */
    void init() {
        // DIGITAL VIEW

        mDigitalView = (TextView) findViewById(R.id.data_textview);
        // A tap on the readout reaches onClick, which maximizes it.
        mDigitalView.setOnClickListener(this);

        // GRAPH VIEW

        // the graph view
        mGraphView = (GraphView) findViewById(R.id.Graph);
        mGraphView.setTitle("SYNOTO SCOPE");
        setGraphParameters();
        // Seven horizontal labels are spread across the fixed X range.
        mGraphView.getGridLabelRenderer().setNumHorizontalLabels(7);
        // set number label formatter
        NumberFormat labelFormat = NumberFormat.getNumberInstance();
        // Both axes use this formatter, so 1.23456 is labelled "1.235".
        labelFormat.setMaximumFractionDigits(3);
        mGraphView.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(labelFormat, labelFormat));
        // set manual x bounds
        mGraphView.getViewport().setMinX(0);
        // Manual X bounds start at 0 and end at the stored maximum, so the graph does not fit its
        // X range to the data.
        mGraphView.getViewport().setMaxX(AppSettings.getGraphBoundsMaxX(this));
        mGraphView.getViewport().setXAxisBoundsManual(true);

        // The same view both receives the click and serves as the anchor passed to
        // GraphContextMenu.
        findViewById(R.id.graph_context_menu).setOnClickListener(this);
        mGraphContextMenu = new GraphContextMenu(this, findViewById(R.id.graph_context_menu));


        // set manual y bounds
        mGraphView.getViewport().setScrollable(true); // enables horizontal scrolling
        mGraphView.getViewport().setScalable(true); // enables horizontal zooming and scrolling
        mGraphView.getViewport().setScalableY(true);
        // Y starts from the stored minimum and maximum. Scrolling and zooming stay possible until
        // setLockXaxis(true) turns them off.
        mGraphView.getViewport().setMinY(AppSettings.getGraphBoundsMinY(this));
        mGraphView.getViewport().setMaxY(AppSettings.getGraphBoundsMaxY(this));

        mGraphView.getViewport().setYAxisBoundsManual(true);
    }

    @Override
    public void onClick(View v) {
        // A tap on the context-menu anchor opens the graph menu; a tap on the readout enlarges it.
        switch (v.getId()) {
            case R.id.graph_context_menu: {
                mGraphContextMenu.open();
                break;
            }

            case R.id.data_textview: {
                openBigDigital();
                break;
            }

            default: {
                break;
            }
        }
    }

    private void openBigDigital() {
        if (!mIsDigitalViewMaximized) {
            // The current position is saved first, so closeBigDigital can return to it after
            // scaling and moving.
            mSmallDigitOriginalX = mDigitalView.getX();
            mSmallDigitOriginalY = mDigitalView.getY();
            int goalHeight = mGraphView.getHeight();
            int goalWidth = mGraphView.getWidth();
            // Scale factors make the readout cover the graph exactly. For example, a 1000 by 500
            // graph and a 160 by 100 readout give 6.25 and 5.0.
            float scaleX = ((float) goalWidth) / mDigitalView.getWidth();
            float scaleY = ((float) goalHeight) / mDigitalView.getHeight();
            // With the pivot at the top-left corner, scaling grows right and down, so moving x and
            // y to the graph's origin lines the two views up.
            mDigitalView.setPivotX(0);
            mDigitalView.setPivotY(0);
            mDigitalView.animate()
                    .setDuration(750)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .scaleX(scaleX)
                    .scaleY(scaleY)
                    .x(mGraphView.getX())
                    .y(mGraphView.getY())
                    .withStartAction(new Runnable() {
                        @Override
                        public void run() {
                            mDigitalView.setBackgroundColor(BIG_DIGITAL_BACKGROUND);
                            // The flag is set as soon as the animation starts, so a second tap
                            // during the animation does not start another one.
                            mIsDigitalViewMaximized = true;
                        }
                    })
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // The service's silent graph update is switched on only once the
                            // readout fully covers the graph.
                            mDataService.setSilentGraphUpdate(true);
                        }
                    });
        }
    }

    private void closeBigDigital() {
        // Reverses openBigDigital: scale back to 1 and move to the saved position. Silent update
        // is switched off at the start, so the graph resumes before it comes back into view, and
        // the background and flag change only once the readout is small again.
        mDigitalView.setPivotX(0);
        mDigitalView.setPivotY(0);
        mDigitalView.animate()
                .setDuration(750)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .scaleX(1)
                .scaleY(1)
                .x(mSmallDigitOriginalX)
                .y(mSmallDigitOriginalY)
                .withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        mDataService.setSilentGraphUpdate(false);
                    }
                })
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        mDigitalView.setBackgroundColor(SMALL_DIGITAL_BACKGROUND);
                        mIsDigitalViewMaximized = false;
                    }
                });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Until the service is bound there is no state to show; the menu stays hidden.
        if (mDataService == null) {
            return false;
        }

        // Connect and disconnect are shown as an exclusive pair. The stream items are enabled only
        // while connected, and their visibility follows the streaming state.
        menu.findItem(R.id.menu_disconnect).setVisible(mDataService.isConnected());
        menu.findItem(R.id.menu_connect).setVisible(!mDataService.isConnected());
        menu.findItem(R.id.menu_start_stream).setEnabled(mDataService.isConnected());
        menu.findItem(R.id.menu_stop_stream).setEnabled(mDataService.isConnected());
        menu.findItem(R.id.menu_start_stream).setVisible(!mDataService.isStreaming());
        menu.findItem(R.id.menu_stop_stream).setVisible(mDataService.isStreaming());
        // Lock and unlock are offered only while connected, and only the one that would change the
        // current state is shown.
        menu.findItem(R.id.menu_lock_xaxis).setVisible(mDataService.isConnected() && !mDataService.isLock());
        menu.findItem(R.id.menu_unlock_xaxis).setVisible(mDataService.isConnected() && mDataService.isLock());
        // Switching between cursor and scrolling is offered only while connected and not
        // streaming.
        menu.findItem(R.id.menu_activate_scrolling).setVisible(
                mDataService.isConnected() && !mDataService.isStreaming() && mIsCursorMode);
        menu.findItem(R.id.menu_activate_cursor).setVisible(
                mDataService.isConnected() && !mDataService.isStreaming() && !mIsCursorMode);

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // DeviceSelectionActivity reports a chosen device with RESULT_FIRST_USER and the address
        // in the "device" extra; any other result code is ignored.
        if (requestCode == DeviceSelectionActivity.REQUEST_CONNECT_DEVICE) {
            // when the bluetooth-scan is finished
            if (resultCode == RESULT_FIRST_USER) {
                // This dialog stays up until onDeviceConnected or onError cancels it.
                mLoadingIndicator = ProgressDialog.show(this, "", "Connecting to device", true);

                // get the returned device address and connect to it
                String addr = data.getStringExtra("device");
                // Needs the service bound; the result can only arrive after the menu was shown,
                // which requires mDataService.
                mDataService.connectToDevice(addr);
            }
        } else if (requestCode == DeviceSelectionActivity.REQUEST_PROGRAM_DEVICE) {
            if (resultCode == RESULT_FIRST_USER) {
                mSelectedDeviceForProgramming = data.getStringExtra("device");
                // The firmware file is chosen with the system document picker, allowing any MIME
                // type. The answer comes back under SELECT_FIRMWARE_RESULT.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, SELECT_FIRMWARE_RESULT);
            }
        } else if (requestCode == DeviceSelectionActivity.REQUEST_READ_VERSION) {
            if (resultCode == RESULT_FIRST_USER) {
                readFirmwareVersion(data.getStringExtra("device"));
            }
        } else if (requestCode == SELECT_FIRMWARE_RESULT && resultCode == RESULT_OK) {
            // Unlike the device branches, this one checks RESULT_OK, the code the system picker
            // returns on success.
            if (data != null) {
                Uri uri = data.getData();

                Log.i("MainActivity", "Selected firmware uri: " + uri.toString());

                // The device saved earlier and the file URI (as a string) are handed to
                // ProgrammingDialog, which does the programming.
                Intent intent = new Intent(this, ProgrammingDialog.class);
                intent.putExtra("device", mSelectedDeviceForProgramming);
                intent.putExtra("uri", uri.toString());
                startActivity(intent);
            }
        }
    }

    /**
     * Opens a programmer on the given address only to read version details. Of its callbacks, only
     * onError and onVersionResult act, and both post to the main thread before touching the dialog
     * or showing UI.
     */
    private void readFirmwareVersion(String device) {
        mLoadingIndicator = ProgressDialog.show(this, "", "Connecting to device", true);
        FirmwareProgrammer programmer = new FirmwareProgrammer(device, null, new FirmwareProgrammer.OnStateChangeListener() {
            @Override
            public void onChange(String stateTxt) {

            }

            @Override
            public void onResult(double result) {

            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(final String error) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingIndicator.cancel();
                        Toast.makeText(MainActivity.this, error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onVersionResult(final VersionDetails result) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingIndicator.cancel();
                        // Shows the version and serial number from the result in a plain dialog
                        // whose OK button just closes it.
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage(
                                "Firmware version: " + result.getVersion() + "\nSerial number: " + result.getSerialNumber())
                                .setTitle("Info")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                });
                        AlertDialog popup = builder.create();
                        popup.show();
                    }
                });

            }
        });
        // startReadVersion is called before start, so the programmer already has the read-version
        // job when it begins running.
        programmer.startReadVersion();
        programmer.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ids not listed here.
        switch (item.getItemId()) {
            case R.id.menu_connect: {
                startActivityForResult(new Intent(this, DeviceSelectionActivity.class), DeviceSelectionActivity.REQUEST_CONNECT_DEVICE);
                break;
            }
            case R.id.menu_disconnect: {
                // Each service call is guarded by the connected check, but the menu is refreshed
                // either way so it catches up with the real state.
                if (mDataService.isConnected()) {
                    mDataService.disconnect();
                }

                invalidateOptionsMenu();
                break;
            }
            case R.id.menu_start_stream: {
                if (mDataService.isConnected()) {
                    mDataService.startStream();
                }

                invalidateOptionsMenu();
                break;
            }
            case R.id.menu_stop_stream: {
                if (mDataService.isConnected()) {
                    mDataService.stopStreaming(false);
                }

                invalidateOptionsMenu();
                break;
            }
            case R.id.menu_lock_xaxis: {
                if (mDataService.isConnected()) {
                    // The lock changes only while connected; otherwise the click just refreshes
                    // the menu.
                    setLockXaxis(true);
                }

                invalidateOptionsMenu();
                break;
            }
            case R.id.menu_unlock_xaxis: {
                if (mDataService.isConnected()) {
                    setLockXaxis(false);
                }

                invalidateOptionsMenu();
                break;
            }

            case R.id.menu_activate_cursor: {
                // The assignment inside the call sets the field and the graph's mode to the same
                // value in one step.
                mGraphView.setCursorMode(mIsCursorMode = true);
                Toast.makeText(this, "Cursor enabled", Toast.LENGTH_SHORT).show();
                invalidateOptionsMenu();
                break;
            }

            case R.id.menu_activate_scrolling: {
                mGraphView.setCursorMode(mIsCursorMode = false);
                Toast.makeText(this, "Cursor disabled", Toast.LENGTH_SHORT).show();
                invalidateOptionsMenu();
                break;
            }

            case R.id.take_snapshot: {
                // Both export items go through promptExportData, which handles permission and asks
                // where to put the result.
                promptExportData(EXPORT_SNAPSHOT);
                break;
            }

            case R.id.export_data: {
                promptExportData(EXPORT_CSV);
                break;
            }

            case R.id.menu_settings: {
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            }

            case R.id.menu_firmware_programming: {
                startFirmwareProgramming();
                break;
            }

            case R.id.menu_firmware_version: {
                startReadFirmwareVersion();
                break;
            }
        }

        return true;
    }

    private void promptExportData(final int mode) {
        // From API 23 on, storage permission is checked at run time; below that, the check is
        // skipped.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The request code records which export was asked for. The method returns here, and
            // onRequestPermissionsResult calls it again once permission is granted.
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    mode == EXPORT_SNAPSHOT ? RC_PERMISSION_WRITE_EXTERNAL_STORAGE_SNAPSHOT :
                            RC_PERMISSION_WRITE_EXTERNAL_STORAGE_EXPORT);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Export data");
        // The positive button writes into the public Downloads folder; the neutral button opens a
        // share chooser instead.
        builder.setPositiveButton("Save to downloads", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    if (mode == EXPORT_CSV) {
                        exportDataCsv(true);
                    } else {
                        takeSnapshot(true);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Only takeSnapshot throws IOException; exportDataCsv reports its own failures
                    // through a toast after its background work ends.
                    Toast.makeText(MainActivity.this, "Error while saving", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNeutralButton("Open share dialog", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    if (mode == EXPORT_CSV) {
                        exportDataCsv(false);
                    } else {
                        takeSnapshot(false);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, "Error while saving", Toast.LENGTH_SHORT).show();
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void startReadFirmwareVersion() {
        // Reading the version is refused while a streaming connection is open; the user must
        // disconnect first.
        if (mDataService.isConnected()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage("Please close the connection, first.")
                    .setTitle("Firmware version")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
            AlertDialog popup = builder.create();
            popup.show();
        } else {
            // start the dialog which will scan all the available devices.
            startActivityForResult(new Intent(this, DeviceSelectionActivity.class), DeviceSelectionActivity.REQUEST_READ_VERSION);
        }
    }

    private void startFirmwareProgramming() {
        // Programming is refused while connected, for the same reason as the version read.
        if (mDataService.isConnected()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage("Please close the connection, first.")
                    .setTitle("Firmware programming")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
            AlertDialog popup = builder.create();
            popup.show();
        } else {
            // start the dialog which will scan all the available devices.
            startActivityForResult(new Intent(this, DeviceSelectionActivity.class), DeviceSelectionActivity.REQUEST_PROGRAM_DEVICE);
        }
    }

    /**
     * These accessors delegate to the service, so they work only once it is bound.
     */
    public boolean isAutoScrollX() {
        return mDataService.isAutoScrollX();
    }

    public boolean isLockXaxis() {
        return mDataService.isLock();
    }

    public void setAutoScrollX(boolean autoScrollX) {
        mDataService.setAutoScrollX(autoScrollX);
    }

    /**
     * Locking turns off zoom and scroll on both axes, and unlocking turns all four back on,
     * including Y scrolling, which init leaves unset.
     */
    public void setLockXaxis(boolean lockXaxis) {
        mDataService.setLock(lockXaxis);

        mGraphView.getViewport().setScalable(!lockXaxis);
        mGraphView.getViewport().setScalableY(!lockXaxis);
        mGraphView.getViewport().setScrollable(!lockXaxis);
        mGraphView.getViewport().setScrollableY(!lockXaxis);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // a few things may have changed...
        setGraphParameters();
        // reloadStyles makes the label renderer take the colours and sizes just applied, and
        // invalidate redraws it without recomputing bounds.
        mGraphView.getGridLabelRenderer().reloadStyles();
        mGraphView.getGridLabelRenderer().invalidate(false, false);
    }

    /**
     * Updates the graph bounds
     */
    private void updateGraphBounds(boolean invalidate) {
        // While locked, X is pinned from 0 to the service's maximum and Y to the stored bounds. A
        // redraw is forced only when the caller asks for one; the popup does, each new value does
        // not.
        if (mDataService.isLock()) {
            mGraphView.getViewport().setMinX(0);
            mGraphView.getViewport().setMaxX(mDataService.getGraphBoundMaxX());

            // y bounds
            mGraphView.getViewport().setMinY(AppSettings.getGraphBoundsMinY(this));
            mGraphView.getViewport().setMaxY(AppSettings.getGraphBoundsMaxY(this));

            if (invalidate) {
                mGraphView.getGridLabelRenderer().invalidate(false, false);
                mGraphView.invalidate();
            }
        }

        // Runs whether or not the lock is on. Double.NaN is passed for the left X edge, so only
        // the right X edge and both Y edges are given.
        mGraphView.getViewport().setMinimalViewport(Double.NaN, mDataService.getGraphBoundMaxX(),
                AppSettings.getGraphBoundsMinY(this), AppSettings.getGraphBoundsMaxY(this));
    }

    public void openSetGraphBoundsPopup() {
        View view = getLayoutInflater().inflate(R.layout.graph_bounds_popup, null);
        final EditText xMax = (EditText) view.findViewById(R.id.et_x_max);
        final EditText yMin = (EditText) view.findViewById(R.id.et_y_min);
        final EditText yMax = (EditText) view.findViewById(R.id.et_y_max);

        // The fields start with the stored values, so confirming without edits saves them
        // unchanged.
        xMax.setText(String.valueOf(AppSettings.getGraphBoundsMaxX(this)));
        yMin.setText(String.valueOf(AppSettings.getGraphBoundsMinY(this)));
        yMax.setText(String.valueOf(AppSettings.getGraphBoundsMaxY(this)));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view)
               .setTitle("Set graph bounds")
               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialogInterface, int i) {
                       // Values are saved first, then the service reloads its X maximum, because
                       // updateGraphBounds reads that maximum from the service. Saving stops at
                       // the first field that holds no number.
                       try {
                           AppSettings.setGraphBoundsMaxX(MainActivity.this, Float.parseFloat(xMax.getText().toString()));
                           AppSettings.setGraphBoundsMinY(MainActivity.this, Float.parseFloat(yMin.getText().toString()));
                           AppSettings.setGraphBoundsMaxY(MainActivity.this, Float.parseFloat(yMax.getText().toString()));
                       } catch (NumberFormatException e) {
                           Toast.makeText(MainActivity.this, "Please enter a number", Toast.LENGTH_SHORT).show();
                       }
                       mDataService.loadGraphBoundMaxX();
                       updateGraphBounds(true);
                   }
               })
               .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialogInterface, int i) {
                       // do nothing.
                   }
               });

        AlertDialog popup = builder.create();

        popup.show();
    }

    public void openSetSampleRatePopup() {
        // currentIdx is the stored rate's position in enum order, or -1 if the stored rate is not
        // among the values.
        List<BTSampleRate> rates = Arrays.asList(BTSampleRate.values());
        int currentIdx = rates.indexOf(AppSettings.getBluetoothSampleRate(this));

        new MaterialDialog.Builder(this)
                .title("Set sample rate")
                .items(R.array.sample_rate)
                .itemsCallbackSingleChoice(currentIdx,
                        new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which,
                                                       CharSequence text)
                            {
                                // The list position maps to the enum by index, so the entries of
                                // R.array.sample_rate must be in the same order as
                                // BTSampleRate.values().
                                switchSampleRate(BTSampleRate.values()[which]);
                                return false;
                            }
                        })
                .show();
    }

    private void switchSampleRate(BTSampleRate btSampleRate) {
        // Only the setting is written; nothing here tells the service about the new rate.
        AppSettings.setBluetoothSampleRate(this, btSampleRate);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bind to DataService
        Intent intent = new Intent(this, DataService.class);
        // The service is started as well as bound, so it keeps running after onStop unbinds.
        startService(intent);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // Unbinding is skipped if the connection never completed.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }

        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // only continue with the export once the permission was granted
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // An empty array means the request was interrupted, which is treated as not granted.
            return;
        }
        // The request code restores which export to show the dialog for.
        if (requestCode == RC_PERMISSION_WRITE_EXTERNAL_STORAGE_EXPORT) {
            promptExportData(EXPORT_CSV);
        } else if (requestCode == RC_PERMISSION_WRITE_EXTERNAL_STORAGE_SNAPSHOT) {
            promptExportData(EXPORT_SNAPSHOT);
        }
    }

    public void takeSnapshot(boolean saveToDownloads) throws IOException {
        // The bitmap matches the graph view's current size, so the graph must already be laid out.
        Bitmap inImage = Bitmap.createBitmap(mGraphView.getWidth(), mGraphView.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(inImage);
        // The graph is drawn first. The readout is then drawn at its own x and y, so it lands
        // where it sits over the graph, and save/restore undoes the translation.
        mGraphView.draw(canvas);
        canvas.save();
        canvas.translate(mDigitalView.getX(), mDigitalView.getY());
        mDigitalView.draw(canvas);
        canvas.restore();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Compressed as JPEG at quality 98 into memory; only the Downloads branch writes these
        // bytes.
        inImage.compress(Bitmap.CompressFormat.JPEG, 98, bytes);

        // The name uses seconds since the epoch cast to int, so two snapshots in the same second
        // get the same name.
        String filename = "BatBon-" + ((int) (System.currentTimeMillis() / 1000)) + ".jpg";
        if (saveToDownloads) {
            // Writes to the public Downloads folder, which is why promptExportData asks for
            // WRITE_EXTERNAL_STORAGE first.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File file = new File(dir, filename);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bytes.toByteArray());
            }
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // Registering the file with DownloadManager lists it among downloads, and the last
            // argument shows a notification for it.
            downloadManager.addCompletedDownload(file.getName(), file.getName(), true, "image/jpg", file.getAbsolutePath(), file.length(), true);
            Log.d("MainActivity", "saved snapshot to " + file.getAbsolutePath());
            Toast.makeText(this, "Saved snapshot to downloads", Toast.LENGTH_SHORT).show();
        } else {
            // The share branch inserts the bitmap into MediaStore and shares the content URI
            // string it returns, not the JPEG bytes above.
            String path = MediaStore.Images.Media.insertImage(getContentResolver(), inImage,
                    filename, null);
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("image/*");
            i.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
            try {
                startActivity(Intent.createChooser(i, "SynoTo"));
            } catch (android.content.ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public void exportDataCsv(final boolean saveToDownloads) {
        // The CSV text is built on the calling thread before the AsyncTask starts, so the series
        // is read only there. Each point becomes one line "x,y" with no header; for example, (0.5,
        // 3.2) gives "0.5,3.2".
        final StringBuilder pointsStr = new StringBuilder();
        // Covers the whole series, from its lowest to its highest X.
        Iterator<DataPoint> points = mSeries.getValues(mSeries.getLowestValueX(), mSeries.getHighestValueX());
        while (points.hasNext()) {
            DataPoint p = points.next();
            pointsStr.append(String.valueOf(p.getX()));
            pointsStr.append(',');
            pointsStr.append(String.valueOf(p.getY()));
            pointsStr.append('\n');
        }

        new AsyncTask<Void, Void, Uri>() {
            @Override
            protected Uri doInBackground(Void... voids) {
                try {
                    File file;
                    if (saveToDownloads) {
                        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        // Uses the same seconds-based naming as the snapshot, with a .csv ending.
                        file = new File(dir, "BatBon-" + ((int) (System.currentTimeMillis() / 1000)) + ".csv");
                    } else {
                        // The share branch uses a uniquely named temporary file in the app's
                        // external cache folder.
                        file = File.createTempFile("SYNOTOData", ".csv", getExternalCacheDir());
                    }
                    try (FileWriter writer = new FileWriter(file)) {
                        writer.write(pointsStr.toString());
                    }

                    if (saveToDownloads) {
                        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        downloadManager.addCompletedDownload(file.getName(), file.getName(), true, "text/plain", file.getAbsolutePath(), file.length(), true);
                        Log.d("MainActivity", "saved data to " + file.getAbsolutePath());
                        // In the Downloads branch, the returned file URI only signals success to
                        // onPostExecute.
                        return Uri.fromFile(file);
                    } else {
                        // Sharing needs a content URI. FileProvider builds it with an authority
                        // made of the package name plus a fixed suffix.
                        return FileProvider.getUriForFile(
                                MainActivity.this,
                                getApplicationContext()
                                        .getPackageName()
                                + ".my.package.name.provider",
                                file);
                    }
                } catch (ActivityNotFoundException | IOException e) {
                    e.printStackTrace();
                }

                // Null means failure.
                return null;
            }

            @Override
            protected void onPostExecute(Uri uri) {
                // A successful save shows a toast. A null URI, from either branch, shows "Error".
                // Otherwise the share chooser opens, with read permission granted on the URI.
                if (saveToDownloads && uri != null) {
                    Toast.makeText(MainActivity.this, "Saved data to downloads", Toast.LENGTH_SHORT).show();
                } else {
                    if (uri == null) {
                        Toast.makeText(MainActivity.this, "Error", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_STREAM, uri);
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        startActivityForResult(Intent.createChooser(i, "SYNOTO"), 12);
                    }
                }
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        if (mSeries != null) {
            // disconnect the series from the graph view reference.
            // else, the graphview will be leaked.
            mSeries.clearReference(mGraphView);
        }

        super.onDestroy();
    }
}
