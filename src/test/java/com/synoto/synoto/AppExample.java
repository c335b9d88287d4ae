package com.synoto.synoto;

import android.widget.ListView;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, which stands in for Android: a user's session on the scope
 * screen, printing what the app shows at each step. Run it with -Dtest=AppExample.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    private MainActivity mActivity;

    private void show(String step) {
        GraphView graph = mActivity.findViewById(R.id.Graph);
        TextView readout = mActivity.findViewById(R.id.data_textview);
        System.out.println("[" + step + "] " + graph.getTitle() + " | toast: " + ShadowToast.getTextOfLatestToast()
                + " | readout: '" + readout.getText() + "' | points: " + Host.points(mActivity).size()
                + " | menu: " + Host.visibleEntries(mActivity));
    }

    private void connect() {
        Host.tap(mActivity, R.id.menu_connect);
        DeviceSelectionActivity selection = Host.openStarted(mActivity, DeviceSelectionActivity.class);
        ListView rows = selection.findViewById(R.id.listView);
        System.out.println("[devices] " + rows.getItemAtPosition(0).toString().replace('\n', ' '));
        Host.tapRow(rows, 0);
        Host.returnResult(mActivity, selection);
    }

    private void streamFor(long millis) throws InterruptedException {
        Host.tap(mActivity, R.id.menu_start_stream);
        long until = System.currentTimeMillis() + millis;
        Host.waitFor(() -> System.currentTimeMillis() > until, millis + 1000);
        Host.tap(mActivity, R.id.menu_stop_stream);
    }

    @Test
    public void run() throws InterruptedException {
        mActivity = Host.launch().get();
        show("launch");
        connect();
        show("connected");
        streamFor(2000);
        show("streamed 2 s");
        Host.tap(mActivity, R.id.menu_disconnect);
        show("disconnected");
    }
}
