/*
 * Presses four gamepad buttons on MainActivity, opens the stats page from its button and checks
 * that the summary line counts exactly four presses. TestApp.fresh first zeroes Stats' pending
 * counters, so presses from earlier tests in the JVM don't add to the total.
 */
package com.dradarix.touch;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatsActivityTest {
    /** A, B, X, A pressed on the gamepad page just before 统计 opens all count, the first one too. */
    @Test public void everyPressJustBeforeOpeningIsCounted() {
        Application app = TestApp.fresh();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GamepadView pad = ReflectionHelpers.getField(main, "gamepadView");
        // Button indexes 0, 1, 2 and 0 again, each a down and an up at its centre.
        for (int b : new int[] { 0, 1, 2, 0 }) {
            TestApp.touch(pad, MotionEvent.ACTION_DOWN, TestApp.f(pad, "btnCx", b), TestApp.f(pad, "btnCy", b));
            TestApp.touch(pad, MotionEvent.ACTION_UP, TestApp.f(pad, "btnCx", b), TestApp.f(pad, "btnCy", b));
        }
        TestApp.find(main.getWindow().getDecorView(), "统计").performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class, next).setup().get();
        // There is no link, swipe or typing in this test, so only the press count is non-zero.
        assertNotNull(TestApp.find(stats.getWindow().getDecorView(), "连接 0 分钟 · 按键 4 次 · 滑动 0 次 · 打字 0 次"));
    }
}
