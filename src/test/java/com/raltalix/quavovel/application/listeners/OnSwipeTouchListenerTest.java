/*
 * Feeds synthetic down, move and up touches to an OnSwipeTouchListener whose two callbacks append
 * R or L to a shared buffer, so the buffer records the recognised swipes in order. Of the four
 * gestures only the two long horizontal ones may add a letter; the vertical one and the short one
 * must leave no mark.
 */
package com.raltalix.quavovel.application.listeners;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A horizontal fling pages the session calendar: right = previous month, left = next month.
 */
@RunWith(RobolectricTestRunner.class)
public class OnSwipeTouchListenerTest {

    private final StringBuilder swipes = new StringBuilder();
    private final OnSwipeTouchListener listener = new OnSwipeTouchListener(RuntimeEnvironment.getApplication()) {
        @Override
        public void onSwipeRight() {
            swipes.append('R');
        }

        @Override
        public void onSwipeLeft() {
            swipes.append('L');
        }
    };

    /**
     * All three events share the down time t and are stamped t, t+10 and t+20, so each gesture
     * lasts 20 ms; the move sits at the midpoint so the path is a straight line.
     */
    private void fling(float x0, float y0, float x1, float y1) {
        View v = new View(RuntimeEnvironment.getApplication());
        long t = SystemClock.uptimeMillis();
        listener.onTouch(v, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        listener.onTouch(v, MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        listener.onTouch(v, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void horizontalFlingsGiveTheirDirectionOthersAreIgnored() {
        fling(100, 200, 400, 210);   // right
        fling(400, 200, 100, 190);   // left
        fling(200, 100, 210, 400);   // vertical
        fling(200, 200, 250, 200);   // too short
        assertEquals("RL", swipes.toString());
    }
}
