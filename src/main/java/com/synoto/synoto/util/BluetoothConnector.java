/*
 * Connects to a Bluetooth device over an RFCOMM socket using the serial-port UUID, reads a stream
 * of comma-separated fixed-width numbers, and hands them to a DataService. connect opens the
 * socket on an AsyncTask and reports success or failure to the service on the main thread;
 * startReading then starts an IOThread, which is needed before write, bootApplication or
 * disconnect. After bootApplication, the reader drops input until a buffer starting with 's'
 * arrives, then locks onto the first comma and parses every four non-comma bytes as a number. The
 * two volatile flags are set by the caller's thread and read by the IOThread.
 */
package com.synoto.synoto.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import com.synoto.synoto.BuildConfig;
import com.synoto.synoto.DataService;
import com.synoto.synoto.MainActivity;
import com.synoto.synoto.bluetoothsim.BluetoothSimulator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("WeakerAccess")
public class BluetoothConnector {
    // SPP UUID service
    public static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * When true, IOThread takes its streams from a BluetoothSimulator instead of the socket, and
     * disconnect leaves the socket unclosed.
     */
    public static final boolean IS_SIMULATING = BuildConfig.IS_SIMULATING;
    // member fields
    private BluetoothAdapter mBtAdapter;
    private BluetoothSocket mSocket;
    /**
     * Set by bootApplication and cleared by the IOThread when an ack arrives.
     */
    private volatile boolean mWaitForAck;
    /**
     * Recomputed after every write and read by batchSendData to decide whether to flush each
     * number at once.
     */
    private volatile boolean mIsBatchingEnabled;
    private IOThread mIOThread;
    /**
     * Held weakly so the connector does not keep the service reachable; uses check get() for null
     * first, either directly or through their caller.
     */
    private WeakReference<DataService> mDataService;

    public BluetoothConnector(DataService dataService){
        mDataService = new WeakReference<>(dataService);
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Returns false when the service is gone. Otherwise it returns true for stored rates below
     * 100, which are RATE_1, RATE_10 and RATE_BATTV.
     */
    private boolean isSampleRateLow() {
        return !(mDataService == null || mDataService.get() == null)
                && AppSettings.getBluetoothSampleRate(mDataService.get()).sampleRate < 100;
    }

    /**
     * getRemoteDevice throws IllegalArgumentException for a malformed address. The socket is
     * created here synchronously, but the blocking connect runs in the background.
     */
    public void connect(String deviceAddress) throws IOException {
        final BluetoothDevice device = mBtAdapter.getRemoteDevice(deviceAddress);
        mSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // The task returns true on failure, so onPostExecute receives an error flag, not a
                // success flag.
                boolean error = false;
                try {
                    mSocket.connect();
                } catch (IOException connectException) {
                    connectException.printStackTrace();
                    try {
                        // A failed connect closes the socket; a failure while closing is only
                        // printed.
                        mSocket.close();
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    }
                    error = true;
                }

                return error;
            }

            @Override
            protected void onPostExecute(Boolean error) {
                // onPostExecute runs on the main thread; if the service was collected, the result
                // is dropped.
                if (mDataService.get() != null) {
                    if (!error)
                        mDataService.get().onDeviceConnected();
                    else {
                        Log.e("BluetoothConnector", "bluetooth error");
                        mDataService.get().handleError(MainActivity.BLUETOOTH_CONNECT_FAILED);
                    }
                }
            }
        }.execute();
    }

    public void startReading() throws IOException {
        // Needs a prior successful connect so that mSocket is set; in simulation the socket is
        // passed in but its streams are not used.
        mIOThread = new IOThread(mSocket);
        mIOThread.start();
    }

    public void write(char b) throws IOException {
        mIOThread.write(b);
        // With RATE_100 the rate is not low, so batching is on; with RATE_10 it is off and each
        // number is delivered alone. A rate change takes effect only after the next write.
        mIsBatchingEnabled = !isSampleRateLow();
    }

    public void disconnect() throws IOException {
        // This only sets a flag; the thread leaves its loop once its current read returns. In real
        // mode, closing the socket below makes that read fail, and with mRunning false the loss is
        // not reported.
        mIOThread.stopReading();
        mIOThread = null;

        if (!IS_SIMULATING)
            mSocket.close();

        if (mDataService != null && mDataService.get() != null)
            mDataService.get().onDisconnected(0);
    }

    public void bootApplication() throws IOException{
        Log.d("BluetoothConnector", "send 'Go'");
        // The reader drops what arrives until the device acks the boot.
        mWaitForAck = true;
        // Each character is a separate write, and each one recomputes the batching flag.
        write('G');
        write('o');
    }

    class IOThread extends Thread {
        private final BluetoothSocket mSocket;
        private final InputStream mInStream;
        private final OutputStream mOutStream;
        /**
         * Touched only on the IOThread, so it needs no locking.
         */
        private final List<Double> mNumberBatch = new ArrayList<>();
        /**
         * Zero means no batch has started yet.
         */
        private long mBatchStartedTime;
        private volatile boolean mRunning = true;

        public IOThread(BluetoothSocket socket) throws IOException {
            mSocket = socket;

            if (IS_SIMULATING) {
                final BluetoothSimulator sim = new BluetoothSimulator();
                mInStream = sim.getInputStream();
                mOutStream = sim.getOutputStream();
            } else {
                mInStream = socket.getInputStream();
                mOutStream = socket.getOutputStream();
            }
        }

        /**
         * 1000 / 30 is integer division, giving 33, so a batch flushes once more than 33 ms have
         * passed since it started. No timer runs, so a partial batch waits until the next number
         * arrives.
         */
        private void batchSendData(double number) {
            mNumberBatch.add(number);

            final long currTime = System.currentTimeMillis();

            if (mBatchStartedTime == 0)
                mBatchStartedTime = currTime;

            // flush about 30 times per second, or on every number when batching is off
            if (currTime - mBatchStartedTime > 1000 / 30
                    || !mIsBatchingEnabled) {
                // toArray returns a new array, so clearing the list afterwards does not change
                // what the service received.
                mDataService.get().onNewData(mNumberBatch.toArray(new Double[mNumberBatch.size()]));

                mNumberBatch.clear();
                mBatchStartedTime = currTime;
            }
        }

        @Override
        public void run() {
            // The parser state lives outside the loop, so a number split across two reads is still
            // assembled.
            int currentNumberIdx = 0;
            final byte[] currentNumber = new byte[4];

            byte[] buffer = new byte[1000];
            int readSize;

            // Bytes before the first comma are discarded, since the stream may begin partway
            // through a number.
            boolean isInSync = false;

            while (mRunning) {
                try {
                    Log.d("IOThread", "read in ...");
                    readSize = mInStream.read(buffer, 0, buffer.length);

                    // After stopReading, any data from the final read is dropped.
                    if (!mRunning)
                        break;

                    // End of stream: the device closed the connection.
                    if (readSize < 0)
                        throw new IOException("end of stream");

                    if (readSize == 0) {
                        Log.d("IOThread", "- empty buffer -");
                        continue;
                    }

                    // While waiting, each whole buffer is discarded; only its first byte is tested
                    // for 's', and the bytes that follow the ack in that buffer are lost too.
                    if (mWaitForAck) {
                        if (buffer[0] == 's') {
                            mWaitForAck = false;
                            Log.d("BluetoothConnector", "ack received, application booted");
                        }
                        continue;
                    }

                    for (int i = 0; i < readSize; i++) {
                        if (isInSync) {
                            // delimiter
                            if (buffer[i] != ',') {
                                // Once in sync, a comma is skipped without resetting the index, so
                                // fields must be exactly four bytes. For example, ",12.5,03.1"
                                // yields 12.5 and then 3.1.
                                currentNumber[currentNumberIdx] = buffer[i];
                                currentNumberIdx++;

                                if (currentNumberIdx == 4) {
                                    final double number;
                                    try {
                                        // The four bytes are decoded with the platform default
                                        // charset.
                                        number = Double.parseDouble(new String(currentNumber, 0, 4));
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                        final String err = "Number is malformed: " + new String(currentNumber, 0, 4);
                                        Log.e("BluetoothConnector", err);
                                        // IllegalStateException is not caught by the IOException
                                        // handler, so it leaves run and ends the thread without
                                        // calling onConnectionLost.
                                        throw new IllegalStateException(err);
                                    }

                                    // Numbers parsed after the service is gone are discarded, not
                                    // batched.
                                    if (mDataService != null && mDataService.get() != null)
                                        batchSendData(number);

                                    currentNumberIdx = 0;
                                }
                            }


                        } else {
                            // While out of sync, every byte up to and including the next comma is
                            // ignored.
                            if (buffer[i] == ',') {
                                isInSync = true;
                                currentNumberIdx = 0;
                            }
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();

                    // A read failure ends the loop; unless reading was stopped, it reports the
                    // lost connection.
                    if (mRunning && mDataService.get() != null)
                        mDataService.get().onConnectionLost();

                    break;
                }
            }
        }

        /**
         * Called on the caller's thread, not on the IOThread; OutputStream.write(int) sends only
         * the low 8 bits of the char.
         */
        public void write(char b) throws IOException {
            mOutStream.write(b);
        }

        public void stopReading() {
            // This does not interrupt a read that is blocked.
            mRunning = false;
        }
    }
}
