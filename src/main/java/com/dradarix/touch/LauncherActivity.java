/*
 * The start screen: app name, tagline and the launch button. Pressing it walks a short wizard of
 * dialogs: choose the connection (Bluetooth HID or LAN WiFi, saved with Prefs.setConnType), for
 * LAN find the PC (discovery or a typed host and port), then choose the virtual gamepad
 * (MainActivity on the gamepad page) or the virtual keyboard (KeyboardPadActivity), saved with
 * Prefs.setMode. onCreate runs SigCheck.guard, which only reports.
 */
package com.dradarix.touch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 启动页：品牌 + 启动按钮，点击后按步骤选择连接方式与输入方式。
 */
public class LauncherActivity extends Activity {

    private LaunchButton launch;
    private AlertDialog step;

    private int dp(int v) { return Math.round(Ui.dpf(this, v)); }

    @Override protected void onCreate(Bundle si) {
        super.onCreate(si);
        Ui.applyActivityTheme(this);
        SigCheck.guard(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundDrawable(Ui.bgGradient(this));
        int side = dp(24) + Ui.contentSidePadding(this);
        root.setPadding(side, dp(24), side, dp(24));

        TextView name = new TextView(this);
        name.setText(getString(R.string.app_name));
        Ui.title(name);
        name.setGravity(Gravity.CENTER);
        root.addView(name);
        TextView tagline = new TextView(this);
        int hosts = Prefs.hostCount(this);
        tagline.setText(getString(R.string.tagline) + (hosts > 0 ? "\n已记住 " + hosts + " 台电脑" : ""));
        Ui.subtitle(tagline);
        tagline.setGravity(Gravity.CENTER);
        tagline.setPadding(0, dp(8), 0, dp(32));
        root.addView(tagline);

        launch = new LaunchButton(this);
        launch.setText(getString(R.string.btn_launch));
        launch.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showConnStep(); }
        });
        root.addView(launch, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        Ui.applyBars(this);
    }

    @Override protected void onResume() {
        super.onResume();
        // A theme changed in settings rebuilds the screen; the button's gradient follows the palette.
        if (Ui.lastThemeMode != -1 && Ui.lastThemeMode != Prefs.themeMode(this)) { recreate(); return; }
        launch.refresh();
    }

    private int totalSteps() { return Prefs.connType(this) == Prefs.CONN_WIFI ? 3 : 2; }

    /** One wizard dialog: step counter, title, subtitle and the given body. */
    private void showStep(int n, int title, int sub, View body, boolean withOk, final Runnable onOk) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(12), dp(20), dp(8));
        TextView s = new TextView(this);
        s.setText(getString(R.string.dlg_step, n, totalSteps()) + "\n" + getString(sub));
        Ui.rowCaption(s);
        s.setLineSpacing(dp(3), 1f);
        box.addView(s);
        box.addView(body);
        AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(getString(title)).setView(box)
                .setNegativeButton(getString(R.string.btn_cancel), null);
        if (withOk) b.setPositiveButton(getString(R.string.btn_connect), null);
        step = b.create();
        if (withOk) step.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface d) {
                step.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { onOk.run(); }
                });
            }
        });
        step.show();
    }

    /** A tappable card with a title and a caption. */
    private View option(int title, int sub, final Runnable action) {
        LinearLayout o = new LinearLayout(this);
        o.setOrientation(LinearLayout.VERTICAL);
        o.setBackgroundDrawable(Ui.card(this));
        o.setPadding(dp(14), dp(12), dp(14), dp(12));
        TextView t = new TextView(this); t.setText(getString(title)); Ui.rowTitle(t); o.addView(t);
        TextView c = new TextView(this); c.setText(getString(sub)); Ui.rowCaption(c);
        c.setPadding(0, dp(4), 0, 0); o.addView(c);
        o.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { step.dismiss(); action.run(); }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(10);
        o.setLayoutParams(lp);
        return o;
    }

    private LinearLayout column() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    private void showConnStep() {
        LinearLayout body = column();
        body.addView(option(R.string.opt_conn_bluetooth, R.string.opt_conn_bluetooth_sub, new Runnable() {
            @Override public void run() { Prefs.setConnType(LauncherActivity.this, Prefs.CONN_BLUETOOTH); showModeStep(); }
        }));
        body.addView(option(R.string.opt_conn_lan, R.string.opt_conn_lan_sub, new Runnable() {
            @Override public void run() { Prefs.setConnType(LauncherActivity.this, Prefs.CONN_WIFI); showWifiStep(); }
        }));
        showStep(1, R.string.dlg_launch_conn_title, R.string.dlg_launch_conn_sub, body, false, null);
    }

    /** LAN: host and port fields as in MainActivity's WiFi dialog, with discovery. */
    private void showWifiStep() {
        LinearLayout body = column();
        TextView tip = new TextView(this);
        tip.setText(getString(R.string.dlg_wifi_search_tip));
        Ui.rowCaption(tip);
        tip.setPadding(0, dp(8), 0, 0);
        body.addView(tip);
        final EditText host = field(body, R.string.hint_host_ip, Prefs.netHost(this), InputType.TYPE_CLASS_TEXT);
        final EditText port = field(body, R.string.hint_host_port, String.valueOf(Prefs.netPort(this)),
                InputType.TYPE_CLASS_NUMBER);
        final Button search = new Button(this);
        search.setText(getString(R.string.btn_search_pc));
        search.setAllCaps(false);
        search.setBackgroundDrawable(Ui.ghostBtn(this));
        search.setTextColor(Ui.TEXT);
        search.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                search.setEnabled(false);
                search.setText(getString(R.string.btn_searching));
                NetManager.get(LauncherActivity.this).startDiscovery(new NetManager.DiscoveryListener() {
                    @Override public void onDiscoveryResult(String ip) {
                        search.setEnabled(true);
                        search.setText(getString(R.string.btn_search_pc));
                        if (ip == null) toast(getString(R.string.err_no_host));
                        else { host.setText(ip); toast(getString(R.string.ok_found_pc) + ip); }
                    }
                });
            }
        });
        body.addView(search);
        showStep(2, R.string.dlg_launch_wifi_title, R.string.dlg_launch_wifi_sub, body, true, new Runnable() {
            @Override public void run() {
                String h = host.getText().toString().trim();
                if (h.length() == 0) { toast(getString(R.string.err_no_ip)); return; }
                // An empty or non-numeric port falls back to DEFAULT_PORT, as in MainActivity.
                int p = NetManager.DEFAULT_PORT;
                try { p = Integer.parseInt(port.getText().toString().trim()); } catch (Exception ignored) {}
                Prefs.setNetHost(LauncherActivity.this, h);
                Prefs.setNetPort(LauncherActivity.this, p);
                NetManager.get(LauncherActivity.this).stopDiscovery();
                step.dismiss();
                showModeStep();
            }
        });
    }

    private EditText field(LinearLayout parent, int hint, String text, int inputType) {
        EditText e = new EditText(this);
        e.setHint(getString(hint));
        e.setText(text);
        e.setInputType(inputType);
        e.setSingleLine(true);
        e.setTextColor(Ui.TEXT);
        parent.addView(e);
        return e;
    }

    private void showModeStep() {
        LinearLayout body = column();
        body.addView(option(R.string.opt_virtual_gamepad, R.string.opt_virtual_gamepad_sub, new Runnable() {
            @Override public void run() { open(1, MainActivity.class); }
        }));
        body.addView(option(R.string.opt_virtual_keyboard, R.string.opt_virtual_keyboard_sub, new Runnable() {
            @Override public void run() { open(3, KeyboardPadActivity.class); }
        }));
        showStep(totalSteps(), R.string.dlg_launch_mode_title, R.string.dlg_launch_mode_sub, body, false, null);
    }

    private void open(int mode, Class<?> screen) {
        Prefs.setMode(this, mode);
        try { startActivity(new Intent(this, screen)); }
        catch (Exception e) { toast(getString(R.string.err_launch_failed)); }
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
