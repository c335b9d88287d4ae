package com.synoto.synoto;

import android.widget.TextView;

import com.jjoe64.graphview.GraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, which stands in for Android: opens the scope screen and
 * prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    private MainActivity mActivity;

    private void show(String step) {
        GraphView graph = mActivity.findViewById(R.id.Graph);
        TextView readout = mActivity.findViewById(R.id.data_textview);
        System.out.println("[" + step + "] " + graph.getTitle() + " | readout: '" + readout.getText()
                + "' | points: " + graph.getSeries().get(0).getHighestValueX() + " | menu: "
                + Host.visibleEntries(mActivity));
    }

    @Test
    public void run() {
        mActivity = Host.launch().get();
        show("launch");
    }
}
