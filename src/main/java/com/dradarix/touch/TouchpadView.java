/*
 * A touchpad page that drives the computer's pointer through HidManager.sendMouse. One finger moves
 * the pointer by its relative motion times Prefs.touchpadSens; a short tap clicks the left button
 * when Prefs.tapToClick is on; a two-finger tap clicks the right button and a two-finger drag turns
 * the wheel, reversed when Prefs.invertScroll is on. A three-finger tap asks the GestureListener to
 * go back to the gamepad. A finger held on the 左键 or 右键 area along the bottom holds that button
 * while other fingers use the pad, and releases it when lifted. Each one-finger drag counts as one
 * swipe in Stats.
 */
package com.dradarix.touch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 触摸板：单指移动、轻点左键、双指轻点右键、双指拖动滚轮、三指轻点回手柄，底部按住「左键 / 右键」即长按。
 */
public class TouchpadView extends View {

    public interface GestureListener { void onSwitchToGamepad(); }

    private static final int BTN_LEFT = 1, BTN_RIGHT = 2;
    /** A touch that ends within this time and moved less than the touch slop is a tap. */
    private static final long TAP_MS = 220;
    /** Height of the 左键 / 右键 areas along the pad's bottom. */
    private static final float HOLD_DP = 56;

    private final HidManager hid;
    private GestureListener gestureListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float slop;
    /** Pixels of two-finger travel per wheel notch. */
    private final float scrollStep;

    private final Fingers fingers = new Fingers();
    private float sens, remX, remY, remWheel;
    private boolean tapToClick, invertScroll, moved, swiped;
    private int buttons;
    /** Pointer id of the finger holding 左键 and of the one holding 右键, or -1. */
    private final int[] holders = { -1, -1 };

    /**
     * Follows the fingers' centroid for this touchpad and LocalTouchpadView: where it is, how far
     * it moved since the last event, where and when the touch began, and the most fingers down at
     * once. The centroid jumps when a finger lands or lifts, so motion restarts from there.
     */
    static final class Fingers {
        float dx, dy;
        int count, most;
        private float x, y, downX, downY, lastX, lastY;
        private long downAt;

        /** Takes the event; false for the first move after a finger lifted, which only resyncs. */
        boolean track(MotionEvent ev) { return track(ev, ev.getActionMasked(), -1, -1); }

        /** Takes the event as the given action, leaving out the pointers skipA and skipB. */
        boolean track(MotionEvent ev, int action, int skipA, int skipB) {
            count = 0;
            x = y = 0;
            for (int i = 0; i < ev.getPointerCount(); i++) {
                if (ev.getPointerId(i) == skipA || ev.getPointerId(i) == skipB) continue;
                x += ev.getX(i); y += ev.getY(i); count++;
            }
            x /= count; y /= count;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    downAt = SystemClock.uptimeMillis();
                    most = 1;
                    downX = lastX = x; downY = lastY = y;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    most = Math.max(most, count);
                    lastX = x; lastY = y;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // This event still holds the lifting finger; the next move gives the new centroid.
                    lastX = Float.NaN;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (Float.isNaN(lastX)) { lastX = x; lastY = y; return false; }
                    dx = x - lastX; dy = y - lastY;
                    lastX = x; lastY = y;
                    break;
            }
            return true;
        }

        boolean pastSlop(float slop) { return Math.abs(x - downX) > slop || Math.abs(y - downY) > slop; }

        long heldMs() { return SystemClock.uptimeMillis() - downAt; }
    }

    public TouchpadView(Context context, HidManager hid) {
        super(context);
        this.hid = hid;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        scrollStep = Ui.dpf(context, 12);
        refreshSettings();
    }

    public void setGestureListener(GestureListener l) { gestureListener = l; }

    /** Rereads the touchpad settings, e.g. after returning from the settings screen. */
    public void refreshSettings() {
        sens = Prefs.touchpadSens(getContext());
        tapToClick = Prefs.tapToClick(getContext());
        invertScroll = Prefs.invertScroll(getContext());
        invalidate();
    }

    /** Lets go of any held button. */
    public void releaseAll() {
        holders[0] = holders[1] = -1;
        if (buttons != 0) { buttons = 0; hid.sendMouse(0, 0, 0, 0); }
        remX = remY = remWheel = 0;
        invalidate();
    }

    /** Takes a finger that lands on or lifts from 左键 / 右键; true when the event was that. */
    private boolean hold(MotionEvent ev, int action) {
        int i = ev.getActionIndex(), id = ev.getPointerId(i), b;
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            b = ev.getY(i) < getHeight() - Ui.dpf(getContext(), 12 + HOLD_DP) ? 0
                    : ev.getX(i) < getWidth() / 2f ? BTN_LEFT : BTN_RIGHT;
            if (b == 0 || holders[b - 1] >= 0) return false;
            holders[b - 1] = id;
            buttons |= b;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            b = id == holders[0] ? BTN_LEFT : id == holders[1] ? BTN_RIGHT : 0;
            if (b == 0) return false;
            holders[b - 1] = -1;
            buttons &= ~b;
        } else return false;
        hid.sendMouse(buttons, 0, 0, 0);
        invalidate();
        return true;
    }

    private void click(int button) {
        buttons = button; hid.sendMouse(button, 0, 0, 0);
        buttons = 0; hid.sendMouse(0, 0, 0, 0);
    }

    /** Sends the motion in steps that fit the report's ±127 range, keeping the fractions. */
    private void move(float fx, float fy) {
        remX += fx; remY += fy;
        int x = (int) remX, y = (int) remY;
        remX -= x; remY -= y;
        while (x != 0 || y != 0) {
            int sx = Math.max(-127, Math.min(127, x)), sy = Math.max(-127, Math.min(127, y));
            hid.sendMouse(buttons, sx, sy, 0);
            x -= sx; y -= sy;
        }
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (hold(ev, action)) return true;
        // The pad sees only the fingers that hold no button: its first one lands and its last lifts.
        int padCount = ev.getPointerCount() - (holders[0] >= 0 ? 1 : 0) - (holders[1] >= 0 ? 1 : 0);
        if (padCount == 0 && action != MotionEvent.ACTION_CANCEL) return true;
        if (padCount == 1 && action == MotionEvent.ACTION_POINTER_DOWN) action = MotionEvent.ACTION_DOWN;
        if (padCount == 1 && action == MotionEvent.ACTION_POINTER_UP) action = MotionEvent.ACTION_UP;
        if (!fingers.track(ev, action, holders[0], holders[1])) return true;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                moved = swiped = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                if (fingers.pastSlop(slop)) moved = true;
                if (!moved) break;
                if (fingers.count == 1 && fingers.most == 1) {
                    if (!swiped) { swiped = true; Stats.addSwipe(getContext()); }
                    move(fingers.dx * sens, fingers.dy * sens);
                } else if (fingers.count == 2) {
                    remWheel += (invertScroll ? fingers.dy : -fingers.dy) / scrollStep;
                    int notches = (int) remWheel;
                    remWheel -= notches;
                    if (notches != 0) hid.sendMouse(buttons, 0, 0, notches);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (!moved && fingers.heldMs() <= TAP_MS) {
                    if (fingers.most >= 3) { if (gestureListener != null) gestureListener.onSwitchToGamepad(); }
                    else if (fingers.most == 2) click(BTN_RIGHT);
                    else if (tapToClick) click(BTN_LEFT);
                }
                remWheel = 0;
                break;
            case MotionEvent.ACTION_CANCEL:
                releaseAll();
                break;
        }
        return true;
    }

    @Override protected void onDraw(Canvas c) {
        drawPad(this, c, paint, rect, tapToClick ? "单指移动 · 轻点左键 · 双指轻点右键 · 双指滚动"
                : "单指移动 · 双指轻点右键 · 双指滚动");
        float pad = Ui.dpf(getContext(), 12), r = Ui.dpf(getContext(), Ui.R_BTN), mid = getWidth() / 2f;
        for (int b = BTN_LEFT; b <= BTN_RIGHT; b++) {
            rect.set(b == BTN_LEFT ? pad * 2 : mid + pad / 2, getHeight() - pad - Ui.dpf(getContext(), HOLD_DP),
                    b == BTN_LEFT ? mid - pad / 2 : getWidth() - pad * 2, getHeight() - pad * 2);
            paint.setColor(holders[b - 1] >= 0 ? Ui.ACCENT : Ui.SURFACE2);
            c.drawRoundRect(rect, r, r, paint);
            paint.setColor(Ui.TEXT);
            c.drawText(b == BTN_LEFT ? "左键" : "右键", rect.centerX(), rect.centerY() + paint.getTextSize() / 3, paint);
        }
    }

    /** The rounded pad surface with its hint line; LocalTouchpadView draws the same pad. */
    static void drawPad(View v, Canvas c, Paint paint, RectF rect, String hint) {
        float pad = Ui.dpf(v.getContext(), 12);
        rect.set(pad, pad, v.getWidth() - pad, v.getHeight() - pad);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Ui.SURFACE);
        float r = Ui.dpf(v.getContext(), Ui.R_CARD);
        c.drawRoundRect(rect, r, r, paint);
        paint.setColor(Ui.TEXT_MUTED);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Ui.dpf(v.getContext(), 14));
        c.drawText(hint, v.getWidth() / 2f, v.getHeight() / 2f, paint);
    }
}
