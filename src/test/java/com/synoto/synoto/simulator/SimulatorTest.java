/*
 * Runs the app's own screens against its built-in simulator: connecting through the device list,
 * streaming samples onto the graph, changing the rate, wrapping the plot with the X axis locked,
 * the lock and cursor menu entries, and disconnecting. Each test starts from connect(), which
 * launches MainActivity through Host and picks the single simulator row. Streaming uses
 * Host.stream, which taps Start stream, waits for enough plotted points and taps Stop stream.
 */
package com.synoto.synoto.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.synoto.synoto.DataService;
import com.synoto.synoto.DeviceSelectionActivity;
import com.synoto.synoto.Host;
import com.synoto.synoto.MainActivity;
import com.synoto.synoto.R;
import com.synoto.synoto.util.AppSettings;
import com.synoto.synoto.util.BTSampleRate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * The simulator build (-Dsimulating=true): the app talks to its own BluetoothSimulator.
 */
@RunWith(RobolectricTestRunner.class)
public class SimulatorTest {
    private static MainActivity connect() {
        MainActivity activity = Host.launch().get();
        // No devices are passed to discovery, so the list holds only the paired simulator row.
        DeviceSelectionActivity list = Host.openDeviceList(activity, R.id.menu_connect);
        ListView rows = list.findViewById(R.id.listView);
        assertEquals(1, rows.getCount());
        assertEquals("SIMULATOR (Paired)\naaa-bbb-ccc", rows.getItemAtPosition(0));
        // Picking the row hands its address back to MainActivity, which then connects.
        Host.pickRow(activity, list, 0);
        return activity;
    }

    /**
     * Checks every gap between consecutive X values from index from onward; the first pair
     * compared is from and from + 1, so points plotted before index from are not checked.
     */
    private static void assertStep(List<DataPoint> points, int from, double step) {
        for (int i = from + 1; i < points.size(); i++) {
            assertEquals(step, points.get(i).getX() - points.get(i - 1).getX(), 1e-9);
        }
    }

    @Test
    public void connectPicksTheSimulatorRow() {
        MainActivity activity = connect();
        assertTrue(ShadowToast.showedToast("Connected to simulator"));
        assertTrue(ShadowToast.showedToast("Connected!"));
        assertEquals(Arrays.asList("Disconnect", "Start stream", "Unlock X axis", "Cursor", "Take snapshot",
                "Export data", "Settings", "Firmware version", "Firmware programming"),
                Host.visibleEntries(activity));
    }

    @Test
    public void streamPlotsScaledSamplesAtTheRateStepUntilStopped() throws InterruptedException {
        MainActivity activity = connect();
        List<DataPoint> points = Host.stream(activity, 20);
        // Waits past the stop; the point count must stay the same, so no samples are plotted after
        // Stop stream.
        Thread.sleep(200);
        Host.idle();
        assertEquals(points.size(), Host.points(activity).size());

        // Points are spaced 1 / sampleRate of the default rate apart on the X axis.
        assertStep(points, 0, 1d / BTSampleRate.RATE_100.sampleRate);
        for (DataPoint p : points) {
            // Dividing by YVALUE_FACTOR gives back the whole raw sample, so each Y must be an
            // integer multiple of the factor.
            double raw = p.getY() / DataService.YVALUE_FACTOR;
            assertEquals(Math.rint(raw), raw, 1e-6);
            assertTrue(p.getY() > 0 && p.getY() < AppSettings.getGraphBoundsMaxY(activity));
        }
        DataPoint last = points.get(points.size() - 1);
        TextView readout = activity.findViewById(R.id.data_textview);
        // The readout shows the latest Y value with two decimals, formatted in the default locale.
        assertEquals(String.format("%.2f", last.getY()), readout.getText().toString());
    }

    @Test
    public void rateChangeTakesEffectOnTheNextStart() throws InterruptedException {
        MainActivity activity = connect();
        // The size of the first stream is the index where the second stream's points begin.
        int first = Host.stream(activity, 5).size();
        // The rate is changed while the stream is stopped; the next Start stream uses it.
        AppSettings.setBluetoothSampleRate(activity, BTSampleRate.RATE_10);
        // Asking for first + 3 points makes sure the second stream adds at least three, so at
        // least two gaps at the new step get checked.
        List<DataPoint> points = Host.stream(activity, first + 3);
        assertStep(points, first, 1d / BTSampleRate.RATE_10.sampleRate);
    }

    @Test
    public void xLockWrapsThePlotToZeroPastXMax() throws InterruptedException {
        // Stored before launch so the locked X axis ends at 0.2.
        AppSettings.setGraphBoundsMaxX(RuntimeEnvironment.getApplication(), 0.2f);
        MainActivity activity = connect();
        Host.tap(activity, R.id.menu_start_stream);
        // A one-element array, because the lambda can only capture an effectively final variable
        // but must keep the highest X seen between polls.
        double[] peakX = {0};
        Host.waitFor(() -> {
            List<DataPoint> points = Host.points(activity);
            double lastX = points.isEmpty() ? 0 : points.get(points.size() - 1).getX();
            peakX[0] = Math.max(peakX[0], lastX);
            // Holds once the plot has reached almost 0.2 and its latest X has fallen back below
            // 0.1, which means it wrapped around to zero.
            return peakX[0] > 0.19 && lastX < 0.1;
        }, 5000);
        Host.tap(activity, R.id.menu_stop_stream);
        List<DataPoint> points = Host.points(activity);
        // After the wrap the plot restarts at X 0 and never goes past max X, within a small
        // tolerance.
        assertEquals(0, points.get(0).getX(), 0);
        assertTrue(points.get(points.size() - 1).getX() <= 0.2 + 1e-9);
    }

    @Test
    public void lockAndCursorFollowTheConnectionAndStreamState() throws InterruptedException {
        MainActivity activity = connect();
        GraphView graph = activity.findViewById(R.id.Graph);
        // Once connected the X axis starts locked, so the viewport cannot be zoomed.
        assertFalse(graph.getViewport().isScalable());
        Host.tap(activity, R.id.menu_unlock_xaxis);
        assertTrue(graph.getViewport().isScalable() && graph.getViewport().isScrollable());
        Host.tap(activity, R.id.menu_lock_xaxis);
        assertFalse(graph.getViewport().isScalable() || graph.getViewport().isScrollable());

        Host.tap(activity, R.id.menu_activate_cursor);
        // With the cursor on, a Scrolling entry is shown; starting the stream hides it and shows
        // Stop stream in place of Start stream.
        assertTrue(Host.visibleEntries(activity).contains("Scrolling"));
        Host.tap(activity, R.id.menu_start_stream);
        assertFalse(Host.visibleEntries(activity).contains("Scrolling"));
        assertTrue(Host.visibleEntries(activity).contains("Stop stream"));
    }

    @Test
    public void disconnectReturnsTheMenuToConnect() {
        MainActivity activity = connect();
        // Disconnecting shows a toast, and the first entry of the menu becomes Connect again.
        Host.tap(activity, R.id.menu_disconnect);
        assertEquals("Disconnected!", ShadowToast.getTextOfLatestToast());
        assertEquals("Connect", Host.visibleEntries(activity).get(0));
    }
}
