package com.synoto.synoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jjoe64.graphview.GraphView;
import com.synoto.synoto.util.AppSettings;
import com.synoto.synoto.util.BTSampleRate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GraphMenuTest {
    private static PopupMenu openGraphMenu(MainActivity activity) {
        activity.findViewById(R.id.graph_context_menu).performClick();
        Host.idle();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void pick(MainActivity activity, int itemId) {
        openGraphMenu(activity).getMenu().performIdentifierAction(itemId, 0);
        Host.idle();
    }

    @Test
    public void pickedSampleRateIsSavedByName() {
        MainActivity activity = Host.launch().get();
        pick(activity, R.id.menu_set_sample_rate);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView rows = dialog.getRecyclerView();
        assertEquals(BTSampleRate.values().length, rows.getAdapter().getItemCount());
        rows.findViewHolderForAdapterPosition(5).itemView.performClick();
        Host.idle();
        assertEquals(BTSampleRate.RATE_1000, AppSettings.getBluetoothSampleRate(activity));
    }

    @Test
    public void typedBoundsAreSavedAndShown() {
        MainActivity activity = Host.launch().get();
        pick(activity, R.id.menu_set_bounds);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_x_max)).setText("12.5");
        ((EditText) dialog.findViewById(R.id.et_y_min)).setText("-4");
        ((EditText) dialog.findViewById(R.id.et_y_max)).setText("8");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(12.5f, AppSettings.getGraphBoundsMaxX(activity), 0);
        assertEquals(-4f, AppSettings.getGraphBoundsMinY(activity), 0);
        assertEquals(8f, AppSettings.getGraphBoundsMaxY(activity), 0);
        // Unlocked, they bound zooming; the screen shows them as its bounds when opened again.
        GraphView graph = Host.launch().get().findViewById(R.id.Graph);
        assertEquals(12.5, graph.getViewport().getMaxX(false), 0);
        assertEquals(-4, graph.getViewport().getMinY(false), 0);
        assertEquals(8, graph.getViewport().getMaxY(false), 0);

        // A field left empty is refused, and what it would have replaced stays.
        pick(activity, R.id.menu_set_bounds);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_x_max)).setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("Please enter a number", ShadowToast.getTextOfLatestToast());
        assertEquals(12.5f, AppSettings.getGraphBoundsMaxX(activity), 0);
    }

    @Test
    public void autoScrollToggles() {
        MainActivity activity = Host.launch().get();
        assertFalse(activity.isAutoScrollX());
        pick(activity, R.id.menu_auto_scroll_x);
        assertTrue(activity.isAutoScrollX());
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_auto_scroll_x).isChecked());
        pick(activity, R.id.menu_auto_scroll_x);
        assertFalse(activity.isAutoScrollX());
    }
}
