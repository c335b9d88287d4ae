/*
 * Reads and writes the app's display and Bluetooth settings in the default SharedPreferences,
 * falling back to built-in defaults for any key not stored. Size and thickness settings are stored
 * as index strings "0", "1" or anything else; each maps to a raw size that is multiplied by the
 * display's scaledDensity to give pixels. Colors are stored as ints, graph bounds as floats, and
 * the sample rate as a BTSampleRate constant name. The reset methods remove keys so that the
 * getters return their defaults again, and all writes use commit, which saves synchronously on the
 * calling thread.
 */
package com.synoto.synoto.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

public class AppSettings {
    /**
     * Maps "0" to 8, "1" to 16 and every other integer, including negatives, to 24. For example,
     * the default "1" with a scaledDensity of 2.0 gives 32 px. A stored string that is not an
     * integer makes parseInt throw NumberFormatException.
     */
    public static int getGraphFontSize(Context context) {
        final int size = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("graph_labels_font_size", "1"));

        int fontSizeRaw;
        if (size == 0)
            fontSizeRaw = 8;
        else if (size == 1)
            fontSizeRaw = 16;
        else
            fontSizeRaw = 24;

        // scaledDensity includes the user's system font scale, and the int cast truncates, so 1.5
        // × 8 = 12.0 gives 12 but a fractional product rounds down.
        return (int) (context.getResources().getDisplayMetrics().scaledDensity * fontSizeRaw);
    }

    public static int getGraphLabelsColor(Context context) {
        // SharedPreferences.getInt throws ClassCastException if the key was stored with a non-int
        // type.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("graph_labels_color", Color.WHITE);
    }

    public static int getGraphGridColor(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("graph_grid_color", Color.WHITE);
    }

    public static int getGraphTitleColor(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("graph_title_font_color", Color.WHITE);
    }

    public static int getGraphBackgroundColor(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("graph_background_color", Color.parseColor("#393939"));
    }

    public static int getGraphSeriesLineColor(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("graph_series_line_color", Color.parseColor("#f4f600"));
    }

    public static int getDigitalFontColor(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("digit_font_color", Color.parseColor("#f4f600"));
    }

    /**
     * Uses the same 8/16/24 mapping as getGraphFontSize, but under its own key.
     */
    public static int getGraphTitleFontSize(Context context) {
        final int size = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("graph_title_font_size", "1"));

        int fontSizeRaw;
        if (size == 0)
            fontSizeRaw = 8;
        else if (size == 1)
            fontSizeRaw = 16;
        else
            fontSizeRaw = 24;

        return (int) (context.getResources().getDisplayMetrics().scaledDensity * fontSizeRaw);
    }

    /**
     * Uses a different scale of 9, 13 and 20, so the default "1" gives 13 × scaledDensity.
     */
    public static int getDigitalFontSize(Context context) {
        final int size = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("digit_font_size", "1"));

        int fontSizeRaw;
        if (size == 0)
            fontSizeRaw = 9;
        else if (size == 1)
            fontSizeRaw = 13;
        else
            fontSizeRaw = 20;

        return (int) (context.getResources().getDisplayMetrics().scaledDensity * fontSizeRaw);
    }

    /**
     * Thickness is scaled by scaledDensity, not density, so it also grows with the font scale. For
     * example, "0" at 3.0 gives 3 px and the default "1" gives 9 px.
     */
    public static int getGraphLineThickness(Context context) {
        final int size = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("graph_series_line_thickness", "1"));

        int thicknessRaw;
        if (size == 0)
            thicknessRaw = 1;
        else if (size == 1)
            thicknessRaw = 3;
        else
            thicknessRaw = 6;

        return (int) (context.getResources().getDisplayMetrics().scaledDensity * thicknessRaw);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text matches no constant name;
     * setBluetoothSampleRate stores name(), so the round trip holds.
     */
    public static BTSampleRate getBluetoothSampleRate(Context context) {
        return BTSampleRate.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("bluetooth_sample_rate", "RATE_100"));
    }

    /**
     * The defaults are 30 for max X, 0 for min Y and 30.5 for max Y; none of these bounds keys is
     * removed by resetGraphSettings.
     */
    public static float getGraphBoundsMaxX(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat("graph_bounds_max_x", 30);
    }

    public static float getGraphBoundsMinY(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat("graph_bounds_min_y", 0);
    }

    public static float getGraphBoundsMaxY(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat("graph_bounds_max_y", 30.5f);
    }

    /**
     * Removes the eight graph style keys; afterwards each style getter returns its default until a
     * new value is stored.
     */
    public static void resetGraphSettings(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.remove("graph_labels_font_size");
        editor.remove("graph_labels_color");
        editor.remove("graph_grid_color");
        editor.remove("graph_title_font_color");
        editor.remove("graph_background_color");
        editor.remove("graph_series_line_color");
        editor.remove("graph_title_font_size");
        editor.remove("graph_series_line_thickness");

        editor.commit();
    }

    /**
     * Clears only the two digital-display keys; the graph style and bounds stay as they are.
     */
    public static void resetDigitalSettings(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.remove("digit_font_size");
        editor.remove("digit_font_color");

        editor.commit();
    }

    /**
     * Each bounds setter commits on its own, so setting three bounds means three synchronous disk
     * writes.
     */
    public static void setGraphBoundsMaxX(Context context, float value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putFloat("graph_bounds_max_x", value)
                .commit();
    }

    public static void setGraphBoundsMinY(Context context, float value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putFloat("graph_bounds_min_y", value)
                .commit();
    }

    public static void setGraphBoundsMaxY(Context context, float value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putFloat("graph_bounds_max_y", value)
                .commit();
    }

    public static void setBluetoothSampleRate(Context context, BTSampleRate btSampleRate) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("bluetooth_sample_rate", btSampleRate.name())
                .commit();
    }
}
