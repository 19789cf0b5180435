/*
 * Runs the receiver program from stubs/PcReceiver.java as a child JVM on UDP port 8765 and drives
 * the app against it over loopback. setUp starts the process and a daemon thread that copies each
 * line it prints into the printed queue. awaitLine then consumes that queue, so each test reads
 * the receiver's lines in the order they were printed and drops any it skips. await pumps the
 * Robolectric main looper between wall-clock checks, which lets the app's posted work run while
 * the test waits. tearDown stops NetManager and then kills the process.
 */
package com.dradarix.touch;

import android.app.AlertDialog;
import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;

/** The app in LAN mode against stubs/PcReceiver.java, run as its own program on this machine. */
@RunWith(RobolectricTestRunner.class)
public class PcReceiverTest {
    private Application app;
    private Process receiver;
    /**
     * Filled by the reader thread and drained by awaitLine on the test thread; a blocking queue
     * lets the two share it without further locking.
     */
    private final LinkedBlockingQueue<String> printed = new LinkedBlockingQueue<>();

    @Before public void setUp() throws Exception {
        app = TestApp.fresh();
        // It announces itself to this machine's loopback address rather than to the broadcast one.
        receiver = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/PcReceiver.java", "8765", "127.0.0.1").redirectErrorStream(true).start();
        // redirectErrorStream merges stderr into this stream, so the receiver's compile errors or
        // exceptions also land in printed; the loop ends when the stream closes after destroy.
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(receiver.getInputStream(), "UTF-8"))) {
                for (String l; (l = r.readLine()) != null; ) printed.add(l);
            } catch (Exception ignored) {}
        });
        // Daemon, so a reader still blocked in readLine cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Blocks until the receiver has bound its socket, so the app's first packets are not sent
        // to a port nobody is listening on.
        awaitLine("receiver listening on UDP 8765");
    }

    @After public void tearDown() {
        NetManager.get(app).stop();
        // Ending the process closes its output, which lets the reader thread's loop finish.
        receiver.destroy();
    }

    /** Runs the app's main thread until the condition holds, for at most 20 s. */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // The condition is checked before the timeout, so one already true returns at once; the
        // 20000 ms use the wall clock, not the app's SystemClock, which Robolectric only moves
        // when told.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The receiver's next printed line that starts with the given text, skipping others. */
    private String awaitLine(String start) throws InterruptedException {
        // One-slot array so the lambda can hand back the matched line; lines that don't match are
        // polled and gone for good.
        String[] found = new String[1];
        await("receiver printing " + start, () -> {
            for (String l; (l = printed.poll()) != null; ) if (l.startsWith(start)) { found[0] = l; return true; }
            return false;
        });
        return found[0];
    }

    @Test public void appFindsTheReceiverConnectsAndItPrintsEachInput() throws Exception {
        Prefs.setConnType(app, Prefs.CONN_WIFI);
        Prefs.setMode(app, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no PC saved the WiFi dialog opens; its search finds the receiver and fills the host.
        AlertDialog wifi = (AlertDialog) ShadowDialog.getLatestDialog();
        View root = wifi.getWindow().getDecorView();
        TestApp.find(root, "自动搜索电脑").performClick();
        // The port field is found by its default text 8765, and the host field is taken as the
        // sibling just before it in the same parent.
        View port = TestApp.find(root, "8765");
        ViewGroup fields = (ViewGroup) port.getParent();
        EditText host = (EditText) fields.getChildAt(fields.indexOfChild(port) - 1);
        // The host fills only from the receiver's PPAD-DIS announcement, which setUp pointed at
        // 127.0.0.1.
        await("discovery", () -> "127.0.0.1".equals(host.getText().toString()));
        wifi.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // NetManager resolves the host and sends its first heartbeat once 2 s of the app's clock pass.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        // The receiver prints a phone line only for the first heartbeat from each address;
        // InetSocketAddress prints with a leading slash when it holds no host name.
        assertTrue(awaitLine("phone /127.0.0.1:").endsWith("answered with pong"));
        TextView status = ReflectionHelpers.getField(main, "statusText");
        // startsWith leaves anything after the latency unchecked.
        await("connected status", () -> status.getText().toString().startsWith("电脑已连接 127.0.0.1:8765 · 0 ms"));

        GamepadView pad = ReflectionHelpers.getField(main, "gamepadView");
        // Presses at the centre of the first button; the receiver prints hat released for any
        // value outside 0..7, and the sticks stay at 0,0.
        TestApp.touch(pad, MotionEvent.ACTION_DOWN, TestApp.f(pad, "btnCx", 0), TestApp.f(pad, "btnCy", 0));
        assertEquals("gamepad buttons 1 hat released left 0,0 right 0,0", awaitLine("gamepad"));

        // The keyboard screen restarts the link with the saved host.
        KeyboardPadActivity kb = Robolectric.buildActivity(KeyboardPadActivity.class).setup().get();
        TestApp.find(kb.getWindow().getDecorView(), "Tab").performClick();
        // 0x2b is the HID keyboard usage code for Tab.
        assertEquals("keyboard modifiers none keys 0x2b", awaitLine("keyboard"));
        // Advancing the main looper by the hold time runs the app's scheduled release, which sends
        // a report with no keys.
        ShadowLooper.idleMainLooper(Prefs.keyHoldMs(app), TimeUnit.MILLISECONDS);
        assertEquals("keyboard modifiers none keys none", awaitLine("keyboard"));

        // Switches to the touchpad panel; idling lets its layout and posted work run before the
        // view is fetched.
        TestApp.find(kb.getWindow().getDecorView(), app.getString(R.string.panel_touchpad)).performClick();
        ShadowLooper.idleMainLooper();
        TouchpadView touchpad = ReflectionHelpers.getField(kb, "touchpadView");
        TestApp.touch(touchpad, MotionEvent.ACTION_DOWN, 100, 100);
        TestApp.touch(touchpad, MotionEvent.ACTION_MOVE, 130, 80);
        // 30 px right and 20 up at the default sensitivity 1.5.
        assertEquals("mouse buttons none x 45 y -30 wheel 0", awaitLine("mouse"));
    }

    /**
     * Swaps the JDK's static InetAddress name service for a proxy so that resolving the saved host
     * blocks its caller for 3 s, then checks that a button press returns at once and still reaches
     * the receiver afterwards.
     */
    @Test public void aSlowHostLookupDoesNotHoldUpThePad() throws Exception {
        // The saved PC's name takes 3 s to look up, then gives this machine.
        Field nameService = InetAddress.class.getDeclaredField("nameService");
        nameService.setAccessible(true);
        Object real = nameService.get(null);
        Class<?> type = Class.forName("java.net.InetAddress$NameService");
        CountDownLatch looking = new CountDownLatch(1);
        // Every call on the proxy releases the latch, sleeps and answers with the loopback
        // address, whatever method was called.
        nameService.set(null, java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> {
                    looking.countDown();
                    Thread.sleep(3000);
                    return new InetAddress[] { InetAddress.getLoopbackAddress() };
                }));
        try {
            Prefs.setConnType(app, Prefs.CONN_WIFI);
            Prefs.setMode(app, 1);
            Prefs.setNetHost(app, "slow-pc.test");
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Moves the app's clock past the first heartbeat so NetManager starts resolving
            // slow-pc.test.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
            // Waits in real time until the lookup has begun, so the press below happens while it
            // is still sleeping.
            assertTrue(looking.await(10, TimeUnit.SECONDS));
            GamepadView pad = ReflectionHelpers.getField(main, "gamepadView");
            long start = System.nanoTime();
            TestApp.touch(pad, MotionEvent.ACTION_DOWN, TestApp.f(pad, "btnCx", 0), TestApp.f(pad, "btnCy", 0));
            // Under 1 s against a 3 s lookup: the touch handling must not wait for name
            // resolution.
            assertTrue("the press waited for the lookup", System.nanoTime() - start < TimeUnit.SECONDS.toNanos(1));
            // The report arrives once the lookup returns; awaitLine's 20 s covers the rest of the
            // sleep.
            assertEquals("gamepad buttons 1 hat released left 0,0 right 0,0", awaitLine("gamepad"));
        } finally {
            // Restored in finally so later tests in the same JVM resolve names normally, even
            // after a failed assertion.
            nameService.set(null, real);
        }
    }
}
