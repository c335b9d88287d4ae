package com.synoto.synoto;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.synoto.synoto.util.AppSettings;
import com.synoto.synoto.util.BTSampleRate;
import com.synoto.synoto.util.BluetoothConnector;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Bound service that owns the Bluetooth connection and the graph series. Activities get it through
 * DataServiceBinder and get callbacks through a single weakly held listener.
 */
public class DataService extends Service {

    /**
     * Multiplier applied to each raw sample before it is plotted as the Y value. For example, a
     * raw value of 100 becomes 0.7421875.
     */
    public static final double YVALUE_FACTOR = 0.007421875;
    private boolean mIsConnected;
    private Handler mHandlerUI = new Handler(Looper.getMainLooper());
    /**
     * The service is constructed on the main thread, so this handler also posts to the main
     * looper.
     */
    private Handler mHandler = new Handler(Looper.myLooper());
    /**
     * Weak so the service never keeps a finished activity alive. Every use checks both the
     * reference and get() for null.
     */
    private WeakReference<DataServiceListener> mListener;
    private boolean mIsAutoScrollX;
    private boolean mSilentGraphUpdate;
    private boolean mIsStreaming;
    private boolean mIsLock;
    private LineGraphSeries<DataPoint> mSeries = new LineGraphSeries<>();
    private float mGraphBoundMaxX;
    private DataServiceBinder mBinder = new DataServiceBinder();
    //remember the Yvalue of the last graph to create the linear line between the reset values
    private double mGraphLastYValue;
    /**
     * X coordinate of the next point. It is reset to 0 on connect and wraps to one step after 0
     * when the lock is on.
     */
    private double mGraphLastXValue = 0;

    public DataService() {
    }
    @NonNull
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    @Override
    public void onCreate() {
        super.onCreate();

        loadGraphBoundMaxX();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Ask the system to recreate the service if it is killed while started.
        return Service.START_STICKY;
    }

    /**
     * When locked, the graph restarts at x = 0 once it passes the maximum X bound
     * and a straight line is drawn from the last value to the new one
     */
    public void setLock(boolean lock) {
        mIsLock = lock;
    }
    public boolean isLock() {
        return mIsLock;
    }
    public void setAutoScrollX(boolean autoScrollX) {
        this.mIsAutoScrollX = autoScrollX;
    }
    public boolean isAutoScrollX() {
        return mIsAutoScrollX;
    }
    public void setSilentGraphUpdate(boolean silentGraphUpdate) {
        this.mSilentGraphUpdate = silentGraphUpdate;
    }
    private BluetoothConnector mBluetoothConnector;
    private BTSampleRate mBluetoothSampleRate;

    /**
     * A null address selects the simulator: no socket is opened and the connected path runs
     * immediately.
     */
    public void connectToDevice(@Nullable String addr) {
        if (addr != null) {
            try {
                mBluetoothConnector = new BluetoothConnector(this);
                mBluetoothConnector.connect(addr);
            } catch (IOException e) {
                e.printStackTrace();
                handleError(MainActivity.BLUETOOTH_CONNECT_FAILED);
            }
        } else {
            Toast.makeText(this, "Connected to simulator", Toast.LENGTH_SHORT).show();
            mBluetoothConnector = new BluetoothConnector(this);
            onDeviceConnected();
        }

    }

    /**
     * Error codes: 1 connect, 2 write, 3 start reading, 4 connection lost; other codes only reach
     * the listener. The listener runs on the caller's thread, while Toasts and the cleanup are
     * posted to the main thread. Code 4 calls onDisconnected(0) here only when disconnect()
     * throws.
     */
    public void handleError(final int errorType) {
        if (mListener != null && mListener.get() != null) {
            mListener.get().onError(errorType);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (errorType) {
                    case MainActivity.BLUETOOTH_CONNECT_FAILED: // connecting failed
                        Toast.makeText(DataService.this, "Connection to bluetooth device failed.", Toast.LENGTH_SHORT).show();
                        break;
                    case MainActivity.BLUETOOTH_WRITE_ERROR: // writing failed
                        Toast.makeText(DataService.this, "Failed to write data to bluetooth device.", Toast.LENGTH_SHORT).show();
                        break;
                    case MainActivity.BLUETOOTH_ERROR_START_READING: // starting to read failed
                        Toast.makeText(DataService.this, "Connection to bluetooth device failed.", Toast.LENGTH_SHORT).show();
                        break;
                    case MainActivity.BLUETOOTH_CONNECTION_LOST: // connection lost
                        Toast.makeText(DataService.this, "Connection lost.", Toast.LENGTH_SHORT).show();
                        //disconnect to cleanup everything
                        if (mIsConnected) {
                            try {
                                mBluetoothConnector.disconnect();
                            } catch (IOException e) {
                                e.printStackTrace();
                                onDisconnected(0);
                            }
                        }
                        break;
                }
            }
        });
    }
    /**
     * State is reset before the listener is told, so it sees an empty series, X at 0, auto-scroll
     * and lock on. Reading starts before bootApplication(); a failure in either reports error 3.
     */
    public void onDeviceConnected() {
        mGraphLastXValue = 0;
        mIsConnected = true;
        mIsAutoScrollX = true;
        mIsLock = true;
        mSeries.resetData(new DataPoint[0]);
        if (mListener != null && mListener.get() != null) {
            mListener.get().onDeviceConnected();
        }

        try {

            mBluetoothConnector.startReading();
            Log.d("MainActivity", "connected, start reading, boot application");
            Toast.makeText(getApplicationContext(), "Connected!", Toast.LENGTH_SHORT).show();

            mBluetoothConnector.bootApplication();

        } catch (IOException e) {
            e.printStackTrace();
            handleError(MainActivity.BLUETOOTH_ERROR_START_READING);
        }
    }
    /**
     * Only type 0 clears connection and stream state; other types are just forwarded.
     */
    public void onDisconnected(int errorType) {
        switch (errorType) {
            case 0: // regular disconnect
                Toast.makeText(getApplicationContext(), "Disconnected!", Toast.LENGTH_SHORT)
                        .show();
                mIsConnected = false;
                mIsStreaming = false;
                mBluetoothConnector = null;
                break;
        }
        if (mListener != null && mListener.get() != null) {
            mListener.get().onDisconnected(errorType);
        }
    }
    public void setListener(DataServiceListener listener) {
        mListener = new WeakReference<>(listener);
    }
    public boolean isConnected() {
        return mIsConnected;
    }
    public boolean isStreaming() {
        return mIsStreaming;
    }
    public void disconnect() {
        try {
            mBluetoothConnector.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * The sample rate is read on every start. mIsStreaming turns true only after the write
     * succeeds, so onNewData never uses mBluetoothSampleRate before it is set.
     */
    public void startStream() {
        mBluetoothSampleRate = AppSettings.getBluetoothSampleRate(this);
        Log.d("DataService", "start stream via '" + mBluetoothSampleRate.charToSend + "'");

        try {
            mBluetoothConnector.write(mBluetoothSampleRate.charToSend);
            mIsStreaming = true;
        } catch (IOException e) {
            e.printStackTrace();
            handleError(MainActivity.BLUETOOTH_WRITE_ERROR);
        }
    }
    public void stopStreaming(boolean silent) {
        try {
            // If the write fails, mIsStreaming stays true. With silent set, the failure is only
            // printed.
            mBluetoothConnector.write('Q');
            mIsStreaming = false;
        } catch (IOException e) {
            e.printStackTrace();
            if (!silent) {
                handleError(MainActivity.BLUETOOTH_WRITE_ERROR);
            }
        }
    }

    public void onConnectionLost() {
        handleError(MainActivity.BLUETOOTH_CONNECTION_LOST);
    }

    /**
     * Method is called from a worker thread caused by the streaming data (bluetooth or simulator)
     * convert data on the worker thread and post it to the UI-Thread to update the graph
     */
    public void onNewData(final Double[] numbers) {
        //ignore values if streaming was stopped
        if (mIsStreaming) {
            // mIsStreaming is checked when posting, not when the batch runs. All series changes
            // happen on the main thread.
            mHandlerUI.post(new Runnable() {
                @Override
                public void run() {

                    //add all points to the graph
                    for (int i = 0; i < numbers.length; i++) {
                        // Only the last number of a batch redraws the graph (unless silent updates
                        // are on) and reaches the listener.
                        final boolean isLastNumber = i == numbers.length - 1;

                        //create graph coordinates
                        double number = numbers[i];

                        // 1) ignore values <= 2
                        if(number <= 2) number = 0;

                        // 2) scale the raw value
                        number = number * YVALUE_FACTOR;
                        // Raw values of 2 or less are plotted as 0. The point cap is bound/step
                        // clamped to 5000..150000; for example, a 10 s bound at 1000 Hz allows
                        // 10000 points.
                        //between 5000 and 150000 points, enough to fill the X bound
                        int maxDataPoints = Math.max(Math.min(150000, (int) (mGraphBoundMaxX / (1d / mBluetoothSampleRate.sampleRate))), 5000);
                        // the increment/step of the next values
                        double xIncrement = 1d / mBluetoothSampleRate.sampleRate;
                        //restart the graph at 0 once the X bound is passed while locked
                        if (mGraphLastXValue > mGraphBoundMaxX && mIsLock) {
                            //create straight line from the last value at x = 0 to the new value
                            mGraphLastXValue = xIncrement;
                            // Wrap once X has passed the bound. The series restarts with (0,
                            // previous Y) and (step, new Y), then X moves on to two steps.
                            mSeries.resetData(new DataPoint[]{new DataPoint(0, mGraphLastYValue), new DataPoint(mGraphLastXValue, number)});
                        } else {
                            // Scroll to the end only when auto-scroll is on and the lock is off.
                            // Beyond maxDataPoints the series drops its oldest points.
                            mSeries.appendData(new DataPoint(mGraphLastXValue, number), mIsAutoScrollX && !mIsLock, maxDataPoints, mSilentGraphUpdate || !isLastNumber);
                        }
                        //graph coordinate increments
                        mGraphLastXValue += xIncrement;

                        //set last Y coordinate for next straight line
                        mGraphLastYValue = number;

                        //call app listeners here so that just the newest value is send to listeners
                        //->not each value how much was send by the data stream
                        if (isLastNumber && mListener != null && mListener.get() != null) {
                            // The listener receives the scaled value.
                            mListener.get().onNewValue(number);
                        }
                    }
                }
            });
        }
    }
    public LineGraphSeries<DataPoint> getSeries() {
        return mSeries;
    }
    /**
     * Read once in onCreate; call again after the setting changes, or the old bound stays in use.
     */
    public void loadGraphBoundMaxX() {
        mGraphBoundMaxX = AppSettings.getGraphBoundsMaxX(this);
    }
    public float getGraphBoundMaxX() {
        return mGraphBoundMaxX;
    }
    public class DataServiceBinder extends Binder {
        public DataService getService() {
            return DataService.this;
        }
    }
    /**
     * onNewValue and onDeviceConnected arrive on the main thread. onError arrives on whichever
     * thread called handleError.
     */
    public interface DataServiceListener {

        void onError(int errorType);
        void onDisconnected(int errorType);
        void onNewValue(double value);
        void onDeviceConnected();
    }
}
