/*
 * The settings screen, built in code with Ui's builders: one row per Prefs setting, grouped in
 * sections (switches, stepped values, the theme choice), the LAN host and port, the custom
 * shortcuts editor, the overlay and local-input entries, and backup export / import of the
 * settings file to a document the user picks. Every change is written at once through Prefs;
 * MainActivity and KeyboardPadActivity apply it when they resume.
 */
package com.dradarix.touch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

/**
 * 设置页：外观、手柄、触摸板、键盘、连接、悬浮窗与备份。
 */
public class SettingsActivity extends Activity {
    /**
     * Request codes: pick passes REQ_EXPORT or REQ_IMPORT to startActivityForResult and
     * onActivityResult branches on them, while REQ_SHIZUKU goes only to
     * ShizukuHelper.requestPermission. A result with any other code matches neither branch and is
     * ignored.
     */
    private static final int REQ_EXPORT = 1, REQ_IMPORT = 2, REQ_SHIZUKU = 3;
    /** Marks a backup file as this app's; import refuses any JSON without it. */
    static final String BACKUP_FORMAT = "com.dradarix.touch.settings";

    /**
     * The vertical container inside the ScrollView. Every section title, hairline and row is
     * appended to it, so rows appear in the order build creates them.
     */
    private LinearLayout list;
    /** A hairline goes above every row but the first of a section. */
    private boolean lineBefore;
    /** The caption of the row built last, for rows whose caption changes later. */
    private TextView lastCaption, hostCaption, localCaption;
    /**
     * Its label is set by onResume from OverlayService.running, so it also matches when the
     * service was stopped somewhere else; toggleOverlay flips it on each tap.
     */
    private Button overlayBtn;

    /**
     * Rounds Ui.dpf to whole pixels, so a result of 27.5 becomes 28.
     */
    private int dp(int v) { return Math.round(Ui.dpf(this, v)); }

    @Override protected void onCreate(Bundle si) {
        super.onCreate(si);
        Ui.applyActivityTheme(this);
        // Shizuku's grant dialog answers here; showing the state fetches the input service once granted.
        ShizukuHelper.addPermissionResultListener((req, result) -> runOnUiThread(this::showLocalInput));
        LinearLayout root = Ui.screen(this, getString(R.string.btn_settings));

        ScrollView sv = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(0, 0, 0, dp(24));
        sv.addView(list);
        // Full width and zero height with weight 1, so the scroll view fills whatever height the
        // screen's title bar leaves.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(root);
        Ui.applyBars(this);
        build();
    }

    /**
     * Each row reads its Prefs value once, here. Nothing re-reads it later, so the theme choice
     * and a backup import call recreate() to rebuild every row from the stored values.
     */
    private void build() {
        Context c = this;
        section("外观");
        themeRow();
        // Each setter lambda runs on every toggle, so a change is stored the moment it is made;
        // the screen has no save step.
        switchRow("按键立体底板", "关闭后为扁平按键", Prefs.keyPlates(c), v -> Prefs.setKeyPlates(c, v));
        switchRow("高对比键帽", "键帽文字与底色反差更大", Prefs.keyContrast(c), v -> Prefs.setKeyContrast(c, v));
        // step × scale is 0.1 × 100 = 10, which is not below 1, so the value shows as a whole
        // number: 0.7 is shown as "70%".
        numberRow("手柄透明度", "悬浮与全屏手柄的不透明度", Prefs.gamepadAlpha(c), 0.3f, 1f, 0.1f, 100, "%",
                v -> Prefs.setGamepadAlpha(c, v));
        switchRow("横屏紧凑布局", "横屏时缩小顶部按钮", Prefs.landscapeCompact(c), v -> Prefs.setLandscapeCompact(c, v));
        switchRow("边缘安全距离", "横屏时避开屏幕圆角与挖孔", Prefs.edgeSafe(c), v -> Prefs.setEdgeSafe(c, v));
        switchRow("沉浸全屏", "隐藏状态栏与导航栏", Prefs.immersive(c), v -> Prefs.setImmersive(c, v));
        switchRow("屏幕常亮", "使用时不自动锁屏", Prefs.keepScreenOn(c), v -> Prefs.setKeepScreenOn(c, v));
        switchRow("操作小贴士", "在界面上显示使用提示", Prefs.showTips(c), v -> Prefs.setShowTips(c, v));
        switchRow("性能面板", "显示连接、延迟与发送速率", Prefs.perfPanel(c), v -> Prefs.setPerfPanel(c, v));
        switchRow("显示打赏入口", "主界面的「打赏」按钮", Prefs.showDonateEntry(c), v -> Prefs.setShowDonateEntry(c, v));

        section("手柄");
        numberRow("摇杆死区", "小于此幅度的推动视为回中", Prefs.stickDeadzone(c), 0f, 0.3f, 0.02f, 100, "%",
                v -> Prefs.setStickDeadzone(c, v));
        switchRow("触感反馈", "按键时轻微震动", Prefs.hapticOn(c), v -> Prefs.setHapticOn(c, v));
        switchRow("按键音效", "按键时播放提示音", Prefs.keySound(c), v -> Prefs.setKeySound(c, v));
        switchRow("电脑震动时手机震动", "游戏发来震动时手机跟着震", Prefs.vibrateOnHostRumble(c),
                v -> Prefs.setVibrateOnHostRumble(c, v));
        switchRow("连发", "长按按键时自动连续触发", Prefs.turboOn(c), v -> Prefs.setTurboOn(c, v));
        // numberRow works in floats, so the stored integer is rounded back from the float it hands
        // over.
        numberRow("连发频率", "每秒触发次数", Prefs.turboHz(c), 2, 20, 1, 1, " 次/秒",
                v -> Prefs.setTurboHz(c, Math.round(v)));
        switchRow("陀螺仪", "倾斜手机控制右摇杆", Prefs.gyroOn(c), v -> Prefs.setGyroOn(c, v));
        // step × scale is 0.1 × 1, which is below 1, so the value shows with one decimal: 1.5 is
        // shown as "1.5×".
        numberRow("陀螺仪灵敏度", "倍率", Prefs.gyroSens(c), 0.5f, 3f, 0.1f, 1, "×", v -> Prefs.setGyroSens(c, v));

        section("触摸板");
        switchRow("轻触即点击", "单指轻点发送左键", Prefs.tapToClick(c), v -> Prefs.setTapToClick(c, v));
        switchRow("反向滚动", "双指滑动的滚轮方向相反", Prefs.invertScroll(c), v -> Prefs.setInvertScroll(c, v));
        numberRow("触摸板灵敏度", "光标移动倍率", Prefs.touchpadSens(c), 0.5f, 4f, 0.1f, 1, "×",
                v -> Prefs.setTouchpadSens(c, v));

        section("键盘");
        numberRow("键长", "虚拟键按下到松开的间隔", Prefs.keyHoldMs(c), 15, 120, 5, 1, " ms",
                v -> Prefs.setKeyHoldMs(c, Math.round(v)));
        actionRow("自定义快捷键", "每行一个「名称|组合键」，如 复制|Ctrl+C", this::editShortcuts);

        section("连接");
        // actionRow returns the row's caption view, which is kept so the host dialog can refresh
        // the text after saving.
        hostCaption = actionRow("电脑地址（局域网）", hostText(), this::editHost);
        switchRow("自动连接", "打开时自动连接上次的电脑", Prefs.autoConnectWifi(c), v -> Prefs.setAutoConnectWifi(c, v));
        switchRow("断线自动重连", "连接断开后自动重试", Prefs.autoReconnect(c), v -> Prefs.setAutoReconnect(c, v));
        switchRow("按电脑切换模式", "连上记住的电脑时切到它上次的模式", Prefs.autoSwitchMode(c),
                v -> Prefs.setAutoSwitchMode(c, v));
        switchRow("后台保活", "常驻通知，切到后台连接不断", Prefs.keepAlive(c), v -> {
            Prefs.setKeepAlive(c, v);
            // The service is also started or stopped right away, so the choice takes effect
            // without leaving the screen.
            if (v) Compat.startKeepAlive(c); else stopService(new Intent(c, KeepAliveService.class));
        });
        switchRow("省电", "未连接时降低刷新频率", Prefs.powerSave(c), v -> Prefs.setPowerSave(c, v));

        section("悬浮窗与本机触控");
        // The label starts empty; onResume fills it in before the screen is shown.
        overlayBtn = buttonRow("悬浮窗", "在其他应用上层显示手柄或本机触摸板", "", v -> toggleOverlay());
        buttonRow("本机触控", "", "授权", v -> requestLocalInput());
        // buttonRow returns the button, not its caption, so the caption is taken from lastCaption
        // here, before the next row replaces it.
        localCaption = lastCaption;

        section("备份");
        LinearLayout r = new LinearLayout(this);
        r.setPadding(0, dp(10), 0, 0);
        // Both backup buttons have width 0 and weight 1, so they split the row evenly; the second
        // one has a 10 dp gap on its left.
        r.addView(primary("导出设置", v -> pick(Intent.ACTION_CREATE_DOCUMENT, REQ_EXPORT)), new LinearLayout.LayoutParams(0, dp(40), 1f));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(40), 1f);
        lp.leftMargin = dp(10);
        r.addView(primary("导入设置", v -> pick(Intent.ACTION_OPEN_DOCUMENT, REQ_IMPORT)), lp);
        list.addView(r);
    }

    @Override protected void onResume() {
        super.onResume();
        // The overlay and local-input states can change while the user is on a system settings
        // page opened from here, so both are re-read on every resume.
        overlayBtn.setText(OverlayService.running ? "关闭" : "打开");
        showLocalInput();
    }

    @Override protected void onDestroy() {
        // Removes the listener so Shizuku's answer no longer calls back into this destroyed
        // screen.
        ShizukuHelper.removePermissionResultListener();
        super.onDestroy();
    }

    private void showLocalInput() {
        // unavailable returns a string resource id, or 0 when local input can be used. With 0, the
        // caption names the route: Shizuku when it is granted, otherwise the accessibility
        // service.
        int err = LocalInput.unavailable(this);
        localCaption.setText(err != 0 ? getString(err)
                : ShizukuHelper.status() == ShizukuHelper.GRANTED ? "Shizuku 已授权" : "无障碍服务已开启");
    }

    // ---------- rows ----------

    private void section(String name) {
        TextView t = new TextView(this);
        t.setText(name);
        Ui.sectionText(t);
        t.setPadding(0, dp(22), 0, dp(4));
        list.addView(t);
        // Clearing the flag keeps the first row after a section title free of a hairline.
        lineBefore = false;
    }

    /** A row with a title and caption on the left and the given control, if any, on the right. */
    private LinearLayout row(String title, String caption, View control) {
        if (lineBefore) {
            View line = new View(this);
            Ui.hairline(line, this);
            // The height is half a dp but at least one pixel: when dp(1) is 3 it gives 1, and when
            // dp(1) is 1 the 0 from integer division is raised to 1.
            list.addView(line, new LinearLayout.LayoutParams(-1, Math.max(1, dp(1) / 2)));
        }
        lineBefore = true;
        LinearLayout r = new LinearLayout(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, dp(10), 0, dp(10));
        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        TextView t = new TextView(this);
        t.setText(title);
        Ui.rowTitle(t);
        text.addView(t);
        // Replaced for every row; actionRow and the local-input row read it right after their row
        // is built.
        lastCaption = new TextView(this);
        lastCaption.setText(caption);
        Ui.rowCaption(lastCaption);
        lastCaption.setPadding(0, dp(4), 0, 0);
        text.addView(lastCaption);
        // The text column has width 0 and weight 1, so it takes the free space and pushes the
        // control against the right edge.
        r.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
        if (control != null) r.addView(control);
        list.addView(r);
        return r;
    }

    private void switchRow(String title, String caption, boolean on, Consumer<Boolean> set) {
        Switch s = new Switch(this);
        Ui.styleSwitch(s);
        // The checked state is set before the listener is attached, so showing the stored value
        // does not write it back to Prefs.
        s.setChecked(on);
        s.setOnCheckedChangeListener((b, v) -> set.accept(v));
        // A tap anywhere on the row toggles the switch, which fires the same listener, so both the
        // row and the switch save the value.
        row(title, caption, s).setOnClickListener(v -> s.toggle());
    }

    /** − value + ; the value is shown times scale with the unit, one decimal when step < 1 / scale. */
    private void numberRow(String title, String caption, float value, float min, float max, float step,
                           int scale, String unit, Consumer<Float> set) {
        LinearLayout box = new LinearLayout(this);
        box.setGravity(Gravity.CENTER_VERTICAL);
        TextView val = new TextView(this);
        Ui.valueText(val);
        val.setGravity(Gravity.CENTER);
        val.setMinWidth(dp(64));
        val.setPadding(dp(8), dp(6), dp(8), dp(6));
        val.setBackgroundDrawable(Ui.toggleBg(this, false));
        // A one-element array lets both buttons' lambdas and show share and update the current
        // value.
        final float[] cur = {value};
        Runnable show = () -> val.setText((step * scale < 1 ? String.format("%.1f", cur[0] * scale)
                : String.valueOf(Math.round(cur[0] * scale))) + unit);
        show.run();
        for (int sign = -1; sign <= 1; sign += 2) {
            final int dir = sign;
            Button b = Ui.ghostButton(this, dir < 0 ? "−" : "+", v -> {
                // Rounded to whole steps so repeated taps do not drift.
                float n = Math.round((cur[0] + dir * step) / step) * step;
                cur[0] = Math.max(min, Math.min(max, n));
                set.accept(cur[0]);
                show.run();
            });
            box.addView(b, new LinearLayout.LayoutParams(dp(36), dp(34)));
            // The loop runs − first and then +, so the value view sits between the two buttons.
            if (dir < 0) box.addView(val);
        }
        row(title, caption, box);
    }

    private void themeRow() {
        LinearLayout box = new LinearLayout(this);
        String[] names = {"跟随系统", "深色", "浅色"};
        for (int m = 0; m < names.length; m++) {
            final int mode = m;
            TextView t = new TextView(this);
            t.setText(names[m]);
            Ui.valueText(t);
            // The index m is the stored mode, in the order of names: 0 follows the system, 1 is
            // dark, 2 is light.
            boolean on = Prefs.themeMode(this) == m;
            if (on) t.setTextColor(0xFFFFFFFF);
            t.setBackgroundDrawable(Ui.toggleBg(this, on));
            t.setPadding(dp(10), dp(6), dp(10), dp(6));
            // recreate() rebuilds the activity so both the new theme and the highlighted choice
            // show.
            t.setOnClickListener(v -> { Prefs.setThemeMode(this, mode); recreate(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.leftMargin = dp(4);
            box.addView(t, lp);
        }
        row("主题", "", box);
    }

    private TextView actionRow(String title, String caption, Runnable action) {
        // Returns the caption rather than the row, so the caller can change the caption text
        // later.
        row(title, caption, null).setOnClickListener(v -> action.run());
        return lastCaption;
    }

    private Button buttonRow(String title, String caption, String label, View.OnClickListener l) {
        Button b = primary(label, l);
        row(title, caption, b);
        // Applied after row has added the button, replacing its parameters with wrap-content width
        // and 36 dp height.
        b.setLayoutParams(new LinearLayout.LayoutParams(-2, dp(36)));
        return b;
    }

    private Button primary(String label, View.OnClickListener l) {
        Button b = Ui.ghostButton(this, label, l);
        b.setBackgroundDrawable(Ui.primaryBtn(this));
        b.setTextColor(0xFFFFFFFF);
        return b;
    }

    // ---------- dialogs ----------

    private String hostText() {
        String h = Prefs.netHost(this);
        // An empty host shows the unset text; host "pc" with port 5000 gives "pc : 5000".
        return (h.length() == 0 ? "未设置" : h) + " : " + Prefs.netPort(this);
    }

    /**
     * Save does not close the dialog, so onSave must dismiss it, and it can leave the dialog open
     * to reject input. Cancel only dismisses.
     */
    private AlertDialog dialog(String title, View body, Runnable onSave) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(18), dp(20), dp(8));
        TextView t = new TextView(this);
        t.setText(title);
        Ui.sectionText(t);
        box.addView(t);
        box.addView(body);
        LinearLayout r = new LinearLayout(this);
        r.setGravity(Gravity.END);
        r.setPadding(0, dp(12), 0, 0);
        // The dialog is created before the cancel button so that button's lambda can capture it.
        AlertDialog d = new AlertDialog.Builder(this).setView(box).create();
        r.addView(Ui.ghostButton(this, getString(R.string.btn_cancel), v -> d.dismiss()));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, dp(36));
        lp.leftMargin = dp(8);
        r.addView(primary("保存", v -> onSave.run()), lp);
        box.addView(r);
        d.show();
        // The background is set after show(), and only when the dialog has a window.
        if (d.getWindow() != null) d.getWindow().setBackgroundDrawable(Ui.dialogBg(this));
        return d;
    }

    private EditText field(LinearLayout parent, String hint, String text, int type) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setText(text);
        e.setInputType(type);
        e.setTextColor(Ui.TEXT);
        parent.addView(e);
        return e;
    }

    private void editHost() {
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        EditText host = field(body, getString(R.string.hint_host_ip), Prefs.netHost(this), InputType.TYPE_CLASS_TEXT);
        EditText port = field(body, getString(R.string.hint_host_port), String.valueOf(Prefs.netPort(this)), InputType.TYPE_CLASS_NUMBER);
        // A one-element holder, because the save lambda needs the dialog that dialog() returns
        // only after the lambda is built.
        final AlertDialog[] d = new AlertDialog[1];
        d[0] = dialog("电脑地址", body, () -> {
            int p;
            // Text that is not a number becomes 0, so it fails the 1–65535 check with the same
            // toast and the dialog stays open.
            try { p = Integer.parseInt(port.getText().toString().trim()); } catch (NumberFormatException e) { p = 0; }
            if (p < 1 || p > 65535) { toast(getString(R.string.err_bad_port)); return; }
            // The host is stored exactly as typed, without trimming.
            Prefs.setNetHost(this, host.getText().toString());
            Prefs.setNetPort(this, p);
            hostCaption.setText(hostText());
            d[0].dismiss();
        });
    }

    private void editShortcuts() {
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        // Stored shortcuts are shown one per line. On save the newlines become ';', so each line
        // is kept as one ';'-separated entry.
        EditText e = field(body, "复制|Ctrl+C", TextUtils.join("\n", Prefs.customShortcuts(this)),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        e.setMinLines(4);
        final AlertDialog[] d = new AlertDialog[1];
        d[0] = dialog("自定义快捷键", body, () -> {
            Prefs.setCustomShortcuts(this, e.getText().toString().replace('\n', ';'));
            toast(getString(R.string.shortcuts_saved));
            d[0].dismiss();
        });
    }

    // ---------- overlay & local input ----------

    private void toggleOverlay() {
        Intent i = new Intent(this, OverlayService.class);
        // A running overlay is stopped, and the method returns without any permission check.
        if (OverlayService.running) { stopService(i); overlayBtn.setText("打开"); return; }
        // Without the overlay permission, the method opens this package's system page for it and
        // returns; the user taps again after granting it.
        if (!Settings.canDrawOverlays(this)) {
            toast(getString(R.string.err_overlay_perm));
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            } catch (ActivityNotFoundException ignored) {}
            return;
        }
        startForegroundService(i);
        overlayBtn.setText("关闭");
    }

    /** Shizuku when it runs (asking for its permission if needed), else the accessibility settings. */
    private void requestLocalInput() {
        int s = ShizukuHelper.status();
        // Already granted: there is nothing to ask for.
        if (s == ShizukuHelper.GRANTED) return;
        // Shizuku runs but lacks permission; its answer arrives at the listener registered in
        // onCreate.
        if (s == ShizukuHelper.NO_PERM) { ShizukuHelper.requestPermission(REQ_SHIZUKU); return; }
        toast(getString(R.string.err_a11y_perm));
        try { startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)); }
        catch (ActivityNotFoundException ignored) {}
    }

    // ---------- backup ----------

    private void pick(String action, int req) {
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams. Only
        // export suggests a file name.
        Intent i = new Intent(action).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json");
        if (req == REQ_EXPORT) i.putExtra(Intent.EXTRA_TITLE, "口袋手柄设置.json");
        try { startActivityForResult(i, req); }
        catch (ActivityNotFoundException e) { toast(getString(R.string.err_no_picker)); }
    }

    @Override protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        // A cancelled picker, or one that returns no document, ends here without a message.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (req == REQ_EXPORT) {
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                // Any failure shows the export-failed toast, including a JSONException from backup
                // or a null stream.
                out.write(backup(this).getBytes(StandardCharsets.UTF_8));
                toast(getString(R.string.ok_export));
            } catch (Exception e) { toast(getString(R.string.err_export_failed)); }
        } else if (req == REQ_IMPORT) {
            String text;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                // Copies the document in 4096-byte chunks until read returns 0 or less.
                for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
                text = buf.toString("UTF-8");
            } catch (Exception e) { toast(getString(R.string.err_import_failed)); return; }
            // Text that is not a backup leaves the settings unchanged; after a successful restore,
            // recreate() rebuilds every row from the new values.
            if (!restore(this, text)) { toast(getString(R.string.err_not_backup)); return; }
            toast(getString(R.string.ok_import));
            recreate();
        }
    }

    /** Every value of the settings file, each as [type, value] so floats and ints come back as such. */
    static String backup(Context c) throws JSONException {
        JSONObject values = new JSONObject();
        for (Map.Entry<String, ?> e : Prefs.sp(c).getAll().entrySet()) {
            Object v = e.getValue();
            // Only booleans, ints, floats and strings are kept; a value of any other type, such as
            // a long or a string set, is left out of the backup. A float 0.7 is written as ["f",
            // 0.7].
            String type = v instanceof Boolean ? "b" : v instanceof Integer ? "i" : v instanceof Float ? "f"
                    : v instanceof String ? "s" : null;
            if (type != null) values.put(e.getKey(), new JSONArray().put(type).put(v));
        }
        // The format marker is what restore checks; the values are printed with an indent of 2.
        return new JSONObject().put("format", BACKUP_FORMAT).put("version", 1).put("values", values).toString(2);
    }

    /** Replaces the settings with the backup's; false, with nothing changed, when text is not one. */
    static boolean restore(Context c, String text) {
        JSONObject values;
        try {
            JSONObject o = new JSONObject(text);
            // optString returns an empty string when "format" is missing, so a file without the
            // marker is refused before anything is changed.
            if (!BACKUP_FORMAT.equals(o.optString("format"))) return false;
            values = o.getJSONObject("values");
        } catch (JSONException e) { return false; }
        // Android applies an editor's clear() before its puts when it commits, so keys that are
        // not in the backup are removed and the backup's keys are written fresh.
        SharedPreferences.Editor ed = Prefs.sp(c).edit().clear();
        for (Iterator<String> it = values.keys(); it.hasNext(); ) {
            String k = it.next();
            JSONArray a = values.optJSONArray(k);
            // Entries that are not arrays, or whose type tag matches no case below, are skipped.
            if (a == null) continue;
            switch (a.optString(0)) {
                case "b": ed.putBoolean(k, a.optBoolean(1)); break;
                case "i": ed.putInt(k, a.optInt(1)); break;
                // JSON numbers come back as doubles, so floats are narrowed here to match the type
                // the settings file had.
                case "f": ed.putFloat(k, (float) a.optDouble(1)); break;
                case "s": ed.putString(k, a.optString(1)); break;
            }
        }
        // commit() writes the file before returning, so the recreate that follows reads the
        // restored values.
        ed.commit();
        return true;
    }

    /**
     * A short toast is used for every message on this screen.
     */
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
