/*
 * Drives the button layout editor under Robolectric and checks that its edits reach the gamepad
 * page. Each test builds a new MainActivity or ButtonLayoutActivity and reads GamepadView's
 * per-button centre and radius arrays through TestApp.f. It feeds in synthetic touches through
 * TestApp and presses the editor's text buttons, found by label. Saved and reset layouts are
 * stored, so building a new main page with mainPad() is how a test sees the result. The last test
 * calls GamepadLayout directly.
 */
package com.dradarix.touch;

import android.app.Application;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
// A phone-sized portrait screen: the gamepad page is taller than wide, so it draws the portrait
// layout that the editor opens with.
@Config(qualifiers = "w360dp-h780dp")
public class ButtonLayoutActivityTest {
    /**
     * Taken from TestApp.fresh() before every test and used for string resources and stored
     * settings.
     */
    private Application app;

    @Before public void setUp() { app = TestApp.fresh(); }

    /**
     * Builds and resumes the main page and runs queued main-looper tasks before returning the
     * private gamepadView field, so anything the page posts on start has already happened.
     */
    private static GamepadView mainPad() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return ReflectionHelpers.getField(a, "gamepadView");
    }

    private static ButtonLayoutActivity editor() {
        return Robolectric.buildActivity(ButtonLayoutActivity.class).setup().get();
    }

    @Test public void draggedButtonIsSavedDrawnOnTheGamepadPageAndReset() {
        GamepadView before = mainPad();
        // Index 0 is the A button; its centre on the main page is kept so the reset can be checked
        // against it.
        float x0 = TestApp.f(before, "btnCx", 0), y0 = TestApp.f(before, "btnCy", 0);
        ButtonLayoutActivity ed = editor();
        GamepadView pad = ReflectionHelpers.getField(ed, "pad");
        float x = TestApp.f(pad, "btnCx", 0), y = TestApp.f(pad, "btnCy", 0);
        // A long press selects A; the same finger then drags it up and left.
        TestApp.touch(pad, MotionEvent.ACTION_DOWN, x, y);
        // The looper clock moves on 450 ms while the finger stays down; without this hold the
        // following move would not carry A.
        ShadowLooper.idleMainLooper(450, TimeUnit.MILLISECONDS);
        TestApp.touch(pad, MotionEvent.ACTION_MOVE, x - 40, y - 30);
        TestApp.touch(pad, MotionEvent.ACTION_UP, x - 40, y - 30);
        // The centre follows the finger one to one: 40 px left gives x - 40, to within half a
        // pixel.
        assertEquals(x - 40, TestApp.f(pad, "btnCx", 0), 0.5f);
        // Pressing 保存 stores the layout, shows the preset_saved toast and finishes the editor.
        TestApp.find(ed.getWindow().getDecorView(), "保存").performClick();
        assertEquals(app.getString(R.string.preset_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(ed.isFinishing());

        // A new main page loads the saved layout; the check only asks that both axes moved more
        // than 10 px up and left, not by the exact 40 and 30 from the editor.
        GamepadView moved = mainPad();
        assertTrue(TestApp.f(moved, "btnCx", 0) < x0 - 10);
        assertTrue(TestApp.f(moved, "btnCy", 0) < y0 - 10);

        ButtonLayoutActivity again = editor();
        // 重置 needs no save: the next main page is back at the first centres to within 0.01.
        TestApp.find(again.getWindow().getDecorView(), "重置").performClick();
        GamepadView reset = mainPad();
        assertEquals(x0, TestApp.f(reset, "btnCx", 0), 0.01f);
        assertEquals(y0, TestApp.f(reset, "btnCy", 0), 0.01f);
    }

    /**
     * This test alone runs on a denser 360x800 dp screen.
     */
    @Config(qualifiers = "w360dp-h800dp-xxhdpi")
    @Test public void pinchedButtonIsSavedWhenItsFingersLift() {
        // Index 1 is B; its radius before editing is the baseline for the 1.5x check.
        float r = TestApp.f(mainPad(), "btnR", 1);
        ButtonLayoutActivity ed = editor();
        GamepadView pad = ReflectionHelpers.getField(ed, "pad");
        float x = TestApp.f(pad, "btnCx", 1), y = TestApp.f(pad, "btnCy", 1);
        // A long press selects B; a second finger pinches it to 1.5x, then both lift.
        TestApp.touch(pad, MotionEvent.ACTION_DOWN, x, y);
        ShadowLooper.idleMainLooper(450, TimeUnit.MILLISECONDS);
        // The second finger lands 100 px right of the first and then moves to 150 px, so the
        // spread grows by 150 / 100 = 1.5; the saved radius is checked against r * 1.5 within 0.1.
        TestApp.fingers(pad, TestApp.SECOND_DOWN, x, y, x + 100, y);
        TestApp.fingers(pad, MotionEvent.ACTION_MOVE, x, y, x + 150, y);
        TestApp.fingers(pad, TestApp.SECOND_UP, x, y, x + 150, y);
        TestApp.touch(pad, MotionEvent.ACTION_UP, x, y);
        TestApp.find(ed.getWindow().getDecorView(), "保存").performClick();
        assertEquals(r * 1.5f, TestApp.f(mainPad(), "btnR", 1), 0.1f);
    }

    @Test public void remapTapsSourceThenTarget() {
        ButtonLayoutActivity ed = editor();
        GamepadView pad = ReflectionHelpers.getField(ed, "pad");
        // Pressing the button labelled 改键：关 switches the editor to remapping before the taps.
        TestApp.find(ed.getWindow().getDecorView(), "改键：关").performClick();
        // Each button gets a short down and up at its centre: A (0) first as the source, then B
        // (1) as the target.
        for (int b : new int[] { 0, 1 }) {
            TestApp.touch(pad, MotionEvent.ACTION_DOWN, TestApp.f(pad, "btnCx", b), TestApp.f(pad, "btnCy", b));
            TestApp.touch(pad, MotionEvent.ACTION_UP, TestApp.f(pad, "btnCx", b), TestApp.f(pad, "btnCy", b));
        }
        // Screen A now sends B's button bit; the layout itself is untouched.
        assertEquals(1, Prefs.mapping(app, 0)[0]);
        // Remapping writes only the mapping; no layout.portrait.0 entry appears in app_prefs.
        assertFalse(app.getSharedPreferences("app_prefs", 0).contains("layout.portrait.0"));
    }

    @Test public void layoutsAreKeptPerOrientationAndProfile() {
        // The boolean picks the orientation and the int picks the profile; only profile 1 of one
        // orientation is changed and saved.
        GamepadLayout l = GamepadLayout.load(app, true, 1);
        l.dx[3] = 0.5f;
        l.lsScale = 1.4f;
        l.save(app, true, 1);
        assertEquals(0.5f, GamepadLayout.load(app, true, 1).dx[3], 0f);
        assertEquals(1.4f, GamepadLayout.load(app, true, 1).lsScale, 0f);
        // The same slot in the other orientation, and in profile 0, still reads the default 0.
        assertEquals(0f, GamepadLayout.load(app, false, 1).dx[3], 0f);
        assertEquals(0f, GamepadLayout.load(app, true, 0).dx[3], 0f);
        // reset returns the stick scale to its default of 1.
        GamepadLayout.reset(app);
        assertEquals(1f, GamepadLayout.load(app, true, 1).lsScale, 0f);
    }
}
