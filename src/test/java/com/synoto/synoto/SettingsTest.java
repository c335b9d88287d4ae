/*
 * Drives SettingsActivity through its preference list and dialogs and checks what AppSettings
 * stores, that MainActivity applies the stored values when it resumes, and that each reset entry
 * restores only its own group. Sizes are chosen by row in a list dialog, colours by typing hex
 * into the colour picker's custom view. Expected pixel sizes are the chosen sp value times
 * scaledDensity, truncated to int.
 */
package com.synoto.synoto;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.synoto.synoto.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Finds the row by preference key rather than by position, so the test does not depend on the
     * list's order; a missing key fails with an AssertionError.
     */
    private static void tapPreference(SettingsActivity settings, String key) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
                Host.idle();
                return;
            }
        }
        throw new AssertionError(key + " is not listed");
    }

    private static void pickSize(SettingsActivity settings, String key, int row) {
        tapPreference(settings, key);
        // Size preferences open a platform AlertDialog; the row index picks an entry of its list.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, row, row);
        Host.idle();
    }

    private static void pickColour(SettingsActivity settings, String key, String hex) {
        tapPreference(settings, key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button switches the picker to its custom view, which holds the hex field;
        // Host.idle lets that view appear before it is looked up.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // "Custom"
        Host.idle();
        EditText hexField = dialog.findViewById(com.jaredrummler.android.colorpicker.R.id.cpv_hex);
        hexField.requestFocus();
        hexField.setText(hex);
        // The positive button commits the typed colour, so FF0000 is stored as Color.RED.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void pickedValuesAreAppliedOnResumeAndResetsRestoreTheirOwnDefaults() {
        ActivityController<MainActivity> main = Host.launch();
        TextView readout = main.get().findViewById(R.id.data_textview);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        pickColour(settings, "digit_font_color", "FF0000");
        pickSize(settings, "digit_font_size", 2);
        pickColour(settings, "graph_background_color", "0000FF");
        pickSize(settings, "graph_title_font_size", 0);
        assertEquals(Color.RED, AppSettings.getDigitalFontColor(settings));
        assertEquals(Color.BLUE, AppSettings.getGraphBackgroundColor(settings));
        float density = settings.getResources().getDisplayMetrics().scaledDensity;
        // Row 2 of the digit size list gives 20 sp; with a scaledDensity of 1.5, for example, that
        // is (int) 30.0 = 30 px.
        assertEquals((int) (20 * density), AppSettings.getDigitalFontSize(settings));

        // MainActivity stays running while settings change and takes the stored values only when
        // it resumes.
        main.pause().resume();
        assertEquals(Color.RED, readout.getCurrentTextColor());
        // getTextSize returns a float, so a tolerance of 1 allows for the int truncation.
        assertEquals((int) (20 * density), readout.getTextSize(), 1);
        GraphView graph = main.get().findViewById(R.id.Graph);
        // Row 0 of the title size list gives 8 sp.
        assertEquals((int) (8 * density), graph.getTitleTextSize(), 0);

        // graph_reset restores the graph colour #393939 and title size 16 sp, while the digit
        // colour chosen earlier stays red.
        tapPreference(settings, "graph_reset");
        assertEquals(Color.parseColor("#393939"), AppSettings.getGraphBackgroundColor(settings));
        assertEquals((int) (16 * density), AppSettings.getGraphTitleFontSize(settings));
        assertEquals(Color.RED, AppSettings.getDigitalFontColor(settings));

        // digital_reset restores the digit colour #f4f600 and size 13 sp.
        tapPreference(settings, "digital_reset");
        assertEquals(Color.parseColor("#f4f600"), AppSettings.getDigitalFontColor(settings));
        assertEquals((int) (13 * density), AppSettings.getDigitalFontSize(settings));
    }
}
