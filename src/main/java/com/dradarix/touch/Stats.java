/*
 * Counts usage per day and per kind in a private preferences file named "stats", under keys of the
 * form "d" + yyyy-MM-dd + "." + field. Button, swipe and key events only raise in-memory counters
 * and push back a 3000 ms flush on the main looper, so a burst of events is written once after it
 * ends. Connection seconds are written immediately, after any pending counts are flushed. Every
 * disk write, and the first event of each new day, prunes entries older than thirty days.
 */
package com.dradarix.touch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 使用统计——按日 + 按项落盘到 SharedPreferences。
 *
 * 字段：conn / btn / swipe / key
 * 保留：最近 30 天，自动滚动清理
 */
public final class Stats {
    private Stats() {}

    private static final int KEEP_DAYS = 30;
    private static final SimpleDateFormat DAY_FMT =
            new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private static SharedPreferences sp(Context ctx) {
        return ctx.getApplicationContext()
                .getSharedPreferences("stats", Context.MODE_PRIVATE);
    }

    public static String today() { return DAY_FMT.format(new Date()); }

    /**
     * 取最近 n 天的日期标签（oldest 在前，最新在后）。
     */
    public static String[] lastDays(int n) {
        // For n = 3 the calendar starts two days back, giving the day before yesterday, then
        // yesterday, then today.
        String[] out = new String[n];
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -(n - 1));
        for (int i = 0; i < n; i++) {
            out[i] = DAY_FMT.format(c.getTime());
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        return out;
    }

    /** 取给定日期是周几的中文标签。 */
    public static String weekday(String day) {
        try {
            Date d = DAY_FMT.parse(day);
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            String[] names = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes the
            // array starting at 周日.
            return names[c.get(Calendar.DAY_OF_WEEK) - 1];
        } catch (Exception e) { return ""; }
    }

    /** 取给定日期 + 字段的累计值。 */
    public static int get(Context ctx, String day, String field) {
        // A day or field that was never written reads as 0.
        return sp(ctx).getInt("d" + day + "." + field, 0);
    }

    /** 热路径（按键/触屏）累积到内存，3000ms 后批量写入磁盘。减少 SharedPreferences 写瓶颈。 */
    private static int pendingBtn, pendingSwipe, pendingKey;
    /**
     * FLUSH always runs on the main thread, whichever thread scheduled it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Runnable FLUSH = new Runnable() { @Override public void run() { flushPending(); } };
    private static Context appCtx;
    private static String lastCleanupDay;

    /** 把缓冲内容立即落盘。 */
    public static void flushPending() {
        // Counters at zero are skipped, so a call made before any event never uses appCtx, which
        // stays null until the first scheduleFlush.
        if (pendingBtn > 0) { bump(appCtx, "btn", pendingBtn); pendingBtn = 0; }
        if (pendingSwipe > 0) { bump(appCtx, "swipe", pendingSwipe); pendingSwipe = 0; }
        if (pendingKey > 0) { bump(appCtx, "key", pendingKey); pendingKey = 0; }
        MAIN.removeCallbacks(FLUSH);
    }

    private static void scheduleFlush(Context ctx) {
        appCtx = ctx.getApplicationContext();
        // Removing before re-posting restarts the delay on every event: events at 0 ms and 2000 ms
        // are flushed together at 5000 ms.
        MAIN.removeCallbacks(FLUSH);
        MAIN.postDelayed(FLUSH, 3000);
        // 跨日或首次进入时做一次清理
        String today = today();
        // lastCleanupDay starts null, so the first event after the process starts always runs
        // cleanup.
        if (!today.equals(lastCleanupDay)) {
            lastCleanupDay = today;
            cleanup(appCtx);
        }
    }

    /** 内部：直接写磁盘。 */
    private static void bump(Context ctx, String field, int n) {
        String key = "d" + today() + "." + field;
        SharedPreferences s = sp(ctx);
        // The stored value is read, increased by n and written back; apply commits the change
        // asynchronously.
        s.edit().putInt(key, s.getInt(key, 0) + n).apply();
        // bump 时顺带滚动清理 30 天前的记录
        cleanup(ctx);
    }

    /** 累加连接时长（秒）。 */
    public static void addConnSeconds(Context ctx, int sec) {
        if (sec <= 0) return;
        // 先提交当前缓冲，再写 conn
        flushPending();
        bump(ctx, "conn", sec);
    }

    /** 累加按键次数。 */
    public static void addButtonPress(Context ctx) { pendingBtn++; scheduleFlush(ctx); }

    /** 累加滑动次数（触屏手势）。 */
    public static void addSwipe(Context ctx) { pendingSwipe++; scheduleFlush(ctx); }

    /** 累加键盘按键次数。 */
    public static void addKeyPress(Context ctx) { pendingKey++; scheduleFlush(ctx); }

    /** 删除早于 KEEP_DAYS 的日期项——避免 SharedPreferences 无限堆积。 */
    private static void cleanup(Context ctx) {
        Calendar cut = Calendar.getInstance();
        cut.add(Calendar.DAY_OF_YEAR, -KEEP_DAYS);
        String cutDay = DAY_FMT.format(cut.getTime());
        SharedPreferences s = sp(ctx);
        SharedPreferences.Editor ed = s.edit();
        boolean dirty = false;
        for (String k : s.getAll().keySet()) {
            if (k.startsWith("d") && k.contains(".")) {
                String day = k.substring(1, k.indexOf('.'));
                // Plain string comparison orders dates correctly because the format is zero-padded
                // year-month-day. A key dated exactly thirty days ago equals cutDay and is kept,
                // while one dated thirty-one days ago is removed.
                if (day.compareTo(cutDay) < 0) { ed.remove(k); dirty = true; }
            }
        }
        if (dirty) ed.apply();
    }
}
