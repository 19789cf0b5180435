/*
 * Runs a foreground service that puts a draggable panel over other apps. The panel holds either a
 * gamepad view or a local touchpad view, plus a title bar for dragging, switching between the two
 * and closing. onCreate reuses or creates the shared HidManager, builds the panel, sizes it
 * through showGamepad and adds it to the WindowManager. Every later change to position, size or
 * touchability rebuilds parameters from the shared winX, winY, curW and curH fields through
 * winParams and pushes them with updateViewLayout. Other code reaches the running instance through
 * the static active field, and passThroughFor makes the whole window ignore touches for a while
 * until a posted task restores it.
 */
package com.dradarix.touch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 悬浮窗服务：在其他应用之上显示一个可拖动的浮动窗口，内含游戏手柄或本机触摸板（二选一）。
 *
 * <p>实现要点：
 * <ul>
 *   <li>以前台服务运行，窗口类型由 {@link Compat#overlayType()} 决定。</li>
 *   <li>窗口不获焦，窗外触摸交给下层应用；{@link #passThroughFor(long)} 可临时让整窗不接收触摸。</li>
 *   <li>手柄模式：宽度为屏幕短边的 56%，高度为宽度的 1.25 倍；触摸板模式：宽 72%，高为宽的 0.52 倍。</li>
 * </ul>
 */
public class OverlayService extends Service {

    /**
     * Set true in onCreate and false on destroy or when the window cannot be added; volatile so
     * reads from other threads see the latest value.
     */
    public static volatile boolean running;
    /** 当前运行中的悬浮窗服务实例（无则为 null）。 */
    public static volatile OverlayService active;
    /**
     * Bound to the main looper, so the delayed restore task always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Mirrors whether FLAG_NOT_TOUCHABLE is currently applied; setPassThrough compares against it
     * to skip redundant window updates.
     */
    private boolean passThrough = false;
    /**
     * A single shared instance, so pass can cancel a pending restore with removeCallbacks before
     * posting a new one.
     */
    private final Runnable restoreTask = new Runnable() {
        @Override
        public void run() {
            setPassThrough(false);
        }
    };

    private WindowManager wm;
    private View root;
    private FrameLayout content;
    // 两个独立控件，互斥显示。
    private GamepadView pad;       // 手柄模式
    private LocalTouchpadView localPad; // 本机触摸板模式
    private HidManager hid;
    private Button btnGamepad, btnPad;
    /**
     * curW/curH hold the size for the active mode and winX/winY the top-left offset; winParams
     * reads all four, so they must be set before any window update.
     */
    private int curW, curH, winX = 40, winY = 120; // 悬浮窗位置 & 当前宽高（拖动用）

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        active = this;
        startAsForeground();

        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Reuses a HidManager already published in the static field, and creates and publishes one
        // with a no-op status listener only when none exists, so the gamepad view shares that same
        // instance.
        hid = HidManager.active;
        if (hid == null) HidManager.active = hid = HidManager.create(this, new HidManager.Listener() {
            public void onHidStatus(String s) {}
        });
        // A failed start is swallowed, so the overlay still appears without a HID connection.
        try { hid.start(); } catch (Exception ignored) {}
        LocalInput.warmUp();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Sizing from the shorter screen side keeps the panel the same size in either orientation;
        // a 1080×2400 screen gives curW 605 and curH 756.
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        curW = Math.round(shortSide * 0.56f);
        curH = Math.round(curW * 1.25f);

        // 容器：悬浮窗整体（顶部标题栏，下方内容区）。
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundDrawable(Ui.rounded(this, 0xEE101016, 18));

        // 标题栏：拖动区、模式切换按钮、关闭按钮。
        LinearLayout title = new LinearLayout(this); title.setOrientation(LinearLayout.HORIZONTAL);
        title.setGravity(Gravity.CENTER_VERTICAL); title.setPadding(dp(10), dp(4), dp(6), dp(4));
        TextView tvTitle = new TextView(this);
        tvTitle.setText("⠿ 口袋手柄悬浮窗 · 拖动移动");
        tvTitle.setTextSize(11); tvTitle.setTextColor(0xFFAAAAAA);
        tvTitle.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        tvTitle.setPadding(0, dp(8), 0, dp(8));
        // 标题栏拖动：按下记录起点，滑动时更新 winX/winY。
        tvTitle.setOnTouchListener(new View.OnTouchListener() {
            float downX, downY; int startX, startY;
            public boolean onTouch(View v, MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    // Raw coordinates are screen-based, so the offset stays correct while the
                    // window moves under the finger; the window origin at press time is kept as
                    // the base.
                    downX = ev.getRawX(); downY = ev.getRawY(); startX = winX; startY = winY;
                    return true;
                } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                    winX = startX + Math.round(ev.getRawX() - downX);
                    winY = startY + Math.round(ev.getRawY() - downY);
                    // 限制在屏幕内（至少露出 60px）。
                    DisplayMetrics d = getResources().getDisplayMetrics();
                    // At least 60 px stays on screen horizontally and the bar stays reachable
                    // vertically; with curW 605 on a 1080-wide screen, x is limited to −545..1020.
                    winX = Math.max(60 - curW, Math.min(winX, d.widthPixels - 60));
                    winY = Math.max(0, Math.min(winY, d.heightPixels - dp(40)));
                    try { wm.updateViewLayout(root, winParams()); } catch (Exception ignore) {}
                    return true;
                } return false;
            }
        });
        title.addView(tvTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // 模式切换按钮（手柄/触摸板）。
        btnGamepad = smallBtn("手柄"); btnGamepad.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showGamepad(); } });
        title.addView(btnGamepad);
        btnPad = smallBtn("触摸板");
        LinearLayout.LayoutParams lpb = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpb.leftMargin = dp(6); btnPad.setLayoutParams(lpb);
        btnPad.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showLocalPad(); } });
        title.addView(btnPad);
        TextView btnClose = new TextView(this); btnClose.setText("✕"); btnClose.setTextSize(15);
        btnClose.setTextColor(Ui.BAD); btnClose.setPadding(dp(14), dp(8), dp(14), dp(8));
        btnClose.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { stopSelf(); } });
        title.addView(btnClose);
        panel.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 内容区（手柄 / 本地触摸板，二选一）。两个独立控件，互斥显示。
        content = new FrameLayout(this);
        pad = new GamepadView(this, hid);
        localPad = new LocalTouchpadView(this);
        localPad.setVisibility(View.GONE);
        content.addView(pad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(localPad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Zero height with weight 1 lets the content area take all the space left below the title
        // bar.
        panel.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        root = panel;
        // Sets curW/curH, visibility and the button highlight before the window exists; its
        // updateViewLayout call throws at this point and is caught, and addView below then applies
        // the same parameters.
        showGamepad(); // 默认手柄模式（会调 wm.updateViewLayout）
        try {
            wm.addView(root, winParams());
        } catch (Exception e) {
            // 通常是悬浮窗权限未授予；自毁并提示，避免留下空转的无效服务。
            running = false;
            // The toast is wrapped on its own so a failure to show it cannot stop stopSelf from
            // running.
            try { Toast.makeText(this, getString(R.string.err_overlay_perm), Toast.LENGTH_LONG).show(); } catch (Throwable ignore) {}
            stopSelf();
        }
    }

    /** 悬浮窗以前台服务运行：建通知渠道并发出常驻前台通知。 */
    private static final String CHANNEL_ID = "overlay301";
    private void startAsForeground() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "悬浮窗 · 本机操控", NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("让悬浮窗触摸板在后台保持可用");
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
            Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
            Notification n = b.setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                    .setContentTitle("口袋手柄 · 悬浮窗运行中")
                    .setContentText("点开返回设置，可关闭悬浮窗")
                    .setOngoing(true)
                    .build();
            // Notification id 2 names this service's ongoing notification; any failure in this
            // block is swallowed so the overlay is still shown.
            startForeground(2, n);
        } catch (Throwable ignored) {} // 通知失败不阻塞悬浮窗显示
    }

    /**
     * Does nothing when no instance is active; otherwise it hands the duration to that instance.
     */
    public static void passThroughFor(long ms) {
        OverlayService o = active;
        if (o != null) o.pass(ms);
    }

    private void pass(long ms) {
        // Cancelling the pending restore first means repeated calls push the end time out rather
        // than ending at the first deadline; the delay is at least 160 ms, so passThroughFor(50)
        // still lasts 160 ms.
        handler.removeCallbacks(restoreTask);
        setPassThrough(true);
        handler.postDelayed(restoreTask, Math.max(160L, ms));
    }

    /** true 时悬浮窗不接收触摸；false 恢复正常。仅在状态变化时更新窗口。 */
    public void setPassThrough(boolean on) {
        // Returns early when the state is unchanged or the window is not built; passThrough is
        // updated only after the window update succeeds.
        if (on == passThrough || root == null || wm == null) return;
        try {
            WindowManager.LayoutParams p = winParams();
            // winParams never sets FLAG_NOT_TOUCHABLE, so passing false reapplies the base flags
            // and restores touch.
            if (on) p.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            wm.updateViewLayout(root, p);
            passThrough = on;
        } catch (Throwable ignored) {}
    }

    /** 悬浮窗参数：左上角锚定，位置 winX/winY，尺寸 curW/curH；不获焦，窗外触摸交给下层。 */
    public WindowManager.LayoutParams winParams() {
        WindowManager.LayoutParams p = new WindowManager.LayoutParams();
        // FLAG_NOT_TOUCH_MODAL sends touches outside the window to the app below, and
        // FLAG_LAYOUT_NO_LIMITS lets the window sit partly off screen, which the drag clamp
        // allows.
        p.type = Compat.overlayType(); p.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS; p.format = PixelFormat.TRANSLUCENT; p.gravity = Gravity.TOP | Gravity.START;
        p.x = winX; p.y = winY; p.width = curW; p.height = curH;
        return p;
    }
    private Button smallBtn(String s) { Button b = new Button(this); b.setText(s); b.setTextSize(11); b.setAllCaps(false); b.setMinWidth(0); b.setMinimumWidth(0); b.setMinHeight(0); b.setMinimumHeight(0); b.setPadding(dp(10), dp(2), dp(10), dp(2)); b.setBackgroundDrawable(Ui.stroked(this, 0x00000000, 0x55FFFFFF, 1, 14)); b.setTextColor(0xFFAAAAAA); return b; }

    /** 高亮当前激活模式按钮。 */
    private void highlightMode() {
        // The mode comes from the gamepad view's visibility rather than a separate field, so the
        // highlight follows whichever view showGamepad or showLocalPad made visible.
        boolean isPad = (pad != null && pad.getVisibility() == View.VISIBLE);
        // 激活态：渐变填充；非激活：透明描边。
        btnGamepad.setBackgroundDrawable(isPad ? Ui.gradient(this, 0xFF8A7BFF, 0xFF6C5CE7, 14) : Ui.stroked(this, 0x00000000, 0x55FFFFFF, 1, 14));
        btnGamepad.setTextColor(isPad ? 0xFFFFFFFF : 0xFFAAAAAA);
        btnPad.setBackgroundDrawable(!isPad ? Ui.gradient(this, Ui.ACCENT2, 0xFF2FA8D8, 14) : Ui.stroked(this, 0x00000000, 0x55FFFFFF, 1, 14));
        btnPad.setTextColor(!isPad ? 0xFFFFFFFF : 0xFFAAAAAA);
    }

    /** 切回手柄。 */
    public void showGamepad() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        curW = Math.round(shortSide * 0.56f);
        curH = Math.round(curW * 1.25f);
        pad.setVisibility(View.VISIBLE); localPad.setVisibility(View.GONE);
        // The host is told it is a gamepad, whichever page set the shared mode before.
        if (Prefs.connType(this) != Prefs.CONN_WIFI) hid.setMode(1);
        highlightMode();
        // Only the size changes; the window keeps its winX/winY position.
        try { wm.updateViewLayout(root, winParams()); } catch (Exception ignored) {}
    }

    /** 切到本机触摸板。 */
    public void showLocalPad() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        // On a 1080-pixel short side, 1080×0.72 gives a width of 778 and 778×0.52 gives a height
        // of 405.
        curW = Math.round(shortSide * 0.72f);           // 触摸板更宽更扁
        curH = Math.round(curW * 0.52f);
        pad.setVisibility(View.GONE); localPad.setVisibility(View.VISIBLE);
        highlightMode();
        try { wm.updateViewLayout(root, winParams()); } catch (Exception ignored) {}
    }

    /** 屏幕方向变化：直接重设窗口大小。 */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-enters the visible mode so its size is recomputed from the new display metrics; the
        // window position is left as it was.
        if (pad != null && pad.getVisibility() == View.VISIBLE) showGamepad(); else if (localPad != null && localPad.getVisibility() == View.VISIBLE) showLocalPad();
    }

    public void onDestroy() {
        running = false;
        // Clears the static reference only if it still points here, so a newer instance that has
        // already been published is left alone.
        if (active == this) active = null;
        // Dropping the pending restore keeps it from running after teardown.
        handler.removeCallbacks(restoreTask);
        passThrough = false;
        // root is set to null so a late setPassThrough call returns early.
        if (root != null && wm != null) { try { wm.removeView(root); } catch (Exception ignored) {} root = null; }
        super.onDestroy();
    }
    /**
     * Binding is not supported; the service is only started.
     */
    public IBinder onBind(Intent i) { return null; }
    public int dp(float v) { return Math.round(Ui.dpf(this, v)); }
}
