/*
 * Injects taps, drags and scrolls on the phone's own screen, in screen pixels. When
 * ShizukuHelper.status() is GRANTED the touch events go to the system input service through
 * Shizuku's binder wrapper, so they run with Shizuku's privilege; they are paced on a worker thread.
 * Otherwise they are dispatched as one gesture stroke through LocalInputService, the app's
 * accessibility service, once the user has turned it on. unavailable names what is missing when
 * neither way works, for the caller to show.
 */
package com.dradarix.touch;

import android.accessibilityservice.GestureDescription;
import android.content.Context;
import android.graphics.Path;
import android.hardware.input.IInputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rikka.shizuku.ShizukuBinderWrapper;
import rikka.shizuku.SystemServiceHelper;

public final class LocalInput {
    private LocalInput() {}

    /** How long a tap and a scroll swipe last. */
    public static final long TAP_MS = 60, SCROLL_MS = 250;
    /** Time between the injected move events of a drag. */
    private static final long STEP_MS = 10;

    private static volatile IInputManager input;
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** Fetches the input service through Shizuku ahead of the first touch when Shizuku is granted. */
    public static void warmUp() {
        if (ShizukuHelper.status() == ShizukuHelper.GRANTED) inputManager();
    }

    private static IInputManager inputManager() {
        if (input == null) try {
            input = IInputManager.Stub.asInterface(
                    new ShizukuBinderWrapper(SystemServiceHelper.getSystemService(Context.INPUT_SERVICE)));
        } catch (Throwable ignored) {
            // Left null, so the next call asks again.
        }
        return input;
    }

    /** 0 when a tap can be injected now, else the string that tells the user what to turn on. */
    public static int unavailable(Context c) {
        int s = ShizukuHelper.status();
        if (s == ShizukuHelper.GRANTED && inputManager() != null) return 0;
        if (LocalInputService.active != null) return 0;
        if (s == ShizukuHelper.NO_PERM) return R.string.err_shizuku_denied;
        // Installed but its service is not running.
        if (ShizukuHelper.isInstalled(c)) return R.string.err_shizuku_missing;
        return R.string.err_a11y_perm;
    }

    public static boolean tap(float x, float y) { return drag(x, y, x, y, TAP_MS); }

    /** A swipe of dy pixels starting at x, y, the way a finger scrolls a touch screen. */
    public static boolean scroll(float x, float y, float dy) { return drag(x, y, x, y + dy, SCROLL_MS); }

    /** Presses at x1, y1, moves to x2, y2 over ms and lifts; false when nothing could inject it. */
    public static boolean drag(float x1, float y1, float x2, float y2, long ms) {
        IInputManager im = ShizukuHelper.status() == ShizukuHelper.GRANTED ? inputManager() : null;
        if (im != null) {
            worker.execute(() -> inject(im, x1, y1, x2, y2, ms));
            return true;
        }
        LocalInputService s = LocalInputService.active;
        if (s == null) return false;
        Path p = new Path();
        p.moveTo(x1, y1);
        p.lineTo(x2, y2);
        return s.dispatchGesture(new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(p, 0, ms)).build(), null, null);
    }

    private static void inject(IInputManager im, float x1, float y1, float x2, float y2, long ms) {
        long down = SystemClock.uptimeMillis();
        send(im, down, MotionEvent.ACTION_DOWN, x1, y1);
        int steps = (int) Math.max(1, ms / STEP_MS);
        for (int i = 1; i <= steps; i++) {
            SystemClock.sleep(ms / steps);
            float t = i / (float) steps;
            send(im, down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * t, y1 + (y2 - y1) * t);
        }
        send(im, down, MotionEvent.ACTION_UP, x2, y2);
    }

    private static void send(IInputManager im, long down, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        // Mode 0 is asynchronous injection; a failed event is dropped like a missed touch.
        try { im.injectInputEvent(e, 0); } catch (Throwable ignored) {} finally { e.recycle(); }
    }
}
