/*
 * Checks what HidManager registers and sends, with HidDeviceShadow standing as the Bluetooth HID
 * device and a local UDP socket standing as the WiFi host. HidDeviceShadow.install gives each test
 * a recorder of the registered descriptor, the registration count and the sent reports, and
 * connectHost acts as the PC connecting. Most tests reach the manager through the gamepad or
 * keyboard page by touching views and reading the report bytes. The last test drives
 * HidManager.create directly and switches modes on it.
 */
package com.dradarix.touch;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HidDeviceShadow.class)
public class HidManagerTest {
    private Application app;

    @Before public void setUp() { app = TestApp.fresh(); }

    /**
     * Queued looper work runs before the view is returned, so the page has finished starting; by
     * then it has already registered once with the shadow.
     */
    private GamepadView openGamepad() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return ReflectionHelpers.getField(a, "gamepadView");
    }

    /** Presses A, then drags the left stick fully right, returning the report after each. */
    private byte[][] pressAndSteer(GamepadView pad, java.util.function.Supplier<byte[]> last) {
        // The first report is taken while A is still down, and the finger lifts before the stick
        // is touched.
        TestApp.touch(pad, MotionEvent.ACTION_DOWN, TestApp.f(pad, "btnCx", 0), TestApp.f(pad, "btnCy", 0));
        byte[] afterPress = last.get();
        TestApp.touch(pad, MotionEvent.ACTION_UP, TestApp.f(pad, "btnCx", 0), TestApp.f(pad, "btnCy", 0));
        float cx = TestApp.f(pad, "lstickCx"), cy = TestApp.f(pad, "lstickCy"), r = TestApp.f(pad, "lStickR");
        TestApp.touch(pad, MotionEvent.ACTION_DOWN, cx, cy);
        // Moving two stick radii right puts the finger past the stick's edge, so the second report
        // carries the full right deflection with A released.
        TestApp.touch(pad, MotionEvent.ACTION_MOVE, cx + r * 2, cy);
        return new byte[][] { afterPress, last.get() };
    }

    @Test public void gamepadPageSendsBluetoothReports() {
        HidDeviceShadow bt = HidDeviceShadow.install(app);
        GamepadView pad = openGamepad();
        // Opening the gamepad page registers the gamepad descriptor before any host connects.
        assertArrayEquals(HidManagerBt.GAMEPAD_DESCRIPTOR, bt.descriptor);
        bt.connectHost();
        ShadowLooper.idleMainLooper();
        // The status line turns green once the PC connects.
        android.widget.TextView dot = ReflectionHelpers.getField(pad.getContext(), "statusDot");
        assertEquals(0xFF3DDC97, dot.getCurrentTextColor());
        byte[][] r = pressAndSteer(pad, bt::last);
        // A is button 1: bit 0 of the first byte; hat neutral; sticks centred.
        assertArrayEquals(new byte[] { 1, 0, 15, 0, 0, 0, 0 }, r[0]);
        // After the drag, byte 0 holds no buttons, byte 3 (left stick X) is at its maximum of 127
        // and byte 4 (Y) is still centred at 0.
        assertEquals(0, r[1][0]);
        assertEquals(127, r[1][3]);
        assertEquals(0, r[1][4]);
    }

    @Test public void aReturningPcTakesTheGamepadPageToItsLastKeyboardPage() {
        HidDeviceShadow bt = HidDeviceShadow.install(app);
        // Stores mode 3 for this host; mode 3 is the keyboard mode, as the descriptor check below
        // and the mouse and keyboard test show.
        Prefs.setHostMode(app, "00:11:22:33:44:55", 3);
        GamepadView pad = openGamepad();
        bt.connectHost();
        ShadowLooper.idleMainLooper();
        android.view.View kbd = ReflectionHelpers.getField(pad.getContext(), "keyboardView");
        assertEquals(android.view.View.VISIBLE, kbd.getVisibility());
        assertEquals(android.view.View.GONE, pad.getVisibility());
        // Switching to the keyboard page registers again with the keyboard descriptor.
        assertArrayEquals(HidManagerBt.KEYBOARD_DESCRIPTOR, bt.descriptor);
        bt.reports.clear();
        TestApp.find(kbd, "Esc").performClick();
        // The keyboard report has 8 bytes: modifiers, a reserved byte, then up to six keys; 41 is
        // the HID usage for Escape.
        assertArrayEquals(new byte[] { 0, 0, 41, 0, 0, 0, 0, 0 }, bt.reports.get(0));
    }

    @Test public void aRefusedRegistrationIsRetriedEveryTwoSecondsFiveTimesThenGivesUp() {
        HidDeviceShadow bt = HidDeviceShadow.install(app);
        // Every registration is refused from here on, including the first one.
        bt.refuse = true;
        GamepadView pad = openGamepad();
        assertEquals(1, bt.registrations);
        // The first retry comes 2 s later and is refused too; the next follows 2 s after it, once.
        ShadowLooper.idleMainLooper(4500, TimeUnit.MILLISECONDS);
        // At 4.5 s there have been 3 attempts: the first one plus retries at 2 s and 4 s.
        assertEquals(3, bt.registrations);
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        // After 30 s more the count stops at 6, which is the first registration and five retries;
        // none come after that.
        assertEquals(6, bt.registrations);
        android.widget.TextView status = ReflectionHelpers.getField(pad.getContext(), "statusText");
        assertTrue(status.getText().toString().startsWith("自动重连未成功"));
    }

    @Test public void wifiSendsTheSamePayloadThroughNetManager() throws Exception {
        // Port 0 lets the system pick a free port; the socket stands as the PC and is closed when
        // the test ends.
        try (DatagramSocket pc = new DatagramSocket(0)) {
            Prefs.setConnType(app, Prefs.CONN_WIFI);
            Prefs.setNetHost(app, "127.0.0.1");
            Prefs.setNetPort(app, pc.getLocalPort());
            HidDeviceShadow bt = HidDeviceShadow.install(app);
            GamepadView pad = openGamepad();
            // NetManager looks the host up at most once per 2 s of the app's clock.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
            // Each report is read by draining the socket and keeping the newest gamepad packet; a
            // socket error fails the test.
            byte[][] r = pressAndSteer(pad, () -> {
                try { return gamepadPacket(pc); } catch (Exception e) { throw new AssertionError(e); }
            });
            // The same 7-byte payload as in the Bluetooth test, with A down.
            assertArrayEquals(new byte[] { 1, 0, 15, 0, 0, 0, 0 }, r[0]);
            assertEquals(127, r[1][3]);
            assertTrue("nothing goes out over Bluetooth on the WiFi channel", bt.reports.isEmpty());
        }
    }

    /** The payload of the newest gamepad packet (type 1) after the 8-byte PPAD header. */
    private static byte[] gamepadPacket(DatagramSocket pc) throws Exception {
        // buf is reused for every receive, so the payload is copied out before the next packet can
        // overwrite it.
        byte[] buf = new byte[64], last = null;
        // The first packet may take up to 3 s; after any packet arrives, 500 ms of silence ends
        // the loop.
        pc.setSoTimeout(3000);
        try {
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                pc.receive(p);
                // Only packets with the PPAD magic and a type byte at index 5 equal to
                // TYPE_GAMEPAD are kept; other packets are read and dropped.
                if (new String(buf, 0, 4, "US-ASCII").equals("PPAD") && buf[5] == NetManager.TYPE_GAMEPAD)
                    last = Arrays.copyOfRange(buf, 8, p.getLength());
                pc.setSoTimeout(500);
            }
        } catch (java.net.SocketTimeoutException drained) {
            // The timeout is the normal way out; if no gamepad packet arrived, null is returned.
            return last;
        }
    }

    @Test public void mouseAndKeyboardReportsFollowTheirDescriptors() {
        HidDeviceShadow bt = HidDeviceShadow.install(app);
        // A manager made without a page; mode 2, set before start, makes start register the mouse
        // descriptor.
        HidManager hid = HidManager.create(app, null);
        hid.setMode(2);
        hid.start();
        ShadowLooper.idleMainLooper();
        assertArrayEquals(HidManagerBt.MOUSE_DESCRIPTOR, bt.descriptor);
        bt.connectHost();
        // Moves past the report's ±127 range are clamped, not wrapped.
        hid.sendMouse(1, 300, -300, -2);
        // Mouse report: buttons, X, Y, wheel; 300 becomes 127 and -300 becomes -127, while the
        // wheel's -2 passes through unchanged.
        assertArrayEquals(new byte[] { 1, 127, -127, -2 }, bt.last());
        hid.setMode(3);
        // Changing the mode on a running manager registers the new descriptor at once, and the
        // host is connected again before sending.
        assertArrayEquals(HidManagerBt.KEYBOARD_DESCRIPTOR, bt.descriptor);
        bt.connectHost();
        // Only six keys fit; no keys sends an all-up report.
        hid.sendKeyboard(0x02, new int[] { 4, 5, 6, 7, 8, 9, 10 });
        // Modifier 0x02 lands in byte 0 and byte 1 stays 0; of the seven keys 4 to 10, only 4 to 9
        // are sent and 10 is dropped.
        assertArrayEquals(new byte[] { 2, 0, 4, 5, 6, 7, 8, 9 }, bt.last());
        hid.sendKeyboard(0, null);
        assertArrayEquals(new byte[8], bt.last());
    }
}
