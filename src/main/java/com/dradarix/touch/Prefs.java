/*
 * Gives each app setting a typed static getter and setter over one private SharedPreferences file,
 * opened from the application context so any Context can be passed. Getters supply a default when
 * a key is absent, and many also bring a stored value back into range by clamping or by falling
 * back to a default. Setters write with apply, so writes are asynchronous, and some setters store
 * values as given, leaving the range check to the getter. Most keys are fixed strings; per-profile
 * button mappings and per-host modes build their keys from a prefix plus a profile index or host
 * key.
 */
package com.dradarix.touch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;

/**
 * 简易持久化开关（统一存取 SharedPreferences）。
 *
 * <p>只读/直存，不含业务逻辑；各处共用同一套读写入口。
 */
public final class Prefs {
    /**
     * Values stored under conn_type by setConnType and returned by connType.
     */
    public static final int CONN_BLUETOOTH = 0;
    public static final int CONN_WIFI = 1;

    private Prefs() {}

    static SharedPreferences sp(Context c) {
        // Using the application context makes the same file come back whichever Activity or
        // Service calls in.
        return c.getApplicationContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    /** 旋转模式（0~2，越界回落 0）。 */
    public static int orientationMode(Context c) { int m = sp(c).getInt("orientation_mode", 0); return (m < 0 || m > 2) ? 0 : m; }
    /**
     * Out-of-range values are stored as 0, the same fallback the getter uses, so
     * setOrientationMode(c, 5) later reads back as 0.
     */
    public static void setOrientationMode(Context c, int m) { sp(c).edit().putInt("orientation_mode", (m < 0 || m > 2) ? 0 : m).apply(); }

    /** 横屏紧凑布局。 */
    public static boolean landscapeCompact(Context c) { return sp(c).getBoolean("landscape_compact", true); }
    public static void setLandscapeCompact(Context c, boolean v) { sp(c).edit().putBoolean("landscape_compact", v).apply(); }

    /** 边缘安全距离。 */
    public static boolean edgeSafe(Context c) { return sp(c).getBoolean("edge_safe", true); }
    public static void setEdgeSafe(Context c, boolean v) { sp(c).edit().putBoolean("edge_safe", v).apply(); }

    /** 省电/降频。 */
    public static boolean powerSave(Context c) { return sp(c).getBoolean("power_save", true); }
    public static void setPowerSave(Context c, boolean v) { sp(c).edit().putBoolean("power_save", v).apply(); }

    /** 按键立体底板（关=扁平）。 */
    public static boolean keyPlates(Context c) { return sp(c).getBoolean("key_plates", true); }
    public static void setKeyPlates(Context c, boolean v) { sp(c).edit().putBoolean("key_plates", v).apply(); }
    /** 高对比键帽。 */
    public static boolean keyContrast(Context c) { return sp(c).getBoolean("key_contrast", false); }
    public static void setKeyContrast(Context c, boolean v) { sp(c).edit().putBoolean("key_contrast", v).apply(); }
    /** 按键触感反馈。 */
    public static boolean hapticOn(Context c) { return sp(c).getBoolean("haptic_on", true); }
    public static void setHapticOn(Context c, boolean v) { sp(c).edit().putBoolean("haptic_on", v).apply(); }

    /** 连发开关。 */
    public static boolean turboOn(Context c) { return sp(c).getBoolean("turbo_on", false); }
    public static void setTurboOn(Context c, boolean v) { sp(c).edit().putBoolean("turbo_on", v).apply(); }
    /** 连发频率（每秒次数，限制在 2~20，默认 8）。 */
    public static int turboHz(Context c) { int v = sp(c).getInt("turbo_hz", 8); return v < 2 ? 2 : (v > 20 ? 20 : v); }
    /**
     * The setter clamps rather than resets, so 25 is stored as 20 and 0 as 2; the getter clamps
     * the same way for values written elsewhere.
     */
    public static void setTurboHz(Context c, int v) { sp(c).edit().putInt("turbo_hz", Math.max(2, Math.min(20, v))).apply(); }
    /** 触摸板轻触即点击。 */
    public static boolean tapToClick(Context c) { return sp(c).getBoolean("tap_to_click", false); }
    public static void setTapToClick(Context c, boolean v) { sp(c).edit().putBoolean("tap_to_click", v).apply(); }
    /** 触摸板滚轮方向（开=反向）。 */
    public static boolean invertScroll(Context c) { return sp(c).getBoolean("invert_scroll", false); }
    public static void setInvertScroll(Context c, boolean v) { sp(c).edit().putBoolean("invert_scroll", v).apply(); }
    /** 屏幕常亮。 */
    public static boolean keepScreenOn(Context c) { return sp(c).getBoolean("keep_screen_on", true); }
    public static void setKeepScreenOn(Context c, boolean v) { sp(c).edit().putBoolean("keep_screen_on", v).apply(); }
    /** 沉浸全屏。 */
    public static boolean immersive(Context c) { return sp(c).getBoolean("immersive", false); }
    public static void setImmersive(Context c, boolean v) { sp(c).edit().putBoolean("immersive", v).apply(); }

    /** 启动时自动连接（Wi-Fi 型号）。 */
    public static boolean autoConnectWifi(Context c) { return sp(c).getBoolean("auto_connect_wifi", true); }
    public static void setAutoConnectWifi(Context c, boolean v) { sp(c).edit().putBoolean("auto_connect_wifi", v).apply(); }
    /** 显示操作小贴士。 */
    public static boolean showTips(Context c) { return sp(c).getBoolean("show_tips", true); }
    public static void setShowTips(Context c, boolean v) { sp(c).edit().putBoolean("show_tips", v).apply(); }
    /** 自动切到已记住电脑设定的模式。 */
    public static boolean autoSwitchMode(Context c) { return sp(c).getBoolean("auto_switch_mode", true); }
    public static void setAutoSwitchMode(Context c, boolean v) { sp(c).edit().putBoolean("auto_switch_mode", v).apply(); }

    /** 当前模式（1~3，越界回落 1）。 */
    public static int mode(Context c) { int m = sp(c).getInt("ui_mode", 1); return (m < 1 || m > 3) ? 1 : m; }
    /**
     * Invalid modes are written as 1, so 0 or 4 both become 1.
     */
    public static void setMode(Context c, int m) { sp(c).edit().putInt("ui_mode", (m < 1 || m > 3) ? 1 : m).apply(); }
    /** 快捷预设编号：-1=无，其余为 KeyPresets 下标；越界回落 0。 */
    public static int presetId(Context c) { int v = sp(c).getInt("preset_id", 0); return (v < -1 || v >= KeyPresets.count()) ? 0 : v; }
    /**
     * Stored unchecked; presetId maps anything below -1 or at or above KeyPresets.count() back to
     * 0, so -1 is the only negative value kept.
     */
    public static void setPresetId(Context c, int v) { sp(c).edit().putInt("preset_id", v).apply(); }
    /** 虚拟键键长（按下→松开间隔毫秒，限制在 15~120，默认 35）。 */
    public static int keyHoldMs(Context c) { int v = sp(c).getInt("key_hold_ms", 35); return v < 15 ? 15 : (v > 120 ? 120 : v); }
    /**
     * Stored unchecked; keyHoldMs clamps on read, so 200 reads back as 120 and 5 as 15.
     */
    public static void setKeyHoldMs(Context c, int v) { sp(c).edit().putInt("key_hold_ms", v).apply(); }
    /** 按键音效。 */
    public static boolean keySound(Context c) { return sp(c).getBoolean("key_sound", false); }
    public static void setKeySound(Context c, boolean v) { sp(c).edit().putBoolean("key_sound", v).apply(); }
    /** 电脑端震动时手机也震动。 */
    public static boolean vibrateOnHostRumble(Context c) { return sp(c).getBoolean("vibrate_on_rumble", true); }
    public static void setVibrateOnHostRumble(Context c, boolean v) { sp(c).edit().putBoolean("vibrate_on_rumble", v).apply(); }
    /** 性能面板。 */
    public static boolean perfPanel(Context c) { return sp(c).getBoolean("perf_panel", false); }
    public static void setPerfPanel(Context c, boolean v) { sp(c).edit().putBoolean("perf_panel", v).apply(); }
    /** 教程是否已展示过。 */
    public static boolean tutorialShown(Context c) { return sp(c).getBoolean("tutorial_shown", false); }
    public static void setTutorialShown(Context c, boolean v) { sp(c).edit().putBoolean("tutorial_shown", v).apply(); }
    /** 自定义快捷键字符串（格式 "名|…;名|…"，只保留含 "|" 的非空项；空/null=无）。 */
    public static String[] customShortcuts(Context c) {
        String s = sp(c).getString("custom_shortcuts", "");
        // A missing key yields the empty default, so an empty or blank setting returns an empty
        // array rather than null.
        if (s == null || s.trim().isEmpty()) return new String[0];
        String[] parts = s.split(";");
        ArrayList<String> out = new ArrayList<>();
        // Entries are trimmed and kept only if they are non-empty and contain '|'; "A|x; ;B" gives
        // just "A|x", since the blank entry and "B" are dropped.
        for (String p : parts) if (p.trim().length() > 0 && p.contains("|")) out.add(p.trim());
        return out.toArray(new String[0]);
    }
    /**
     * null is stored as the empty string, which customShortcuts reads as no shortcuts.
     */
    public static void setCustomShortcuts(Context c, String v) { sp(c).edit().putString("custom_shortcuts", v == null ? "" : v).apply(); }

    /** 外观主题。 */
    public static int themeMode(Context c) { return sp(c).getInt("theme_mode", 0); }
    public static void setThemeMode(Context c, int m) { sp(c).edit().putInt("theme_mode", m).apply(); }
    /** 手柄透明度（默认 1.0）。 */
    public static float gamepadAlpha(Context c) { return sp(c).getFloat("gamepad_alpha", 1.0f); }
    public static void setGamepadAlpha(Context c, float v) { sp(c).edit().putFloat("gamepad_alpha", v).apply(); }
    /** 摇杆死区（默认 0.08）。 */
    public static float stickDeadzone(Context c) { return sp(c).getFloat("stick_deadzone", 0.08f); }
    public static void setStickDeadzone(Context c, float v) { sp(c).edit().putFloat("stick_deadzone", v).apply(); }

    /** 常驻后台。 */
    public static boolean keepAlive(Context c) { return sp(c).getBoolean("keep_alive", false); }
    public static void setKeepAlive(Context c, boolean v) { sp(c).edit().putBoolean("keep_alive", v).apply(); }
    /** 断线自动重连。 */
    public static boolean autoReconnect(Context c) { return sp(c).getBoolean("auto_reconnect", true); }
    public static void setAutoReconnect(Context c, boolean v) { sp(c).edit().putBoolean("auto_reconnect", v).apply(); }

    /** 连接型号：0=蓝牙, 1=网络。安卓 9+ 默认蓝牙，更低版本默认网络。 */
    public static int connType(Context c) { return sp(c).getInt("conn_type", (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? CONN_BLUETOOTH : CONN_WIFI) == CONN_WIFI ? CONN_WIFI : CONN_BLUETOOTH; }
    /**
     * Anything other than CONN_WIFI is stored as CONN_BLUETOOTH; connType likewise maps every
     * stored value except CONN_WIFI to CONN_BLUETOOTH, and with nothing stored it defaults to
     * CONN_BLUETOOTH on Android 9 and later and CONN_WIFI before.
     */
    public static void setConnType(Context c, int t) { sp(c).edit().putInt("conn_type", t == CONN_WIFI ? CONN_WIFI : CONN_BLUETOOTH).apply(); }
    /** 上次连接的电脑地址（空=未设）。 */
    public static String netHost(Context c) { String h = sp(c).getString("net_host", ""); return h == null ? "" : h; }
    /**
     * null becomes empty and other hosts are trimmed before storing; netHost also returns empty
     * instead of null.
     */
    public static void setNetHost(Context c, String h) { sp(c).edit().putString("net_host", h == null ? "" : h.trim()).apply(); }
    /** 电脑端端口（默认 8765，越界回落默认）。 */
    public static int netPort(Context c) { int p = sp(c).getInt("net_port", NetManager.DEFAULT_PORT); return (p <= 0 || p > 65535) ? NetManager.DEFAULT_PORT : p; }
    /**
     * Ports outside 1..65535 are replaced by DEFAULT_PORT before writing, the same fallback
     * netPort applies on read.
     */
    public static void setNetPort(Context c, int p) { if (p <= 0 || p > 65535) p = NetManager.DEFAULT_PORT; sp(c).edit().putInt("net_port", p).apply(); }

    /** 当前激活的配置位置 0~2。 */
    public static final int PROFILE_COUNT = 3;
    /**
     * Clamped to 0..PROFILE_COUNT−1 on both read and write, so -1 becomes 0 and 7 becomes 2.
     */
    public static int currentProfile(Context c) { return Math.max(0, Math.min(PROFILE_COUNT - 1, sp(c).getInt("current_profile", 0))); }
    public static void setCurrentProfile(Context c, int p) { sp(c).edit().putInt("current_profile", Math.max(0, Math.min(PROFILE_COUNT - 1, p))).apply(); }

    /** 每位置独立按键映射（10 个键 0~9 → 输出 0~9，默认恒等，越界回落恒等）。 */
    public static int[] mapping(Context c, int pos) {
        SharedPreferences p = sp(c); int[] m = new int[10];
        // Each slot uses key "p<pos>.map<i>", so profile 1 button 3 is "p1.map3"; a missing or
        // out-of-range entry falls back to i, so an unset profile reads as the identity mapping.
        for (int i = 0; i < 10; i++) { m[i] = p.getInt("p" + pos + ".map" + i, i); if (m[i] < 0 || m[i] > 9) m[i] = i; }
        return m;
    }
    public static void setMapping(Context c, int pos, int[] map) {
        // Arrays shorter than ten are ignored, and only the first ten entries of a longer one are
        // written; values are not range-checked here because mapping resets bad ones to identity
        // on read.
        if (map == null || map.length < 10) return;
        SharedPreferences.Editor e = sp(c).edit(); for (int i = 0; i < 10; i++) e.putInt("p" + pos + ".map" + i, map[i]);
        // All ten keys go through one editor, so they are applied together.
        e.apply();
    }

    /** 陀螺仪开关（默认关）。 */
    public static boolean gyroOn(Context c) { return sp(c).getBoolean("gyro_on", false); }
    public static void setGyroOn(Context c, boolean v) { sp(c).edit().putBoolean("gyro_on", v).apply(); }
    /** 陀螺仪灵敏度（默认 1.0）。 */
    public static float gyroSens(Context c) { return sp(c).getFloat("gyro_sens", 1.0f); }
    public static void setGyroSens(Context c, float v) { sp(c).edit().putFloat("gyro_sens", v).apply(); }

    /** 触摸板灵敏度（0.5~4.0，默认 1.5）。 */
    public static float touchpadSens(Context c) { float s = sp(c).getFloat("touchpad_sens", 1.5f); return (s < 0.5f || s > 4.0f) ? 1.5f : s; }
    /**
     * The setter clamps to 0.5..4.0, while the getter resets any out-of-range stored value to 1.5
     * instead of clamping it.
     */
    public static void setTouchpadSens(Context c, float v) { sp(c).edit().putFloat("touchpad_sens", Math.max(0.5f, Math.min(4.0f, v))).apply(); }

    /** 按电脑记住的模式（键为 "host." + 电脑标识）。 */
    public static int hostMode(Context c, String key) { return sp(c).getInt("host." + key, 0); }
    /**
     * Stored under "host." plus the given key, which is what hostCount counts, so that prefix must
     * not be reused for other settings; hostMode returns 0 for a host with no entry.
     */
    public static void setHostMode(Context c, String key, int mode) { sp(c).edit().putInt("host." + key, mode).apply(); }

    /** 赞赏方式（0 或 1，越界回落 0）。 */
    public static int donateMethod(Context c) { int v = sp(c).getInt("donate_method", 0); return (v == 0 || v == 1) ? v : 0; }
    /**
     * Only 1 is kept; any other value is stored as 0, the same fallback the getter applies.
     */
    public static void setDonateMethod(Context c, int v) { sp(c).edit().putInt("donate_method", v == 1 ? 1 : 0).apply(); }
    /** 是否显示赞赏入口（默认显示）。 */
    public static boolean showDonateEntry(Context c) { return sp(c).getBoolean("show_donate_entry", true); }
    public static void setShowDonateEntry(Context c, boolean v) { sp(c).edit().putBoolean("show_donate_entry", v).apply(); }

    /** 已记住模式的电脑数（统计 "host." 开头的键）。 */
    public static int hostCount(Context c) {
        int n = 0; SharedPreferences p = sp(c);
        // Scans every key in the file through getAll and counts those starting with "host.",
        // whatever mode they hold, so the cost grows with the total number of stored settings.
        for (String k : p.getAll().keySet()) if (k.startsWith("host.")) n++;
        return n;
    }
}
