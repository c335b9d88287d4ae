/*
 * Shows a popup menu for the graph, inflated from R.menu.graph and anchored to a given view. open
 * refreshes the auto-scroll item from the activity before each show. The sample-rate and bounds
 * items open activity popups and close the menu. Any other item, including auto-scroll after it is
 * toggled, reopens the menu so it stays visible.
 */
package com.synoto.synoto.util;

import android.os.Build;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.synoto.synoto.MainActivity;
import com.synoto.synoto.R;

public class GraphContextMenu extends PopupMenu implements PopupMenu.OnMenuItemClickListener {
    MainActivity activity;
    private final MenuItem mScroll;

    public GraphContextMenu(MainActivity activity, View anchor) {
        super(activity, anchor, Gravity.RIGHT);
        getMenuInflater().inflate(R.menu.graph, getMenu());
        this.activity = activity;
        mScroll = getMenu().findItem(R.id.menu_auto_scroll_x);
        setOnMenuItemClickListener(this);
    }

    /**
     * The auto-scroll item is disabled while the X axis is locked.
     */
    public void open() {
        mScroll.setChecked(activity.isAutoScrollX());
        mScroll.setEnabled(!activity.isLockXaxis());
        show();
    }

    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_set_sample_rate:
                activity.openSetSampleRatePopup();
                return false;
            case R.id.menu_set_bounds:
                activity.openSetGraphBoundsPopup();
                return false;
            case R.id.menu_auto_scroll_x:
                // The checked state was set in open, so negating it toggles the setting. This case
                // has no break, so the default branch runs next.
                activity.setAutoScrollX(!menuItem.isChecked());
            default:
                // attach a collapsible dummy action view and reopen the menu so it stays visible
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                menuItem.setActionView(new View(activity));
                menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // Returning false from either callback suppresses the expand and the
                        // collapse.
                        return false;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        return false;
                    }
                });

                open();
                // Returns true only below API level 23.
                return Build.VERSION.SDK_INT < 23;
        }
    }
}
