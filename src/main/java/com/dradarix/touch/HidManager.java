/*
 * Common base of the phone's input transports. The pages hand gamepad, mouse and keyboard input to
 * sendGamepad, sendMouse and sendKeyboard, which pack it into the reports that HidManagerBt's
 * descriptors declare. On the WiFi channel the same payload goes to NetManager; otherwise it goes
 * out over Bluetooth HID through sendReport. Status text reaches the listener on the main thread.
 */
package com.dradarix.touch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * HID 输出基类：模式 0=未选择、1=手柄、2=触摸板、3=键盘；报告按连接方式走蓝牙 HID 或局域网 WiFi。
 */
public abstract class HidManager {

    public interface Listener {
        void onHidStatus(String status);
        /** The mode that a returning host switched to, so the page on screen can follow it. */
        default void onHidMode(int mode) {}
    }

    /** Shared by MainActivity, KeyboardPadActivity and OverlayService so one registration serves all. */
    public static HidManager active;

    protected final Context context;
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected volatile Listener listener;
    protected int mode = 0;

    protected HidManager(Context ctx, Listener listener) {
        this.context = ctx.getApplicationContext();
        this.listener = listener;
    }

    public static HidManager create(Context ctx, Listener listener) {
        return new HidManagerBt(ctx, listener);
    }

    public void setListener(Listener l) { listener = l; }
    /** Detaches l only while it is still the listener, so a newer screen keeps its own. */
    public void clearListener(Listener l) { if (listener == l) setListener(null); }

    /** Hands a status line to the listener on the main thread. */
    protected void emit(final String status) {
        Runnable deliver = new Runnable() {
            @Override public void run() {
                Listener l = listener;
                if (l != null) l.onHidStatus(status);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) deliver.run(); else mainHandler.post(deliver);
    }

    public abstract boolean isProfileReady();
    public abstract boolean isProfileConnecting();
    public abstract boolean hasBluetooth();
    public abstract boolean bluetoothEnabled();
    public abstract void start();
    public abstract void stop();
    public abstract void setMode(int newMode);
    public abstract boolean ready();
    protected abstract void emitState();
    protected abstract void sendReport(byte[] report);

    private boolean wifi() { return Prefs.connType(context) == Prefs.CONN_WIFI; }

    private static byte axis(float v) { return (byte) Math.max(-127, Math.min(127, Math.round(v))); }

    /**
     * Gamepad report: buttons 1..8 in lo, 9..16 in hi, the hat (0..7, anything else neutral) in
     * the low nibble with four padding bits, then X, Y, Z and Rz from the sticks, already scaled to
     * ±127 by the caller.
     */
    public void sendGamepad(int lo, int hi, int hat, float lx, float ly, float rx, float ry) {
        byte[] r = { (byte) lo, (byte) hi, (byte) (hat & 0x0F), axis(lx), axis(ly), axis(rx), axis(ry) };
        if (wifi()) NetManager.get(context).sendGamepad(r); else sendReport(r);
    }

    /** Mouse report: three button bits, relative x and y, and the wheel, each clamped to ±127. */
    public void sendMouse(int buttons, int dx, int dy, int wheel) {
        byte[] r = { (byte) (buttons & 0x07), axis(dx), axis(dy), axis(wheel) };
        if (wifi()) NetManager.get(context).sendMouse(r); else sendReport(r);
    }

    /** Keyboard report: modifier byte, reserved byte and up to six key codes; null keys sends none. */
    public void sendKeyboard(int modifiers, int[] keys) {
        byte[] r = new byte[8];
        r[0] = (byte) modifiers;
        for (int i = 0; keys != null && i < keys.length && i < 6; i++) r[2 + i] = (byte) keys[i];
        if (wifi()) NetManager.get(context).sendKeyboard(r); else sendReport(r);
    }
}
