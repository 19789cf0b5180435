/*
 * Walks through the launcher's start wizard. The launch button opens a chain of dialogs that picks
 * a connection and then an input mode, stores both through Prefs and starts the matching activity.
 * Tests find options by their string resource text and click the row that holds that text. They
 * then build the started activity from the recorded intent to check what it shows or runs.
 */
package com.dradarix.touch;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private Application app;
    private LauncherActivity launcher;

    /**
     * Every test starts from a fresh app, with the launcher built and resumed.
     */
    @Before public void setUp() {
        app = TestApp.fresh();
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    /** Taps the wizard option whose title is the given string in the dialog now showing. */
    private void choose(int title) {
        // The title is a view inside the option row; the test clicks the row that holds it, not
        // the title itself.
        View t = TestApp.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(title));
        ((View) t.getParent()).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void launch() {
        TestApp.find(launcher.getWindow().getDecorView(), app.getString(R.string.btn_launch)).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test public void showsTheStartScreen() {
        View root = launcher.getWindow().getDecorView();
        assertNotNull(TestApp.find(root, app.getString(R.string.app_name)));
        // The launch button is the custom LaunchButton view.
        assertTrue(TestApp.find(root, app.getString(R.string.btn_launch)) instanceof LaunchButton);
    }

    @Test public void bluetoothAndGamepadOpenTheGamepadPage() {
        launch();
        choose(R.string.opt_conn_bluetooth);
        choose(R.string.opt_virtual_gamepad);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Prefs.CONN_BLUETOOTH, Prefs.connType(app));
        // Mode 1 is the gamepad mode.
        assertEquals(1, Prefs.mode(app));
        // The recorded intent is used to build the next page, and that page shows its gamepad.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, ((View) ReflectionHelpers.getField(main, "gamepadView")).getVisibility());
    }

    @Test public void lanAndKeyboardOpenTheKeyboardScreenOnWifi() {
        launch();
        choose(R.string.opt_conn_lan);
        AlertDialog wifi = (AlertDialog) ShadowDialog.getLatestDialog();
        // The step stays open until a host is given.
        wifi.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(wifi.isShowing());
        // The port field is found by its preset 8765 text, and the host field is the sibling just
        // before it.
        View port = TestApp.find(wifi.getWindow().getDecorView(), "8765");
        ViewGroup fields = (ViewGroup) port.getParent();
        EditText host = (EditText) fields.getChildAt(fields.indexOfChild(port) - 1);
        host.setText("127.0.0.1");
        wifi.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        choose(R.string.opt_virtual_keyboard);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(KeyboardPadActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Prefs.CONN_WIFI, Prefs.connType(app));
        assertEquals("127.0.0.1", Prefs.netHost(app));
        // Mode 3 is the keyboard mode.
        assertEquals(3, Prefs.mode(app));
        Robolectric.buildActivity(KeyboardPadActivity.class, next).setup();
        // Starting the keyboard page on the WiFi channel starts the shared NetManager with the
        // stored host; the test stops it at the end.
        NetManager net = NetManager.get(app);
        assertTrue(net.isRunning());
        assertEquals("127.0.0.1", net.getHost());
        net.stop();
    }
}
