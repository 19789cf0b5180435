/*
 * Checks TouchpadView gestures on the Bluetooth path by reading the reports HidDeviceShadow
 * records, each a byte array of buttons, x, y and wheel. setUp sets mode 2 so MainActivity shows
 * the touchpad and turns tap-to-click on. It then connects the shadow host and clears the reports,
 * so each test sees only the reports its own touches cause. Multi-finger gestures go through
 * TestApp.fingers with pointer ids 0, 1 and 2, and after changing a pref a test calls
 * refreshSettings so the view picks it up.
 */
package com.dradarix.touch;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HidDeviceShadow.class)
public class TouchpadViewTest {
    private Application app;
    private MainActivity main;
    private HidDeviceShadow bt;
    private TouchpadView pad;

    @Before public void setUp() {
        app = TestApp.fresh();
        bt = HidDeviceShadow.install(app);
        Prefs.setMode(app, 2);
        Prefs.setTapToClick(app, true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        pad = ReflectionHelpers.getField(main, "touchpadView");
        assertEquals(View.VISIBLE, pad.getVisibility());
        bt.connectHost();
        // Clears anything sent while connecting.
        bt.reports.clear();
    }

    private void fingers(int action, float... xy) { TestApp.fingers(pad, action, xy); }

    private void twoFingersDown() {
        fingers(MotionEvent.ACTION_DOWN, 100, 40);
        // The second finger sits 40 px right of the first, both at y 40; SECOND_DOWN carries
        // pointer index 1.
        fingers(TestApp.SECOND_DOWN, 100, 40, 140, 40);
    }

    private void twoFingerTap() {
        twoFingersDown();
        fingers(TestApp.SECOND_UP, 100, 40, 140, 40);
        fingers(MotionEvent.ACTION_UP, 100, 40);
    }

    private int sum(int index) {
        int s = 0;
        // Movement may be split across several reports, so totals are compared: index 0 holds
        // buttons, 1 x, 2 y and 3 wheel.
        for (byte[] r : bt.reports) s += r[index];
        return s;
    }

    @Test public void dragMovesThePointerAndATapClicks() {
        // Flushing first writes any pending swipe count, so the baseline read from Stats is
        // complete.
        Stats.flushPending();
        int swipes = Stats.get(app, Stats.today(), "swipe");
        TestApp.touch(pad, MotionEvent.ACTION_DOWN, 100, 70);
        TestApp.touch(pad, MotionEvent.ACTION_MOVE, 130, 50);
        TestApp.touch(pad, MotionEvent.ACTION_MOVE, 200, 30);
        TestApp.touch(pad, MotionEvent.ACTION_UP, 200, 30);
        // 100 px right and 40 px up at the default sensitivity 1.5, no button held, no click after it.
        assertEquals(150, sum(1));
        // From 100 to 200 and from 70 to 30: 100 × 1.5 = 150 and -40 × 1.5 = -60.
        assertEquals(-60, sum(2));
        assertEquals(0, sum(0));
        Stats.flushPending();
        // One drag counts as one swipe once flushed.
        assertEquals(swipes + 1, Stats.get(app, Stats.today(), "swipe"));

        bt.reports.clear();
        TestApp.touch(pad, MotionEvent.ACTION_DOWN, 50, 50);
        TestApp.touch(pad, MotionEvent.ACTION_UP, 50, 50);
        // A tap without movement sends exactly a button-1 press and then a release.
        assertEquals(2, bt.reports.size());
        assertArrayEquals(new byte[] { 1, 0, 0, 0 }, bt.reports.get(0));
        assertArrayEquals(new byte[] { 0, 0, 0, 0 }, bt.reports.get(1));
    }

    @Test public void twoFingersScrollAndRightClick() {
        // 36 px down is three 12 dp notches; down scrolls back unless inverted.
        twoFingersDown();
        fingers(MotionEvent.ACTION_MOVE, 100, 76, 140, 76);
        fingers(TestApp.SECOND_UP, 100, 76, 140, 76);
        fingers(MotionEvent.ACTION_UP, 100, 76);
        // The fingers move from y 40 to 76; three notches back give -3 on the wheel byte and no
        // pointer motion.
        assertEquals(-3, sum(3));
        assertEquals(0, sum(1) + sum(2));

        Prefs.setInvertScroll(app, true);
        pad.refreshSettings();
        bt.reports.clear();
        twoFingersDown();
        fingers(MotionEvent.ACTION_MOVE, 100, 76, 140, 76);
        assertEquals(3, sum(3));
        // CANCEL ends this gesture before the reports are cleared for the tap.
        fingers(MotionEvent.ACTION_CANCEL, 100, 76, 140, 76);

        bt.reports.clear();
        twoFingerTap();
        assertEquals(2, bt.reports.size());
        // A two-finger tap sends a press with bit value 2, then a release.
        assertArrayEquals(new byte[] { 2, 0, 0, 0 }, bt.reports.get(0));
        assertArrayEquals(new byte[] { 0, 0, 0, 0 }, bt.reports.get(1));
    }

    @Test public void holdingLeftOnTheKeyboardScreensTouchpadDragsWithButtonOneHeld() {
        KeyboardPadActivity kb = Robolectric.buildActivity(KeyboardPadActivity.class).setup().get();
        bt.connectHost();
        TestApp.find(kb.getWindow().getDecorView(), app.getString(R.string.panel_touchpad)).performClick();
        ShadowLooper.idleMainLooper();
        pad = ReflectionHelpers.getField(kb, "touchpadView");
        // A point a quarter of the width in and 40 dp above the bottom, where a held finger
        // presses button 1, as the reports below show.
        float lx = pad.getWidth() / 4f, ly = pad.getHeight() - Ui.dpf(app, 40);
        bt.reports.clear();
        fingers(MotionEvent.ACTION_DOWN, lx, ly);
        fingers(TestApp.SECOND_DOWN, lx, ly, 100, 100);
        fingers(MotionEvent.ACTION_MOVE, lx, ly, 130, 80);
        fingers(TestApp.SECOND_UP, lx, ly, 130, 80);
        fingers(MotionEvent.ACTION_UP, lx, ly);
        // Held, moved 30 px right and 20 up at the default sensitivity 1.5 with it held, released.
        assertEquals(3, bt.reports.size());
        assertArrayEquals(new byte[] { 1, 0, 0, 0 }, bt.reports.get(0));
        // 30 × 1.5 = 45 and -20 × 1.5 = -30, sent with button 1 still set.
        assertArrayEquals(new byte[] { 1, 45, -30, 0 }, bt.reports.get(1));
        assertArrayEquals(new byte[] { 0, 0, 0, 0 }, bt.reports.get(2));
    }

    @Test public void tapWithoutTapToClickSendsNothingAndThreeFingersGoBackToTheGamepad() {
        Prefs.setTapToClick(app, false);
        pad.refreshSettings();
        TestApp.touch(pad, MotionEvent.ACTION_DOWN, 50, 50);
        TestApp.touch(pad, MotionEvent.ACTION_UP, 50, 50);
        // With tap-to-click off, the same tap sends no report.
        assertTrue(bt.reports.isEmpty());

        twoFingersDown();
        // The third finger's down carries pointer index 2 through the shift.
        fingers(MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 40, 140, 40, 180, 40);
        fingers(MotionEvent.ACTION_UP, 100, 40);
        assertEquals(View.GONE, pad.getVisibility());
        // Three fingers hide the touchpad and switch the saved mode from 2 to 1.
        assertEquals(1, Prefs.mode(app));
    }
}
