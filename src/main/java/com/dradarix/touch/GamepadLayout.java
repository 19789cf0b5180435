/*
 * Per-orientation, per-profile placement of the on-screen gamepad: offsets in units of the
 * view's base unit and scale factors, applied by GamepadView.computeGeometry. Each layout is
 * stored as one comma-separated string in the app's SharedPreferences; nothing saved means the
 * default layout, with no offsets and every scale at 1.
 */
package com.dradarix.touch;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

/**
 * 手柄布局：按横/竖屏与配置位置分别保存。
 */
public final class GamepadLayout {
    private static final String PREFIX = "layout.";

    public float globalScale = 1f, dpadScale = 1f, stickScale = 1f, lsScale = 1f, rsScale = 1f, abxSpacing = 1f;
    public float dpadDx, dpadDy, lsDx, lsDy, rsDx, rsDy;
    /** Per button 0..9: offset and scale. */
    public final float[] dx = new float[10], dy = new float[10], scale = new float[10];

    public GamepadLayout() { Arrays.fill(scale, 1f); }

    private static String key(boolean portrait, int profile) {
        return PREFIX + (portrait ? "portrait." : "landscape.") + Math.max(0, Math.min(Prefs.PROFILE_COUNT - 1, profile));
    }

    private float[] values() {
        float[] v = new float[42];
        float[] head = { globalScale, dpadScale, stickScale, lsScale, rsScale, abxSpacing, dpadDx, dpadDy, lsDx, lsDy, rsDx, rsDy };
        System.arraycopy(head, 0, v, 0, 12);
        System.arraycopy(dx, 0, v, 12, 10);
        System.arraycopy(dy, 0, v, 22, 10);
        System.arraycopy(scale, 0, v, 32, 10);
        return v;
    }

    public static GamepadLayout load(Context c, boolean portrait, int profile) {
        GamepadLayout l = new GamepadLayout();
        String s = Prefs.sp(c).getString(key(portrait, profile), null);
        if (s == null) return l;
        String[] parts = s.split(",");
        if (parts.length != 42) return l;
        float[] v = new float[42];
        try {
            for (int i = 0; i < 42; i++) v[i] = Float.parseFloat(parts[i]);
        } catch (NumberFormatException e) {
            return l;
        }
        l.globalScale = v[0]; l.dpadScale = v[1]; l.stickScale = v[2]; l.lsScale = v[3]; l.rsScale = v[4];
        l.abxSpacing = v[5]; l.dpadDx = v[6]; l.dpadDy = v[7]; l.lsDx = v[8]; l.lsDy = v[9]; l.rsDx = v[10]; l.rsDy = v[11];
        System.arraycopy(v, 12, l.dx, 0, 10);
        System.arraycopy(v, 22, l.dy, 0, 10);
        System.arraycopy(v, 32, l.scale, 0, 10);
        return l;
    }

    public void save(Context c, boolean portrait, int profile) {
        StringBuilder b = new StringBuilder();
        for (float f : values()) { if (b.length() > 0) b.append(','); b.append(f); }
        Prefs.sp(c).edit().putString(key(portrait, profile), b.toString()).apply();
    }

    /** Drops every saved layout, both orientations and all profiles. */
    public static void reset(Context c) {
        SharedPreferences p = Prefs.sp(c);
        SharedPreferences.Editor e = p.edit();
        for (String k : p.getAll().keySet()) if (k.startsWith(PREFIX)) e.remove(k);
        e.apply();
    }
}
