/*
 * Checks what MainActivity shows right after launch, before any device is connected, and that its
 * options menu waits for DataService. The first test stores a graph bound, launches through Host,
 * which binds the service and runs the main looper, and then reads the window, the graph, the
 * readout and the visible menu titles. The second test builds the activity without binding the
 * service and asks the menu to prepare.
 */
package com.synoto.synoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.jjoe64.graphview.GraphView;
import com.synoto.synoto.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchShowsTitledGraphWithSavedBoundsAndTheDisconnectedMenu() {
        // Stored before launch, so the activity reads it when it builds the graph; the viewport's
        // max Y of 12 below comes from it.
        AppSettings.setGraphBoundsMaxY(RuntimeEnvironment.getApplication(), 12);
        MainActivity activity = Host.launch().get();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The activity starts DataService itself, which Robolectric records as the next started
        // service.
        assertEquals(DataService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());

        GraphView graph = activity.findViewById(R.id.Graph);
        assertEquals("SYNOTO SCOPE", graph.getTitle());
        assertEquals(30, graph.getViewport().getMaxX(false), 0);
        assertEquals(12, graph.getViewport().getMaxY(false), 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.data_textview).getVisibility());
        assertEquals("Menu", ((Button) activity.findViewById(R.id.graph_context_menu)).getText().toString());

        // Not connected: no disconnect, stop, lock or cursor entries.
        assertEquals(Arrays.asList("Connect", "Start stream", "Take snapshot", "Export data", "Settings",
                "Firmware version", "Firmware programming"), Host.visibleEntries(activity));
        // visibleEntries only checks visibility, so the enabled state is checked on its own: Start
        // stream is listed but cannot be tapped while disconnected.
        assertEquals(false, Host.optionsMenu(activity).findItem(R.id.menu_start_stream).isEnabled());
    }

    @Test
    public void theMenuStaysHiddenUntilTheServiceIsBound() {
        // Only create() runs and no service is bound, unlike Host.launch.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // A false result from onPrepareOptionsMenu means the menu is not shown.
        assertFalse(activity.onPrepareOptionsMenu(menu));
    }
}
