package com.synoto.synoto.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.synoto.synoto.util.BTSampleRate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * STAND-IN for the measuring device, which is hardware: it is not the device's firmware, only a
 * plain replacement that lets the app's own code run under Robolectric. It answers, over
 * Robolectric's Bluetooth socket pipes, the protocol as BluetoothConnector and FirmwareProgrammer
 * read it, computing each answer from what it was sent and from its own memory.
 * <p>
 * A connection starts in the bootloader: "xBatBoot" acks 's'; 'i' answers the version bytes,
 * the maximum application size, page size and application start (two bytes each, least
 * significant first) and 's'; 'e' erases and acks; 'w' with a page address takes a page and its
 * 16-bit sum and acks when the sum matches; 'r' with a page address sends that page, its sum and
 * 's'. "Go" starts the runtime and acks 's': a sample rate's char starts comma-led
 * four-character numbers at that rate ('B' the battery reading) until 'Q'; 'v' answers the
 * version, ',' and the serial.
 * <p>
 * Tests and the example run with {@code @Config(shadows = StandInDevice.Radio.class)}; every
 * RFCOMM connection the app opens then reaches the device last switched on, on a fresh socket.
 */
public class StandInDevice {
    private static volatile StandInDevice sInReach;

    /**
     * Raw battery reading; the app scales it by 0.007421875, so 1213 is about 9 V.
     */
    public volatile int batteryRaw = 1213;
    public volatile String version = "1.4.2";
    public volatile String serial = "SN01234";
    public final int maxApplicationSize;
    public final int pageSize;
    public final int applicationStart;
    /**
     * Program memory, indexed by address up to the end of the application area.
     */
    public final byte[] memory;
    private volatile boolean mRuntime;

    public StandInDevice(int maxApplicationSize, int pageSize, int applicationStart) {
        this.maxApplicationSize = maxApplicationSize;
        this.pageSize = pageSize;
        this.applicationStart = applicationStart;
        memory = new byte[applicationStart + maxApplicationSize];
        Arrays.fill(memory, (byte) 0xFF);
    }

    /**
     * Makes this the device that answers the app's connections.
     */
    public StandInDevice switchOn() {
        sInReach = this;
        return this;
    }

    /**
     * Switches the device off: its connection ends, and new ones go unanswered.
     */
    public void switchOff() {
        sInReach = null;
    }

    /**
     * True once "Go" started the runtime on the latest connection.
     */
    public boolean isRuntimeStarted() {
        return mRuntime;
    }

    /**
     * The Bluetooth stack's part: each new RFCOMM socket is fresh and wired to the device.
     */
    @Implements(BluetoothDevice.class)
    public static class Radio extends ShadowBluetoothDevice {
        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            reset();
            BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
            if (sInReach != null) {
                sInReach.new Connection(socket).start();
            }
            return socket;
        }
    }

    private class Connection extends Thread {
        private final BluetoothSocket mSocket;
        private final InputStream mIn;
        private final OutputStream mOut;
        private int mRate;
        private boolean mBattery;
        private long mStartTime;
        private long mSent;

        Connection(BluetoothSocket socket) {
            mSocket = socket;
            mIn = shadowOf(socket).getOutputStreamSink();
            mOut = shadowOf(socket).getInputStreamFeeder();
            setDaemon(true);
        }

        @Override
        public void run() {
            mRuntime = false;
            try {
                long until = System.currentTimeMillis() + 10000;
                while (!mSocket.isConnected() && System.currentTimeMillis() < until) {
                    Thread.sleep(2);
                }
                while (mSocket.isConnected() && sInReach == StandInDevice.this) {
                    if (mIn.available() > 0) {
                        handle(mIn.read());
                    } else {
                        if (mRate > 0) {
                            sendDueSamples();
                        }
                        Thread.sleep(2);
                    }
                }
                mOut.close();
            } catch (IOException | InterruptedException e) {
                // the app closed its end
            }
        }

        private int read2() throws IOException {
            return mIn.read() | mIn.read() << 8;
        }

        private int sum(int from) {
            int sum = 0;
            for (int i = from; i < from + pageSize; i++) {
                sum += memory[i] & 0xFF;
            }
            return sum & 0xFFFF;
        }

        private boolean inApplication(int address) {
            return address >= applicationStart && address + pageSize <= memory.length;
        }

        private void handle(int command) throws IOException {
            if (mRuntime) {
                runtime(command);
                return;
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            switch (command) {
                case 'G':
                    mRuntime = mIn.read() == 'o';
                    if (mRuntime) {
                        answer.write('s');
                    }
                    break;
                case 'x':
                    byte[] rest = new byte[7];
                    for (int i = 0; i < rest.length; i++) {
                        rest[i] = (byte) mIn.read();
                    }
                    if (new String(rest, "US-ASCII").equals("BatBoot")) {
                        answer.write('s');
                    }
                    break;
                case 'i':
                    answer.write(1);
                    answer.write(0);
                    for (int value : new int[]{maxApplicationSize, pageSize, applicationStart}) {
                        answer.write(value & 0xFF);
                        answer.write(value >> 8);
                    }
                    answer.write('s');
                    break;
                case 'e':
                    Arrays.fill(memory, applicationStart, memory.length, (byte) 0xFF);
                    answer.write('s');
                    break;
                case 'w': {
                    int address = read2();
                    byte[] page = new byte[pageSize];
                    int sum = 0;
                    for (int i = 0; i < pageSize; i++) {
                        page[i] = (byte) mIn.read();
                        sum += page[i] & 0xFF;
                    }
                    if (read2() == (sum & 0xFFFF) && inApplication(address)) {
                        System.arraycopy(page, 0, memory, address, pageSize);
                        answer.write('s');
                    }
                    break;
                }
                case 'r': {
                    int address = read2();
                    if (inApplication(address)) {
                        answer.write(memory, address, pageSize);
                        int sum = sum(address);
                        answer.write(sum & 0xFF);
                        answer.write(sum >> 8);
                        answer.write('s');
                    }
                    break;
                }
                default:
                    break;
            }
            mOut.write(answer.toByteArray());
            mOut.flush();
        }

        private void runtime(int command) throws IOException {
            if (command == 'Q') {
                mRate = 0;
            } else if (command == 'v') {
                mOut.write((version + "," + serial).getBytes("US-ASCII"));
                mOut.flush();
            } else {
                for (BTSampleRate rate : BTSampleRate.values()) {
                    if (rate.charToSend == command) {
                        mRate = rate.sampleRate;
                        mBattery = rate == BTSampleRate.RATE_BATTV;
                        mStartTime = System.currentTimeMillis();
                        mSent = 0;
                    }
                }
            }
        }

        /**
         * Sends the samples due since the rate was chosen: the battery reading, or the squares of
         * the sample numbers, wrapping at 4000.
         */
        private void sendDueSamples() throws IOException {
            long due = (System.currentTimeMillis() - mStartTime) * mRate / 1000 + 1;
            StringBuilder samples = new StringBuilder();
            for (; mSent < due; mSent++) {
                int raw = mBattery ? batteryRaw : (int) (mSent * mSent % 4000);
                samples.append(String.format(java.util.Locale.US, ",%04d", raw));
            }
            mOut.write(samples.toString().getBytes("US-ASCII"));
            mOut.flush();
        }
    }
}
