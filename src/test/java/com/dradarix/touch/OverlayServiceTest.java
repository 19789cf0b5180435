/*
 * Exercises OverlayService's floating window: its gamepad pad and its local touchpad, which moves
 * its own cursor and sends taps, drags and scrolls as gestures through LocalInputService. setUp
 * opens the overlay from SettingsActivity and keeps the service controller, the root view and the
 * touchpad, and tearDown destroys the service. Gestures are read from the accessibility shadow's
 * dispatch list and compared by the bounds of their first stroke. The root window's
 * FLAG_NOT_TOUCHABLE bit shows whether touches pass through to what lies below. The last test
 * rebuilds the overlay on a phone screen with the Bluetooth HID shadow.
 */
package com.dradarix.touch;

import android.accessibilityservice.GestureDescription;
import android.app.Application;
import android.content.Intent;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAccessibilityService.GestureDispatch;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {
    private Application app;
    private ServiceController<OverlayService> overlay;
    private View root;
    private LocalTouchpadView pad;

    /** Opens the overlay from the settings screen's 悬浮窗 entry, as the user does. */
    @Before public void setUp() {
        app = TestApp.fresh();
        // Overlay permission is granted up front so that the 打开 entry starts the service.
        ShadowSettings.setCanDrawOverlays(true);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestApp.find(s.getWindow().getDecorView(), "打开").performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OverlayService.class.getName(), started.getComponent().getClassName());
        // The service is only created, from the same intent the settings screen sent; its root and
        // touchpad fields are already set right after create.
        overlay = Robolectric.buildService(OverlayService.class, started).create();
        root = ReflectionHelpers.getField(overlay.get(), "root");
        pad = ReflectionHelpers.getField(overlay.get(), "localPad");
    }

    @After public void tearDown() { overlay.destroy(); }

    /**
     * Builds and connects the accessibility service; until this runs, a tap on the touchpad only
     * brings the error toast.
     */
    private LocalInputService accessibilityOn() {
        LocalInputService a11y = Robolectric.setupService(LocalInputService.class);
        a11y.onServiceConnected();
        return a11y;
    }

    private boolean passingThrough() {
        // True while the overlay window lets touches through to what lies below it.
        return (((WindowManager.LayoutParams) root.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0;
    }

    /**
     * Bounds of the first stroke's path in gesture i: a tap gives a zero-width box, and a swipe
     * spans its start and end.
     */
    private RectF strokeBounds(List<?> dispatched, int i) {
        GestureDescription g = ((GestureDispatch) dispatched.get(i)).description();
        RectF r = new RectF();
        g.getStroke(0).getPath().computeBounds(r, true);
        return r;
    }

    /**
     * cx and cy are the touchpad's cursor coordinates, where the gestures are placed.
     */
    private float cursor(String axis) { return TestApp.f(pad, axis); }

    @Test public void aTapOnTheLocalTouchpadDispatchesAGestureThroughTheAccessibilityService() {
        assertTrue(root.isAttachedToWindow());
        assertEquals(View.VISIBLE, ((View) ReflectionHelpers.getField(overlay.get(), "pad")).getVisibility());
        TestApp.find(root, "触摸板").performClick();
        assertEquals(View.VISIBLE, pad.getVisibility());
        // The other injection route reports NONE, so the tap has to go through the accessibility
        // service.
        assertEquals(ShizukuHelper.NONE, ShizukuHelper.status());
        LocalInputService a11y = accessibilityOn();

        TestApp.touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
        TestApp.touch(pad, MotionEvent.ACTION_UP, 100, 100);
        // Right after the tap the window lets touches through, and within another 500 ms after the
        // gesture goes out it takes them back.
        assertTrue(passingThrough());
        // The gesture goes out only after 100 ms of looper time.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        List<?> sent = shadowOf(a11y).getGesturesDispatched();
        assertEquals(1, sent.size());
        // A tap at the cursor, which starts in the middle of the screen.
        RectF r = strokeBounds(sent, 0);
        assertEquals(cursor("cx"), r.left, 0.01);
        assertEquals(cursor("cy"), r.top, 0.01);
        assertEquals(r.left, r.right, 0.01);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(passingThrough());
    }

    @Test public void theCursorFollowsTheFingerAndAHeldFingerDrags() {
        TestApp.find(root, "触摸板").performClick();
        // No way to inject yet: the user is told, and the overlay keeps its touches.
        TestApp.touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
        TestApp.touch(pad, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(app.getString(R.string.err_a11y_perm), ShadowToast.getTextOfLatestToast());
        assertFalse(passingThrough());

        LocalInputService a11y = accessibilityOn();
        // Sensitivity 2 doubles finger motion, so a move of (+30, -20) shifts the cursor by (+60,
        // -40).
        Prefs.setTouchpadSens(app, 2f);
        float x0 = cursor("cx"), y0 = cursor("cy");
        TestApp.touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
        TestApp.touch(pad, MotionEvent.ACTION_MOVE, 130, 80);
        TestApp.touch(pad, MotionEvent.ACTION_UP, 130, 80);
        assertEquals(x0 + 60, cursor("cx"), 0.01);
        assertEquals(y0 - 40, cursor("cy"), 0.01);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Plain moves only move the cursor; no gesture is sent for them.
        assertEquals(0, shadowOf(a11y).getGesturesDispatched().size());

        TestApp.touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
        // Holding for 500 ms before moving turns the move into a drag that starts at the cursor.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        TestApp.touch(pad, MotionEvent.ACTION_MOVE, 120, 100);
        TestApp.touch(pad, MotionEvent.ACTION_UP, 120, 100);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        RectF r = strokeBounds(shadowOf(a11y).getGesturesDispatched(), 0);
        // The drag starts at the cursor where the last move left it, x0 + 60, and the 20 px move
        // doubled ends it 40 px further, at x0 + 100.
        assertEquals(x0 + 60, r.left, 0.01);
        assertEquals(x0 + 100, r.right, 0.01);
        assertEquals(y0 - 40, r.top, 0.01);
    }

    @Test public void twoFingersScrollAtTheCursorReversedWhenInverted() {
        TestApp.find(root, "触摸板").performClick();
        LocalInputService a11y = accessibilityOn();
        float y = cursor("cy");
        // The same two-finger move runs twice, first normal and then inverted, with 500 ms after
        // each for its scroll to be sent.
        for (boolean invert : new boolean[] { false, true }) {
            Prefs.setInvertScroll(app, invert);
            TestApp.fingers(pad, MotionEvent.ACTION_DOWN, 100, 100);
            TestApp.fingers(pad, TestApp.SECOND_DOWN, 100, 100, 140, 100);
            TestApp.fingers(pad, MotionEvent.ACTION_MOVE, 100, 60, 140, 60);
            TestApp.fingers(pad, TestApp.SECOND_UP, 100, 60, 140, 60);
            TestApp.fingers(pad, MotionEvent.ACTION_UP, 100, 60);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        // Fingers 40 px up scroll like a wheel turned up: a swipe down from the cursor, up when inverted.
        List<?> sent = shadowOf(a11y).getGesturesDispatched();
        assertEquals(2, sent.size());
        assertEquals(y, strokeBounds(sent, 0).top, 0.01);
        assertEquals(y + 40, strokeBounds(sent, 0).bottom, 0.01);
        assertEquals(y - 40, strokeBounds(sent, 1).top, 0.01);
        assertEquals(y, strokeBounds(sent, 1).bottom, 0.01);
    }

    /** Opened from the keyboard page on a 1080×2400 phone: both pads fit, and each sends under its own descriptor. */
    @Config(qualifiers = "w360dp-h800dp-xxhdpi", shadows = HidDeviceShadow.class)
    @Test public void onAPhoneTheOverlayShowsItsPadsAndSendsAsAGamepad() {
        // The overlay from setUp is destroyed and the static active manager cleared, so this test
        // starts over with the shadow installed before the keyboard page opens.
        overlay.destroy();
        HidManager.active = null;
        HidDeviceShadow bt = HidDeviceShadow.install(app);
        ActivityController<KeyboardPadActivity> kb = Robolectric.buildActivity(KeyboardPadActivity.class).setup();
        bt.connectHost();
        // With the keyboard page paused, the overlay built next registers the gamepad descriptor.
        kb.pause();
        overlay = Robolectric.buildService(OverlayService.class).create();
        root = ReflectionHelpers.getField(overlay.get(), "root");
        pad = ReflectionHelpers.getField(overlay.get(), "localPad");
        ShadowLooper.idleMainLooper();
        GamepadView gamepad = ReflectionHelpers.getField(overlay.get(), "pad");
        assertTrue(gamepad.getHeight() > 0);
        View close = TestApp.find(root, "✕");
        // The close button's right edge, measured in root coordinates, stays within the root's
        // width.
        assertTrue(close.getRight() + ((View) close.getParent()).getLeft() <= root.getWidth());
        assertArrayEquals(HidManagerBt.GAMEPAD_DESCRIPTOR, bt.descriptor);
        TestApp.touch(gamepad, MotionEvent.ACTION_DOWN, TestApp.f(gamepad, "btnCx", 0), TestApp.f(gamepad, "btnCy", 0));
        assertArrayEquals(new byte[] { 1, 0, 15, 0, 0, 0, 0 }, bt.last());

        TestApp.find(root, "触摸板").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(pad.getHeight() > 0);

        // Resuming the keyboard page switches HID back to the keyboard descriptor; 0x2b is Tab's
        // usage.
        kb.resume();
        assertArrayEquals(HidManagerBt.KEYBOARD_DESCRIPTOR, bt.descriptor);
        TestApp.find(kb.get().getWindow().getDecorView(), "Tab").performClick();
        assertArrayEquals(new byte[] { 0, 0, 0x2b, 0, 0, 0, 0, 0 }, bt.last());
    }
}
