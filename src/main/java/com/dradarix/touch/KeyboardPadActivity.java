/*
 * Hosts a keyboard panel and a touchpad panel in one screen, under a top bar, a panel toggle and a
 * status line, and feeds connection events into that status line. Both panels are built once in
 * onCreate and stacked in a FrameLayout. Switching panels releases held input on the outgoing
 * panel, flips visibility, saves the mode in Prefs and pushes it to the shared HidManager.
 * Connecting runs after an optional one-time Bluetooth permission request and picks HidManager or
 * NetManager from the saved connection type. An existing HidManager.active instance is reused
 * instead of creating another, and both listeners are detached in onDestroy.
 */
package com.dradarix.touch;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 组合页：一个窗口同时承载键盘区与触控区。
 * 该页面只做容器与 HID/网络监听转发，具体交互交给两个 View。
 */
public class KeyboardPadActivity extends Activity implements HidManager.Listener, NetManager.Listener {

    /**
     * Panel ids go unchanged to Prefs.setMode and hid.setMode, so their values must match what
     * those consumers expect.
     */
    private static final int PANEL_KEYBOARD = 3;
    private static final int PANEL_TOUCHPAD = 2;

    private HidManager hid;
    private NetManager net;

    private LinearLayout root;
    private TextView statusDot, statusText;
    private Button btnKeyboard, btnTouchpad;
    private FrameLayout content;
    private KeyboardView keyboardView;
    private TouchpadView touchpadView;

    /**
     * Starts on the keyboard panel, matching the touchpad being hidden in onCreate.
     */
    private int panel = PANEL_KEYBOARD;

    /**
     * Limits the BLUETOOTH_CONNECT request to once per activity instance, so later calls go
     * straight to applyConnection instead of prompting again.
     */
    private boolean askedBtPermission = false;
    /**
     * Left and right cutout safe insets in pixels, rewritten on every insets dispatch.
     */
    private int cutL = 0, cutR = 0;

    private int dp(int v) { return Math.round(Ui.dpf(this, v)); }

    /**
     * Zero width with weight 1 makes ghost buttons in a horizontal LinearLayout share the free
     * width evenly, at a fixed 34dp height.
     */
    private Button ghost(String text) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(12);
        b.setAllCaps(false);
        b.setSingleLine(true);
        b.setIncludeFontPadding(false);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(dp(10), dp(4), dp(10), dp(4));
        b.setBackgroundDrawable(Ui.ghostBtn(this));
        b.setTextColor(Ui.TEXT);
        b.setLayoutParams(new LinearLayout.LayoutParams(
                0, dp(34), 1));
        return b;
    }

    private TextView label(String s, float sp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        return t;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the tree top to bottom: top bar, panel toggle, status card, then the content
        // area, which takes all remaining height.
        super.onCreate(savedInstanceState);
        Ui.applyActivityTheme(this);
        applyWindowFlags();

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundDrawable(Ui.bgGradient(this));

        // 顶栏：返回 / 标题 / 设置
        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(dp(16), dp(12), dp(16), dp(4));

        Button btnBack = ghost(getString(R.string.btn_back));
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        topBar.addView(btnBack);

        TextView title = label(getString(R.string.title_combined), 18, Ui.TEXT);
        title.setTypeface(Typeface.create(
                Typeface.SANS_SERIF, Typeface.BOLD));
        title.setIncludeFontPadding(false);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Weight 2 against the two buttons' weight 1 gives the title half of the free width; for
        // example, 600px of free space splits 150/300/150.
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2);
        tlp.leftMargin = dp(8);
        title.setGravity(Gravity.CENTER_VERTICAL);
        topBar.addView(title, tlp);

        Button btnSettings = ghost(getString(R.string.btn_settings));
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(KeyboardPadActivity.this, SettingsActivity.class));
            }
        });
        topBar.addView(btnSettings);
        root.addView(topBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // “键盘 / 触控板”切换
        LinearLayout panelBar = new LinearLayout(this);
        panelBar.setOrientation(LinearLayout.HORIZONTAL);
        panelBar.setGravity(Gravity.CENTER_VERTICAL);
        panelBar.setPadding(dp(12), dp(6), dp(12), dp(2));

        btnKeyboard = ghost(getString(R.string.panel_keyboard));
        btnKeyboard.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { switchPanel(PANEL_KEYBOARD); }
        });
        btnTouchpad = ghost(getString(R.string.panel_touchpad));
        btnTouchpad.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { switchPanel(PANEL_TOUCHPAD); }
        });
        // Reuses the params created in ghost, so the weight and height stay and only the left gap
        // is added.
        LinearLayout.LayoutParams bp = (LinearLayout.LayoutParams) btnTouchpad.getLayoutParams();
        bp.leftMargin = dp(8);
        btnTouchpad.setLayoutParams(bp);
        panelBar.addView(btnKeyboard);
        panelBar.addView(btnTouchpad);
        root.addView(panelBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 状态栏
        LinearLayout status = new LinearLayout(this);
        status.setOrientation(LinearLayout.HORIZONTAL);
        status.setGravity(Gravity.CENTER_VERTICAL);
        status.setBackgroundDrawable(Ui.card(this));
        status.setPadding(dp(10), dp(6), dp(10), dp(6));

        // The dot starts in the same colour applyConnection uses for pending states, until a real
        // status arrives.
        statusDot = label("●", 12, Ui.WARN);
        statusDot.setPadding(dp(5), dp(2), dp(5), dp(2));
        statusDot.setBackgroundDrawable(Ui.dotBg(this, Ui.WARN));
        status.addView(statusDot);

        statusText = label(getString(R.string.status_combined_starting), 11.5f, Ui.TEXT_DIM);
        statusText.setSingleLine(true);
        statusText.setEllipsize(TextUtils.TruncateAt.END);
        status.addView(statusText, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        slp.setMargins(dp(12), dp(4), dp(12), 0);
        root.addView(status, slp);

        // 内容区：两个视图叠在一起，切换只改 visibility，不重建
        content = new FrameLayout(this);
        // Height 0 with weight 1 lets the content area fill whatever the three bars leave.
        root.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);

        // 边距：两侧各让出刘海安全区中较大的一侧
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                try {
                    // Resets both sides on each dispatch, so a rotation that moves the cutout
                    // clears the old side. Below SDK 28 only the base side padding applies.
                    cutL = 0; cutR = 0;
                    if (Build.VERSION.SDK_INT >= 28) {
                        DisplayCutout c = insets.getDisplayCutout();
                        if (c != null) {
                            cutL = c.getSafeInsetLeft();
                            cutR = c.getSafeInsetRight();
                        }
                    }
                    applyEdgeInsets();
                } catch (Throwable ignored) {}
                return insets;
            }
        });
        // Applies the base padding at once, before the first insets dispatch arrives.
        applyEdgeInsets();

        // HID：若已有活动实例则沿用，否则新建
        hid = (HidManager.active != null) ? HidManager.active : HidManager.create(this, this);
        // Publishes this instance as the active one and redirects its callbacks to this activity.
        HidManager.active = hid;
        hid.setListener(this);

        net = NetManager.get(this);
        net.setListener(this);

        // Both views share one hid, so whichever panel is visible sends through the same
        // connection.
        keyboardView = new KeyboardView(this, hid);
        touchpadView = new TouchpadView(this, hid);
        touchpadView.setGestureListener(new TouchpadView.GestureListener() {
            // The touchpad's exit gesture always returns to the keyboard panel here.
            @Override public void onSwitchToGamepad() { switchPanel(PANEL_KEYBOARD); }
        });

        content.addView(keyboardView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(touchpadView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        touchpadView.setVisibility(View.GONE);

        updatePanelButtons();
        // Connecting runs last, after hid and net have their listeners, so their first status
        // reaches the status line.
        ensurePermissionThenStart();
    }

    // ---------- 布局 ----------

    public void applyEdgeInsets() {
        // Guarded because this public method can be called before root exists.
        if (root == null) return;
        // Uses the larger cutout on both sides to keep content centred; for example, a base of
        // 16px with cutouts 0 and 90 pads 106px left and right.
        int side = Ui.contentSidePadding(this) + Math.max(cutL, cutR);
        root.setPadding(side, 0, side, 0);
    }

    // ---------- 窗口标志 ----------

    private void applyWindowFlags() {
        if (Prefs.keepScreenOn(this)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Immersive mode hides both system bars and lays out under them. Otherwise, the
        // light-status-bar flag is set only when Ui.isDark is false.
        int ui = Prefs.immersive(this)
                ? (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                   | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                   | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                : (Ui.isDark ? View.SYSTEM_UI_FLAG_VISIBLE
                             : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().getDecorView().setSystemUiVisibility(ui);
        Ui.applyBars(this);
    }

    // ---------- 面板切换 ----------

    private void updatePanelButtons() {
        // Exactly one of the two buttons gets the primary background with white text, and the
        // other gets the ghost style.
        boolean kbd = (panel == PANEL_KEYBOARD);
        btnKeyboard.setBackgroundDrawable(kbd ? Ui.primaryBtnStateful(this) : Ui.ghostBtn(this));
        btnKeyboard.setTextColor(kbd ? 0xFFFFFFFF : Ui.TEXT);
        btnTouchpad.setBackgroundDrawable(kbd ? Ui.ghostBtn(this) : Ui.primaryBtnStateful(this));
        btnTouchpad.setTextColor(kbd ? Ui.TEXT : 0xFFFFFFFF);
    }

    public void switchPanel(int p) {
        // Selecting the current panel is a no-op, so nothing is released, saved or sent to hid.
        if (p == panel) return;
        // 切换前释放当前面板的按键，避免悬空按下
        if (panel == PANEL_KEYBOARD && keyboardView != null) keyboardView.releaseAll();
        if (panel == PANEL_TOUCHPAD && touchpadView != null) touchpadView.releaseAll();

        panel = p;
        keyboardView.setVisibility(p == PANEL_KEYBOARD ? View.VISIBLE : View.GONE);
        touchpadView.setVisibility(p == PANEL_TOUCHPAD ? View.VISIBLE : View.GONE);
        // Only the newly visible view is refreshed; the hidden one is refreshed on resume or on a
        // configuration change.
        if (p == PANEL_KEYBOARD) keyboardView.refreshLayout();
        else touchpadView.refreshSettings();

        // The saved mode and the hid mode are updated together, so a later applyConnection resends
        // the same panel.
        Prefs.setMode(this, p);
        hid.setMode(p);
        updatePanelButtons();
    }

    // ---------- 权限 & 连接 ----------

    private void ensurePermissionThenStart() {
        // The runtime request happens only on Android 12 and later, in Bluetooth mode, while the
        // permission is missing and not yet asked; every other case connects directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && Prefs.connType(this) == Prefs.CONN_BLUETOOTH
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED
                && !askedBtPermission) {
            askedBtPermission = true;
            // Request code 1 is the only code handled in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 1);
        } else {
            applyConnection();
        }
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        if (code != 1) return;
        // An empty or null result counts as denied. The connection is attempted either way; a
        // denial in Bluetooth mode only adds a toast.
        boolean ok = res != null && res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
        if (!ok && Prefs.connType(this) == Prefs.CONN_BLUETOOTH) {
            Toast.makeText(this, getString(R.string.err_bt_perm), Toast.LENGTH_LONG).show();
        }
        applyConnection();
    }

    private void applyConnection() {
        // LAN mode stops hid and starts net with the saved host and port. An empty host opens the
        // address dialog and returns before the summary status is written.
        if (Prefs.connType(this) == Prefs.CONN_WIFI) {
            hid.stop();
            String host = Prefs.netHost(this);
            if (host.length() == 0) {
                setStatus(getString(R.string.err_no_ip), Ui.WARN);
                showWifiDialog();
                return;
            }
            net.start(host, Prefs.netPort(this));
        } else {
            // Bluetooth mode stops net, reattaches this listener, syncs the current panel mode
            // into hid and then starts it.
            net.stop();
            hid.setListener(this);
            hid.setMode(panel);
            hid.start();
        }
        // Summary text is "<connection type> · <panel name>" in the pending colour, until a
        // listener reports a real state.
        setStatus((Prefs.connType(this) == Prefs.CONN_WIFI
                        ? getString(R.string.opt_conn_lan)
                        : getString(R.string.opt_conn_bluetooth))
                + " · " + (panel == PANEL_KEYBOARD ? getString(R.string.panel_keyboard) : getString(R.string.panel_touchpad)),
                Ui.WARN);
    }

    // ---------- 状态 ----------

    private void setStatus(String text, int dot) {
        // Skips updates that arrive before the status views are built.
        if (statusText == null) return;
        statusText.setText(text);
        statusText.setTextColor(Ui.TEXT);
        statusDot.setTextColor(dot);
        statusDot.setBackgroundDrawable(Ui.dotBg(this, dot));
    }

    /**
     * Builds an address prompt with a tip, a host field prefilled from Prefs, and a discovery
     * button that writes any found address into the field.
     */
    private void showWifiDialog() {
        final LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(12), dp(20), 0);

        TextView tip = new TextView(this);
        tip.setText(getString(R.string.dlg_wifi_tip));
        tip.setTextSize(12);
        tip.setTextColor(Ui.TEXT_DIM);
        tip.setLineSpacing(dp(3), 1f);
        box.addView(tip);

        final EditText et = new EditText(this);
        et.setHint(getString(R.string.hint_host_ip));
        et.setText(Prefs.netHost(this));
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setTextSize(14);
        et.setTextColor(Ui.TEXT);
        et.setSingleLine(true);
        box.addView(et);

        final Button btnSearch = new Button(this);
        btnSearch.setText(getString(R.string.btn_search_pc));
        btnSearch.setTextSize(12);
        btnSearch.setAllCaps(false);
        btnSearch.setBackgroundDrawable(Ui.ghostBtn(this));
        btnSearch.setTextColor(Ui.TEXT);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(36));
        sp.topMargin = dp(10);
        btnSearch.setLayoutParams(sp);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The button stays disabled until discovery reports back. A null ip means nothing
                // was found; otherwise the field text is replaced.
                btnSearch.setEnabled(false);
                btnSearch.setText(getString(R.string.btn_searching));
                NetManager.get(KeyboardPadActivity.this).startDiscovery(new NetManager.DiscoveryListener() {
                    @Override public void onDiscoveryResult(String ip) {
                        btnSearch.setEnabled(true);
                        btnSearch.setText(getString(R.string.btn_search_pc));
                        if (ip == null) {
                            Toast.makeText(KeyboardPadActivity.this, getString(R.string.err_no_host), Toast.LENGTH_SHORT).show();
                        } else {
                            et.setText(ip);
                            Toast.makeText(KeyboardPadActivity.this, getString(R.string.ok_found_pc) + ip, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        box.addView(btnSearch);

        final AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dlg_wifi_title))
                .setView(box)
                .setPositiveButton(getString(R.string.btn_connect), null)
                .setNegativeButton(getString(R.string.btn_cancel), null)
                .create();
        // Button clicks are wired in onShow because the builder's own positive handler always
        // dismisses; this way an empty address keeps the dialog open.
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface d) {
                Button ok = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        String ip = et.getText().toString().trim();
                        if (ip.length() == 0) {
                            Toast.makeText(KeyboardPadActivity.this, getString(R.string.err_no_ip), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Saves the host with the default port, which overwrites any saved
                        // port, then connects to the same pair.
                        Prefs.setNetHost(KeyboardPadActivity.this, ip);
                        Prefs.setNetPort(KeyboardPadActivity.this, NetManager.DEFAULT_PORT);
                        dlg.dismiss();
                        net.start(ip, NetManager.DEFAULT_PORT);
                    }
                });
                Button no = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                no.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Cancel stops a discovery that may still be running before closing.
                        NetManager.get(KeyboardPadActivity.this).stopDiscovery();
                        dlg.dismiss();
                    }
                });
            }
        });
        dlg.show();
    }

    // 非局域网模式下，根据 HID 状态文字决定状态点颜色
    @Override public void onHidStatus(String status) {
        // Ignored in LAN mode so Bluetooth text does not overwrite network status. The colour
        // comes from substring matches: the connected-host phrase gives Ui.OK, the
        // ready/registering/retry/detect phrases give Ui.WARN, and anything else gives Ui.BAD.
        // Rewording HidManager's status text changes these results.
        if (Prefs.connType(this) == Prefs.CONN_WIFI) return;
        boolean ok = status.contains("电脑已连接");
        boolean mid = status.contains("已就绪") || status.contains("注册中")
                || status.contains("重试") || status.contains("检测");
        setStatus(status, ok ? Ui.OK : (mid ? Ui.WARN : Ui.BAD));
    }

    // 电脑回连切换模式时跟随：触摸板/键盘切面板，手柄像启动页那样打开手柄页
    @Override public void onHidMode(int mode) {
        if (mode != 1) { switchPanel(mode); return; }
        Prefs.setMode(this, 1);
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override public void onNetStatus(String status) {
        // Mirrors onHidStatus for LAN mode: connected gives Ui.OK, connecting or waiting gives
        // Ui.WARN, and anything else gives Ui.BAD. The connected check wins when both match.
        if (Prefs.connType(this) != Prefs.CONN_WIFI) return;
        boolean ok = status.contains("已连接");
        boolean mid = status.contains("正在连接") || status.contains("等待");
        setStatus(status, ok ? Ui.OK : (mid ? Ui.WARN : Ui.BAD));
    }

    // ---------- 生命周期 ----------

    @Override protected void onResume() {
        super.onResume();
        // If the stored theme mode differs from the one Ui last recorded, the activity is
        // recreated and the rest is skipped; a value of -1 skips this check.
        if (Ui.lastThemeMode != -1 && Ui.lastThemeMode != Prefs.themeMode(this)) {
            recreate();
            return;
        }
        // Reapplies settings that may have changed in SettingsActivity while this screen was
        // paused.
        applyWindowFlags();
        root.setBackgroundDrawable(Ui.bgGradient(this));
        keyboardView.refreshLayout();
        touchpadView.refreshSettings();
        updatePanelButtons();
        applyEdgeInsets();
        // The overlay may have switched the shared hid to the gamepad; this panel's mode goes back.
        if (Prefs.connType(this) != Prefs.CONN_WIFI) hid.setMode(panel);

        // 切回前台时，若开启了自动连接且尚未运行，补一次
        if (Prefs.connType(this) == Prefs.CONN_WIFI
                && Prefs.autoConnectWifi(this)
                && !net.isRunning() && Prefs.netHost(this).length() > 0) {
            net.start(Prefs.netHost(this), Prefs.netPort(this));
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rethemes and relayouts both panels in place, for configuration changes the activity
        // handles itself.
        Ui.applyTheme(this);
        applyWindowFlags();
        applyEdgeInsets();
        updatePanelButtons();
        keyboardView.refreshLayout();
        touchpadView.refreshSettings();
    }

    @Override protected void onDestroy() {
        // Releases held input before detaching listeners. hid and net are not stopped here, so the
        // shared connection stays up.
        if (keyboardView != null) keyboardView.releaseAll();
        if (touchpadView != null) touchpadView.releaseAll();
        if (hid != null) hid.clearListener(this);
        if (net != null) net.clearListener(this);
        super.onDestroy();
    }
}
