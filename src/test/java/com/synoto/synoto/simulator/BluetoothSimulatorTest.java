/*
 * Drives BluetoothSimulator's streams directly, with no Android runtime, and checks its protocol.
 * "Go" is acked with 's'; after that a sample rate's char starts comma-led four-digit numbers and
 * 'Q' stops them. Reads run on a second thread, so the test can show that a read blocks while
 * nothing is sent and returns once a rate char arrives.
 */
package com.synoto.synoto.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.synoto.synoto.bluetoothsim.BluetoothSimulator;
import com.synoto.synoto.util.BTSampleRate;

import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BluetoothSimulatorTest {
    /**
     * Loops because one read may return fewer bytes than asked for; the bytes are decoded as
     * ASCII.
     */
    private static String read(InputStream in, int n) throws Exception {
        byte[] bytes = new byte[n];
        for (int got = 0; got < n; ) {
            got += in.read(bytes, got, n - got);
        }
        return new String(bytes, "US-ASCII");
    }

    /**
     * The read must still be waiting after 200 ms; if it returns, the simulator sent data it
     * should not have.
     */
    private static void assertBlocks(Future<?> read) throws Exception {
        try {
            read.get(200, TimeUnit.MILLISECONDS);
            throw new AssertionError("a read returned while nothing is sent");
        } catch (TimeoutException expected) {
            // blocks, as a socket's read does
        }
    }

    /**
     * The timeout ends the test if a blocking read never returns.
     */
    @Test(timeout = 10000)
    public void sendsNumbersOnlyBetweenARateCharAndQ() throws Exception {
        BluetoothSimulator sim = new BluetoothSimulator();
        InputStream in = sim.getInputStream();
        OutputStream out = sim.getOutputStream();
        // A single reader thread keeps blocking reads off the test thread; both reads queue on it
        // in order.
        ExecutorService reader = Executors.newSingleThreadExecutor();

        out.write('G');
        out.write('o');
        assertEquals("s", read(in, 1));
        Future<String> first = reader.submit(() -> read(in, 10));
        assertBlocks(first);
        out.write(BTSampleRate.RATE_1000.charToSend);
        // Ten characters at the 1000 rate are two comma-led four-digit numbers, for example
        // ",0000,0001".
        assertTrue(first.get(1, TimeUnit.SECONDS).matches("(,\\d{4}){2}"));

        out.write('Q');
        Future<String> afterQ = reader.submit(() -> read(in, 10));
        assertBlocks(afterQ);
        out.write(BTSampleRate.RATE_BATTV.charToSend);
        // The battery rate sends the same raw reading each time, here 1213 twice.
        assertEquals(",1213,1213", afterQ.get(1, TimeUnit.SECONDS));
        reader.shutdownNow();
    }
}
