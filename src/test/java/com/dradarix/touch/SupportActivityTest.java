/*
 * Opens the support page from MainActivity's donate button and checks that the chosen payment
 * method's QR image and selected tab carry over through Prefs.donateMethod to the next opening. It
 * also checks that the group button opens GROUP_URL in a viewer.
 */
package com.dradarix.touch;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SupportActivityTest {
    private Application app;

    @Before public void setUp() { app = TestApp.fresh(); }

    private static SupportActivity open(Intent i) {
        return Robolectric.buildActivity(SupportActivity.class, i).setup().get();
    }

    private static int shownQr(Activity a) {
        ImageView qr = ReflectionHelpers.getField(a, "qr");
        // Robolectric's drawable shadow reports the resource id the image was loaded from, so the
        // test compares resource ids rather than pixels.
        return shadowOf(qr.getDrawable()).getCreatedFromResId();
    }

    @Test public void donateButtonOpensThePageWhoseMethodSwitchIsRemembered() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((View) ReflectionHelpers.getField(main, "btnDonate")).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SupportActivity.class.getName(), started.getComponent().getClassName());

        SupportActivity page = open(started);
        // With nothing saved, the first method's image shows.
        assertEquals(R.drawable.donate_alipay, shownQr(page));
        TestApp.find(page.getWindow().getDecorView(), "微信").performClick();
        assertEquals(R.drawable.donate_wechat, shownQr(page));
        // Switching stores method 1, which the next opening reads.
        assertEquals(1, Prefs.donateMethod(app));

        // The same Intent and a new instance, so the choice can come only from Prefs.
        SupportActivity again = open(started);
        assertEquals(R.drawable.donate_wechat, shownQr(again));
        assertTrue(TestApp.find(again.getWindow().getDecorView(), "微信").isSelected());
        TestApp.find(again.getWindow().getDecorView(), app.getString(R.string.ext_group_open)).performClick();
        Intent view = shadowOf(again).getNextStartedActivity();
        // ACTION_VIEW with the URL as data, handed to whatever app can show it.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(SupportActivity.GROUP_URL, view.getDataString());
    }
}
