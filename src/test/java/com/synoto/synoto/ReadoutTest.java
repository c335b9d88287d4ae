/*
 * Checks that tapping the digital readout enlarges it and makes its background opaque, and that
 * Back shrinks it again instead of closing the screen.
 */
package com.synoto.synoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ReadoutTest {
    @Test
    public void tapEnlargesReadoutAndBackShrinksIt() {
        MainActivity activity = Host.launch().get();
        TextView readout = activity.findViewById(R.id.data_textview);

        readout.performClick();
        // idleFor advances the main looper's clock by a second, so the enlarge animation runs to
        // its end before the view is measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(readout.getScaleX() > 1);
        // The colour differs only in alpha: 0xff when enlarged, 0xbb when back at normal size.
        assertEquals(0xff616161, ((ColorDrawable) readout.getBackground()).getColor());
        assertEquals(0, readout.getX(), 0);

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, readout.getScaleX(), 0);
        assertEquals(0xbb616161, ((ColorDrawable) readout.getBackground()).getColor());
        // Back is used up by shrinking the readout, so the activity does not finish.
        assertFalse(activity.isFinishing());
    }
}
