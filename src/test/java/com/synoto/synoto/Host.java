package com.synoto.synoto;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part for the example and the tests: Robolectric stands in for Android, and
 * this starts the app and hands on what the system would (the bound service, menu taps, time).
 */
public final class Host {
    private Host() {
    }

    /**
     * Creates MainActivity with DataService bound to it, as Android does.
     */
    public static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        DataService service = Robolectric.buildService(DataService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DataService.class), service.onBind(null));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, while the app's own threads work.
     */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long until = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < until);
            Thread.sleep(5);
        }
    }

    /**
     * The options menu as the system prepares it before showing it.
     */
    public static Menu optionsMenu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    public static List<String> visibleEntries(Activity activity) {
        Menu menu = optionsMenu(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    /**
     * Taps an options menu entry; only a shown and enabled entry can be tapped.
     */
    public static void tap(Activity activity, int itemId) {
        MenuItem item = optionsMenu(activity).findItem(itemId);
        assertTrue(item.getTitle() + " is not shown", item.isVisible() && item.isEnabled());
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }
}
