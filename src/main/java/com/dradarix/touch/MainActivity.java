/*
 * Hosts three input pages (gamepad, touchpad, keyboard) stacked in one FrameLayout with only one
 * visible, plus a header, status card, top bar, footer and hint, all built in code. Input leaves
 * through either a shared Bluetooth HidManager or a NetManager WiFi transport, chosen by
 * Prefs.connType, and both report status back here; each callback is ignored unless its channel is
 * the active one. Startup builds the views, attaches the transports and pages, then goes through
 * the permission check to onPermissionReady and applyConnection. Prefs is the shared state:
 * onResume and onConfigurationChanged re-read it and restyle through applyChrome, while a
 * focus-bound ticker keeps the metrics line current.
 */
package com.dradarix.touch;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;

/**
 * Implements both listener interfaces so either transport can push status text here. onDestroy
 * detaches this activity from both so they never call into a finished instance.
 */
public class MainActivity extends Activity implements HidManager.Listener, NetManager.Listener {

  /**
   * Bluetooth transport, taken from the static HidManager.active when one exists so it outlives
   * activity recreation. All three pages receive this same instance and send through it.
   */
  private HidManager hid;
  /**
   * Network transport from NetManager.get; applyConnection starts it only on the WiFi channel and
   * stops it otherwise.
   */
  private NetManager net;

  /**
   * Chrome containers built in onCreate; applyChrome rewrites their padding, margins, visibility
   * and colors, so they must exist before it runs.
   */
  private LinearLayout root, header, bar, footer, statusCard;
  private FrameLayout content;
  private TextView titleSub, statusDot, statusText, hint, metrics;
  /**
   * btnConn is registered in chromeButtons but never added to a row, so fitChromeButton returns
   * early for it; updateConnLabel still keeps its text current.
   */
  private TextView orientChip, chanChip; private Button btnBack, btnProfile; private Button btnConn, btnOrient;
  private Button btnDonate;

  /**
   * Main-looper handler driving metricsRun; every path that restarts the ticker removes pending
   * posts first so only one chain of posts exists.
   */
  private Handler mainHandler;

  /** Metrics refresh ticker; reschedules itself only while the window has focus. */
  private boolean hasFocus = true;
  /**
   * Each tick refreshes the metrics line, then reposts after 2000 ms when power saving is on and
   * net reports not connected, or after 1000 ms otherwise.
   */
  private final Runnable metricsRun = new Runnable() { @Override public void run() {
    updateMetrics();
    if (mainHandler != null && hasFocus)
      mainHandler.postDelayed(this, (Prefs.powerSave(MainActivity.this) && net!=null && !net.isConnected()) ? 2000L : 1000L); } };

  private GamepadView gamepadView;
  private TouchpadView touchpadView;
  private KeyboardView keyboardView;
  /**
   * Visible page: 1 gamepad, 2 touchpad, 3 keyboard. onCreate and onPermissionReady load it from
   * Prefs.mode; only switchMode both changes it and saves it.
   */
  private int currentMode = 1;
  /**
   * Set once the enable-Bluetooth request has been launched, so onResume does not reopen it every
   * time the activity comes back from that system screen.
   */
  private boolean askedBtEnable = false;
  /** All chrome buttons (back included), so they can be resized for landscape compact mode. */
  private final java.util.ArrayList<Button> chromeButtons = new java.util.ArrayList<Button>();
  /**
   * Records whether applyChrome last chose the compact layout, which needs landscape and the
   * landscapeCompact pref together.
   */
  private boolean compactChrome = false;

  // Live display-cutout (notch) safe insets; refined via API28+ WindowInsets listener.
  private int cutL = 0, cutR = 0, cutT = 0, cutB = 0;

  /**
   * Converts dp to pixels, rounded to the nearest int; every size in this class goes through it.
   */
  private int dp(int p) { return Math.round(Ui.dpf(this, p)); }

  /**
   * Every button made here joins chromeButtons, so applyChrome can later resize, restyle and fit
   * it. The 34dp wrap-width params are only a default that row code replaces with weighted params.
   */
  private Button mkBtn(String label) {
    Button b = new Button(this);
    b.setText(label); b.setTextSize(12.5f); b.setAllCaps(false);
    b.setPadding(dp(12), dp(4), dp(12), dp(4));
    b.setBackgroundDrawable(Ui.ghostBtn(this));
    b.setTextColor(Ui.TEXT);
    // Single line with ellipsis; no minimum width so the button sizes to its content.
    b.setSingleLine(true);
    b.setEllipsize(TextUtils.TruncateAt.END);
    b.setIncludeFontPadding(false);
    b.setMinWidth(0);
    b.setMinimumWidth(0);
    b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(34)));
    chromeButtons.add(b);
    return b;
  }

  /**
   * Small TextView factory; the size is in sp, as setTextSize(float) takes it.
   */
  private TextView label(String text, float sp, int color) {
    TextView t = new TextView(this);
    t.setText(text); t.setTextSize(sp); t.setTextColor(color); return t;
  }

  /**
   * Full-width, wrap-height params with dp margins. Used for the status card, whose margins
   * applyChrome later rewrites through a cast to these LinearLayout params.
   */
  private LinearLayout.LayoutParams margins(int l, int t, int r, int b) {
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    p.setMargins(dp(l), dp(t), dp(r), dp(b));
    return p;
  }

  /**
   * Order matters: theme and window flags come before any view, the views before applyChrome and
   * applyOrientation, hid before the pages that take it, and the pages before
   * ensurePermissionThenStart sets their visibility.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Apply theme and window flags before building the views.
    Ui.applyActivityTheme(this);
    // Also re-applied in onResume and onConfigurationChanged, so keep-screen-on and immersive
    // changes made in settings take effect without a restart.
    applyWindowFlags();
    mainHandler = new Handler(Looper.getMainLooper());
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundDrawable(Ui.bgGradient(this));

    // ===== Header =====
    header = new LinearLayout(this);
    header.setOrientation(LinearLayout.HORIZONTAL);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(dp(16), dp(14), dp(16), dp(4));
    LinearLayout ht = new LinearLayout(this); ht.setOrientation(LinearLayout.VERTICAL);
    TextView title = label("口袋手柄", 21, Ui.TEXT);
    title.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
    title.setLetterSpacing(-0.01f);
    title.setIncludeFontPadding(false);
    ht.addView(title);
    titleSub = label(getString(R.string.tagline), 11.5f, Ui.TEXT_DIM);
    titleSub.setIncludeFontPadding(false);
    LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    subLp.topMargin = dp(3);
    ht.addView(titleSub, subLp);
    // Single-line only with ellipsis; applyChrome() hides it in compact landscape.
    titleSub.setSingleLine(true);
    titleSub.setEllipsize(TextUtils.TruncateAt.END);
    // Zero width with weight 1 lets the title column take whatever width the two chips leave.
    header.addView(ht, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    // Connection channel chip.
    chanChip = label("", 11, Ui.ACCENT_TEXT);
    chanChip.setIncludeFontPadding(false);
    chanChip.setPadding(dp(11), dp(5), dp(11), dp(5));
    chanChip.setBackgroundDrawable(Ui.chip(this, Ui.alpha(Ui.LINE, 235)));
    // The chip's text stays empty until updateConnLabel fills in channel and page; applyChrome
    // later re-tints it with the dim palette.
    header.addView(chanChip);
    // Orientation chip.
    orientChip = label("竖屏", 11, Ui.TEXT_DIM);
    orientChip.setIncludeFontPadding(false);
    orientChip.setPadding(dp(11), dp(5), dp(11), dp(5));
    orientChip.setBackgroundDrawable(Ui.chip(this, Ui.LINE));
    LinearLayout.LayoutParams ocLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    ocLp.leftMargin = dp(6);
    orientChip.setLayoutParams(ocLp);
    header.addView(orientChip);
    root.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    // ===== Connection status card =====
    statusCard = new LinearLayout(this);
    statusCard.setOrientation(LinearLayout.HORIZONTAL);
    statusCard.setGravity(Gravity.CENTER_VERTICAL);
    statusCard.setBackgroundDrawable(Ui.card(this));
    statusCard.setPadding(dp(14), dp(12), dp(14), dp(12));

    // Status dot: a filled-circle glyph whose color follows the connection state.
    statusDot = new TextView(this);
    statusDot.setText("●");
    statusDot.setIncludeFontPadding(false);
    statusDot.setTextSize(11f);
    // The starting dot color is the same value the status callbacks use for waiting states;
    // setStatus replaces it and adds a matching background.
    statusDot.setTextColor(Ui.WARN);
    statusDot.setPadding(0, 0, 0, 0);
    statusCard.addView(statusDot);
    statusCard.setElevation(0f);

    LinearLayout st = new LinearLayout(this); st.setOrientation(LinearLayout.VERTICAL);
    st.setPadding(dp(10), 0, 0, 0);
    statusText = new TextView(this);
    statusText.setTextColor(Ui.TEXT); statusText.setTextSize(13.5f);
    statusText.setIncludeFontPadding(false);
    // Up to two lines for longer status messages.
    statusText.setSingleLine(false);
    statusText.setMaxLines(2);
    statusText.setEllipsize(TextUtils.TruncateAt.END);
    st.addView(statusText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    // Shows an initializing message until the first updateMetrics call overwrites it.
    metrics = label(getString(R.string.status_initializing), 11.5f, Ui.TEXT_MUTED);
    metrics.setIncludeFontPadding(false);
    metrics.setPadding(0, dp(4), 0, 0);
    // Allow 2 lines so the metrics line is not cut off on the right edge.
    metrics.setMaxLines(2);
    metrics.setEllipsize(TextUtils.TruncateAt.END);
    st.addView(metrics, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    statusCard.addView(st, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    root.addView(statusCard, margins(16, 8, 16, 0));

    // ===== Top action bar =====
    bar = new LinearLayout(this);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setPadding(dp(16), dp(10), dp(16), dp(4));

    // btnBack always leaves for the launcher. updateBackButton gives it the primary style, so
    // applyChrome and styleSegmented skip it when they apply ghost or segment backgrounds.
    btnBack = mkBtn("返回");
    btnBack.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { goBackHome(); }
    });
    bar.addView(btnBack);

    btnConn = mkBtn("连接");
    btnConn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { showConnectionDialog(); }
    });
    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(34));
    clp.leftMargin = dp(6);
    btnConn.setLayoutParams(clp);
    // Not added to the bar; it only carries the connection label.
    btnConn.setVisibility(View.GONE);
    Button settingsBtn = mkBtn("设置");
    settingsBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { startActivity(new Intent(MainActivity.this, SettingsActivity.class)); }
    });
    LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(34));
    slp.leftMargin = dp(6);
    settingsBtn.setLayoutParams(slp);
    bar.addView(settingsBtn);

    btnDonate = mkBtn("打赏");
    btnDonate.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { startActivity(new Intent(MainActivity.this, SupportActivity.class)); }
    });
    LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(34));
    dlp.leftMargin = dp(6);
    btnDonate.setLayoutParams(dlp);
    bar.addView(btnDonate);

    // Top bar: all buttons share the row width equally.
    for (int i = 0; i < bar.getChildCount(); i++) {
      // GONE children take no space in a LinearLayout, so when the donate entry is hidden its
      // share goes to the remaining buttons.
      View v = bar.getChildAt(i);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(34), 1f);
      if (i > 0) lp.leftMargin = dp(6);
      v.setLayoutParams(lp);
    }
    root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    // ===== Content area (gamepad / touchpad / keyboard) =====
    content = new FrameLayout(this);
    // Zero height with weight 1 makes the page area absorb all vertical space left by the header,
    // card, bars and hint.
    root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

    // ===== Footer =====
    footer = new LinearLayout(this);
    footer.setOrientation(LinearLayout.HORIZONTAL);
    footer.setGravity(Gravity.CENTER_VERTICAL);
    footer.setPadding(dp(16), dp(6), dp(16), dp(4));

    btnProfile = mkBtn("方案 1/3");
    btnProfile.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Cycles 0→1→2→0. For example, from profile 2, (2+1)%3 gives 0 and the label reads 1/3.
        // The gamepad receives the new profile before the label refresh.
        int p = (Prefs.currentProfile(MainActivity.this) + 1) % Prefs.PROFILE_COUNT;
        Prefs.setCurrentProfile(MainActivity.this, p);
        gamepadView.setProfile(p);
        updateProfileLabel();
        Toast.makeText(MainActivity.this, "已切换到方案 " + (p + 1), Toast.LENGTH_SHORT).show();
      }
    });
    footer.addView(btnProfile);
    Button custom = mkBtn("自定义");
    custom.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { startActivity(new Intent(MainActivity.this, ButtonLayoutActivity.class)); }
    });
    addAfter(footer, custom);
    Button stats = mkBtn("统计");
    stats.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { startActivity(new Intent(MainActivity.this, StatsActivity.class)); }
    });
    addAfter(footer, stats);
    Button help = mkBtn("帮助");
    help.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { showHelp(); }
    });
    addAfter(footer, help);
    btnOrient = mkBtn("方向：自动");
    btnOrient.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Cycles 0 follow system, 1 landscape, 2 portrait; applyOrientation both requests the
        // orientation and refreshes this button's label.
        int m = (Prefs.orientationMode(MainActivity.this) + 1) % 3;
        Prefs.setOrientationMode(MainActivity.this, m);
        applyOrientation();
        Toast.makeText(MainActivity.this, "屏幕方向：" + (m == 0 ? "跟随系统" : m == 1 ? "锁定横屏" : "锁定竖屏"), Toast.LENGTH_SHORT).show();
      }
    });
    addAfter(footer, btnOrient);
    // Same equal split as the top bar; styleSegmented later replaces these params with its own
    // height and 3dp gaps.
    for (int i = 0; i < footer.getChildCount(); i++) {
      View v = footer.getChildAt(i);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(34), 1f);
      if (i > 0) lp.leftMargin = dp(6);
      v.setLayoutParams(lp);
    }
    root.addView(footer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    hint = label("长按顶部锁键可锁定 · 三指轻点回手柄 · 更多开关在设置里", 11, Ui.TEXT_MUTED);
    // 2 lines max so a narrow portrait screen does not truncate the hint.
    hint.setMaxLines(2);
    hint.setEllipsize(TextUtils.TruncateAt.END);
    hint.setGravity(Gravity.CENTER);
    hint.setPadding(dp(16), 0, dp(16), dp(10));
    root.addView(hint, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    setContentView(root);
    // Capture notch / rounded-corner safe insets (Android 9+) so chrome never hides behind them.
    root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
      @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        try {
          // Reset on every pass so a cutout that disappears does not leave stale padding. Any
          // exception is swallowed and the insets are returned unchanged.
          cutL = 0; cutR = 0; cutT = 0; cutB = 0;
          if (Build.VERSION.SDK_INT >= 28) {
            DisplayCutout c = insets.getDisplayCutout();
            if (c != null) { cutL = c.getSafeInsetLeft(); cutR = c.getSafeInsetRight();
              cutT = c.getSafeInsetTop(); cutB = c.getSafeInsetBottom(); }
          }
          applyEdgeInsets();
        } catch (Throwable ignored) {}
        return insets;
      }
    });
    // Both run before hid and net exist; neither touches the transports, so the order is sound.
    applyChrome();
    applyOrientation();

    // Reuses the static instance so Bluetooth registration survives recreation. This activity only
    // installs itself as listener, and onDestroy clears that listener.
    hid = HidManager.active != null ? HidManager.active : HidManager.create(this, this);
    HidManager.active = hid;
    hid.setListener(this);
    net = NetManager.get(this); net.setListener(this);

    // The three pages share one hid; switchMode and onPermissionReady decide which is visible.
    gamepadView = new GamepadView(this, hid);
    touchpadView = new TouchpadView(this, hid);
    touchpadView.setGestureListener(new TouchpadView.GestureListener() {
      @Override public void onSwitchToGamepad() {
        // Explicit gesture: return to the gamepad page.
        switchMode(1);
      }
    });
    keyboardView = new KeyboardView(this, hid);
    // Add all three pages up-front and toggle their visibility.
    content.addView(gamepadView, new FrameLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    content.addView(touchpadView, new FrameLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    content.addView(keyboardView, new FrameLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    touchpadView.setVisibility(View.GONE);
    keyboardView.setVisibility(View.GONE);

    // Apply persisted mode WITHOUT persisting again.
    currentMode = Prefs.mode(this);
    updateBackButton(); updateConnLabel(); updateProfileLabel(); updateOrientLabel();
    // styleSegmented replaces the 34dp / 6dp row params set above with 36dp height and 3dp gaps.
    styleSegmented(bar, 36);
    styleSegmented(footer, 36);

    // On Android 12+ without BLUETOOTH_CONNECT this returns after requesting it, and the
    // connection then starts from onRequestPermissionsResult.
    ensurePermissionThenStart();

    // Show setup guide once for fresh installs.
    if (!Prefs.tutorialShown(this)) showTutorial();
  }

  /**
   * Style a row of buttons as a segmented control: segmented container background,
   * fixed height and equal weights.
   */
  private void styleSegmented(LinearLayout row, int heightDp) {
    // Overwrites every child's layout params, so it must run after any code that sets per-button
    // params. Text is 11.5sp when the height is below 34dp and 12.5sp otherwise: 30dp compact rows
    // get 11.5, and 36dp rows get 12.5.
    if (row == null) return;
    row.setBackgroundDrawable(Ui.segContainer(this));
    row.setPadding(dp(3), dp(3), dp(3), dp(3));
    for (int i = 0; i < row.getChildCount(); i++) {
      View v = row.getChildAt(i);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(heightDp), 1f);
      if (i > 0) lp.leftMargin = dp(3);
      v.setLayoutParams(lp);
      if (v instanceof Button) {
        Button b = (Button) v;
        if (b != btnBack) {
          b.setBackgroundDrawable(Ui.segButton(this));
          b.setTextColor(Ui.TEXT);
        }
        b.setAllCaps(false);
        b.setTextSize(heightDp < 34 ? 11.5f : 12.5f);
        b.setPadding(dp(4), 0, dp(4), 0);
      }
    }
  }

  /** The back button is always labelled "返回" and uses the primary style. */
  private void updateBackButton() {
    // Holds no state; called after each restyle pass to restore the back button's white text and
    // primary background.
    btnBack.setText("返回");
    btnBack.setTextColor(0xFFFFFFFF);
    btnBack.setBackgroundDrawable(Ui.primaryBtnStateful(this));
  }

  /**
   * Apply notch / rounded-corner safe insets to the content column. Horizontal only;
   * in landscape the edgeSafe setting adds an extra margin.
   */
  public void applyEdgeInsets() {
    if (root == null) return;
    boolean ls = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    // Extra landscape margin when the edge-safe setting is on.
    int extra = (ls && Prefs.edgeSafe(this)) ? dp(18) : 0;
    // Example: landscape with edge-safe on, dp(18) = 48px, an 80px left cutout and no right cutout
    // give l = 80 and r = 48, each plus the side padding. Top and bottom cutout values are not
    // applied.
    int l = Math.max(extra, cutL), r = Math.max(extra, cutR);
    int sideInset = Ui.contentSidePadding(this);
    root.setPadding(l + sideInset, 0, r + sideInset, 0);
  }

  /**
   * Fit a chrome button label on one line: shrink the text in 0.5sp steps down to 9sp
   * until it fits the button's share of its row.
   */
  private void fitChromeButton(Button b, boolean ls) {
    // Buttons without a parent, such as btnConn, are skipped. Width is the row's measured width,
    // or the screen width minus side margins when the row has not been laid out yet and reports 0.
    if (b == null || b.getParent() == null) return;
    LinearLayout row = b.getParent() == bar ? bar : (b.getParent() == footer ? footer : null);
    int visible = 4;
    int width = row == null ? getResources().getDisplayMetrics().widthPixels - dp(ls ? 8 : 12) * 2
        : (row.getWidth() > 0 ? row.getWidth() : getResources().getDisplayMetrics().widthPixels - dp(ls ? 8 : 12) * 2);
    if (row != null) {
      visible = 0;
      // Only VISIBLE children count, so a hidden donate button widens the others' share; the floor
      // of 1 avoids dividing by zero.
      for (int i = 0; i < row.getChildCount(); i++) if (row.getChildAt(i).getVisibility() == View.VISIBLE) visible++;
      if (visible <= 0) visible = 1;
      width -= dp(6) * (visible - 1);
    } else {
      width -= dp(18);
    }
    // Example (portrait, 360dp row, 4 visible): 360 − 3×6 = 342, divided by 4 is about 85, and
    // after 2×12 and 4 about 57dp is left for text. The result never drops below 24dp.
    int availableTextWidth = width / visible - dp(ls ? 8 : 12) * 2 - dp(4);
    if (availableTextWidth < dp(24)) availableTextWidth = dp(24);

    CharSequence text = b.getText() == null ? "" : b.getText();
    float size = ls ? 11.5f : 12.5f;
    String value = text.toString();
    // measureText uses the paint's current size, so the caller must set the starting size first,
    // as applyChrome does. Each step removes 0.5sp, and the loop stops at 9sp even if the text
    // still overflows.
    while (size > 9f && b.getPaint().measureText(value) > availableTextWidth) {
      size -= 0.5f;
      b.setTextSize(size);
    }
    if (size <= 9f) b.setTextSize(size);
  }

  /**
   * Re-layout the chrome for the current orientation. Compact landscape hides the
   * subtitle and hint and slims the buttons and paddings. Idempotent — safe to call
   * from onResume and onConfigurationChanged.
   */
  private void applyChrome() {
    // Recomputes every size, padding, visibility and color from orientation, Prefs and the Ui
    // palette, so the result does not depend on earlier calls.
    if (root == null) return;
    boolean ls = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    // The same compact flag is handed to fitChromeButton as its landscape argument, which matches
    // the text size set just before each fit.
    boolean compact = ls && Prefs.landscapeCompact(this);
    compactChrome = compact;
    updateDonateEntry();
    // Compact landscape uses a slimmer button height across the chrome.
    int chromeH = compact ? 30 : 34;
    for (Button cb : chromeButtons) {
      ViewGroup.LayoutParams lp = cb.getLayoutParams();
      if (lp != null && lp.height != chromeH) { lp.height = dp(chromeH); cb.setLayoutParams(lp); }
      cb.setTextSize(compact ? 11.5f : 12.5f);
      cb.setPadding(dp(compact ? 8 : 12), dp(4), dp(compact ? 8 : 12), dp(4));
      // The back button and the profile button keep their own styling.
      if (cb != btnBack && cb != btnProfile) {
        cb.setBackgroundDrawable(Ui.ghostBtn(this));
        cb.setTextColor(Ui.TEXT);
      }
      fitChromeButton(cb, compact);
    }
    updateBackButton();
    // Compact header: tighter padding, subtitle hidden; otherwise room for it.
    header.setPadding(dp(compact ? 10 : 14), dp(compact ? 4 : 10), dp(compact ? 10 : 14), dp(compact ? 0 : 2));
    statusText.setLineSpacing(dp(1), 1f);
    metrics.setLineSpacing(dp(1), 1f);
    titleSub.setVisibility(compact ? View.GONE : View.VISIBLE);
    statusCard.setPadding(dp(compact ? 10 : 12), dp(compact ? 4 : 8), dp(compact ? 10 : 12), dp(compact ? 4 : 8));
    // The cast relies on statusCard having been added to root with LinearLayout params in
    // onCreate.
    LinearLayout.LayoutParams scp = (LinearLayout.LayoutParams) statusCard.getLayoutParams();
    scp.setMargins(dp(compact ? 8 : 12), dp(compact ? 3 : 6), dp(compact ? 8 : 12), 0);
    statusCard.requestLayout();
    metrics.setMaxLines(compact ? 1 : 2);
    metrics.setTextSize(compact ? 10f : 10.5f);
    statusText.setTextSize(compact ? 12f : 13f);
    bar.setPadding(dp(compact ? 8 : 12), dp(compact ? 3 : 8), dp(compact ? 8 : 12), dp(compact ? 0 : 2));
    footer.setPadding(dp(compact ? 8 : 12), dp(compact ? 2 : 4), dp(compact ? 8 : 12), dp(compact ? 0 : 2));
    hint.setVisibility(compact ? View.GONE : View.VISIBLE);
    // The hint text differs by orientation, but in compact landscape it is hidden anyway.
    hint.setText(ls ? "长按锁键锁定 · 横屏布局单独保存 · 三指轻点回手柄"
                    : "长按顶部锁键可锁定 · 三指轻点回手柄 · 更多开关在设置里");
    orientChip.setText(getString(ls ? R.string.orientation_landscape : R.string.orientation_portrait));
    // Re-tint chips and texts for the current palette.
    orientChip.setTextColor(Ui.TEXT_DIM);
    orientChip.setBackgroundDrawable(Ui.chip(this, Ui.LINE));
    if (chanChip != null) { chanChip.setTextColor(Ui.TEXT_DIM);
      chanChip.setBackgroundDrawable(Ui.chip(this, Ui.LINE)); }
    statusText.setTextColor(Ui.TEXT); metrics.setTextColor(Ui.TEXT_MUTED);
    titleSub.setTextColor(Ui.TEXT_DIM); hint.setTextColor(Ui.TEXT_MUTED);
    root.setBackgroundDrawable(Ui.bgGradient(this));
    statusCard.setBackgroundDrawable(Ui.card(this));
    // Runs after the per-button loop, so the segment height of 30 or 36dp wins over the chromeH
    // set on each button.
    styleSegmented(bar, compact ? 30 : 36);
    styleSegmented(footer, compact ? 30 : 36);
    content.setPadding(0, 0, 0, 0);
    // Edge padding depends on orientation and the edge-safe pref, so it is recomputed on every
    // chrome pass.
    applyEdgeInsets();
    Ui.applyBars(this);
  }

  public void applyOrientation() {
    int m = Prefs.orientationMode(this);
    int o = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED; // mode 0: follow system
    if (m == 1) o = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    else if (m == 2) o = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    // Only requests a change when the value differs, since setRequestedOrientation can rotate the
    // screen and trigger a configuration change.
    if (getRequestedOrientation() != o) setRequestedOrientation(o);
    updateOrientLabel();
  }

  /** Show the donate button unless the user disabled the entry in settings. */
  private void updateDonateEntry() {
    if (btnDonate != null) btnDonate.setVisibility(Prefs.showDonateEntry(this) ? View.VISIBLE : View.GONE);
  }

  private void updateOrientLabel() {
    if (btnOrient == null) return;
    int m = Prefs.orientationMode(this);
    btnOrient.setText("方向：" + (m == 0 ? "自动" : m == 1 ? "横屏" : "竖屏"));
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    // Restyles in place instead of recreating, then asks each page to lay out again for the new
    // size and refreshes metrics.
    super.onConfigurationChanged(newConfig);
    // Re-resolve Ui.* static colors.
    Ui.applyTheme(this);
    applyChrome();          // restyle/resize every existing chrome button
    applyWindowFlags();     // keep-screen-on + system bars after rotation
    if (gamepadView != null) { gamepadView.refreshLayout(); gamepadView.invalidate(); }
    if (touchpadView != null) { touchpadView.refreshSettings(); touchpadView.invalidate(); }
    if (keyboardView != null) { keyboardView.refreshLayout(); }
    updateMetrics();
  }

  /** Stop the metrics ticker while the window has no focus; restart it when focus returns. */
  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Stored for metricsRun, which stops reposting once focus is lost. Removing pending posts
    // before posting prevents a second chain when focus returns.
    this.hasFocus = hasFocus;
    if (mainHandler == null) return;
    mainHandler.removeCallbacks(metricsRun);
    if (hasFocus) mainHandler.post(metricsRun);
  }

  private void addAfter(LinearLayout row, Button b) {
    // Appends with equal weight and a 6dp left gap; used for every footer button after the first.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(34), 1f);
    lp.leftMargin = dp(6);
    b.setLayoutParams(lp);
    row.addView(b);
  }

  public void updateProfileLabel() {
    // The stored profile is 0-based; the label shows it 1-based out of PROFILE_COUNT.
    btnProfile.setText("方案 " + (Prefs.currentProfile(this) + 1) + "/" + Prefs.PROFILE_COUNT);
  }

  public void showHelp() {
    // A single static help dialog; the positive button has no listener and only closes it.
    new AlertDialog.Builder(this)
        .setTitle(getString(R.string.dlg_help_title))
        .setMessage(
            "三种页面\n"
            + "· 手柄页：多点触控可同时按键、推摇杆、按十字键；顶部「锁」键长按锁定 / 解锁。\n"
            + "· 触摸板页：单指移动指针，双指滑动滚轮，底部按住「左键 / 右键」即长按。\n"
            + "· 键盘页：点输入框用手机输入法打字，英文、数字、符号转成标准 HID 报文发到电脑。\n"
            + "· 功能页与连接方式在启动时由弹窗选定；顶栏「返回」回主页；触摸板页三指轻点回手柄。\n\n"
            + "连接电脑\n"
            + "· 蓝牙 HID（Android 9+）：在电脑 / 另一台手机的蓝牙设置里搜索并配对本机，对方免装软件，也无需 Root。\n"
            + "· 局域网 WiFi：手机与电脑连同一个 WiFi，电脑运行随包附带的「口袋手柄接收端」；启动弹窗里可自动搜索或手填 IP。\n"
            + "· 局域网通道延迟更低，键盘报文需要接收端才能识别。\n\n"
            + "键盘页小提示\n"
            + "· 中文等候选字没有 HID 字符通道，会提示跳过；可改打英文 / 数字，或改用组合键。\n"
            + "· 功能键行有 Esc / Tab / Ctrl / Alt / Win / 方向键 / F1–F12，修饰键与主键同报文按下并自动松开，不会卡键。\n"
            + "· 「切换预设」内置 18 套 Photoshop、Blender、达芬奇、VS Code、OBS 等键位；长按快捷键开连发，设置里可编辑自定义快捷键。\n\n"
            + "横竖屏\n"
            + "· 底栏「方向」切换自动 / 横屏 / 竖屏；横屏自动使用紧凑工具栏。\n"
            + "· 横屏与竖屏各存一套按键布局，在「自定义」里分别编辑。\n\n"
            + "其他\n"
            + "· 震动、按键音、连发、陀螺仪、主题、后台保活、屏幕常亮、全屏沉浸都在「设置」里。\n"
            + "· 顶栏「打赏」与设置里的「爱发电」是自愿支持作者的入口，与功能无关。")
        .setPositiveButton(getString(R.string.btn_got_it), null)
        .show();
  }

  /** Apply screen-keep-on + immersive sticky mode from prefs. */
  private void applyWindowFlags() {
    // The flag is either added or cleared, so turning the pref off takes effect at once. The
    // non-immersive branch replaces all system UI flags, leaving only the light-status-bar flag on
    // light themes.
    if (Prefs.keepScreenOn(this)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Immersive sticky when enabled; otherwise light status-bar icons follow the theme.
    getWindow().getDecorView().setSystemUiVisibility(Prefs.immersive(this)
        ? (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        : (Ui.isDark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
    Ui.applyBars(this);
  }


  /**
   * First-run 3-step setup guide (cannot be dismissed by accident: each step needs a tap on "Next").
   */
  private void showTutorial() {
    // titles and bodies must have equal length, because one step index reads both.
    final String[] titles = { "第 1/3 步 · 授权", "第 2/3 步 · 连接电脑", "第 3/3 步 · 开始使用" };
    final String[] bodies = {
        "首次使用需要两项授权：\n\n"
        + "1. 「附近的设备」权限：蓝牙 HID 靠它把手机注册成电脑的外接手柄 / 触摸板；\n"
        + "2. 通知权限（Android 13+）：断开时给个提醒，建议开启。\n\n"
        + "关闭本教程后会出现权限申请弹窗。",
        "连接方式在启动弹窗里选，回主页再点「启动」可换：\n\n"
        + "· 蓝牙 HID：电脑 / 另一台手机 / 平板 / 电视直接搜索配对，本机显示为手柄或触摸板，对方免装软件；\n"
        + "· 局域网 WiFi：手机与电脑连同一个 WiFi，电脑运行「口袋手柄接收端」，延迟更低，适合 Windows 电脑。\n\n"
        + "配对或填一次 IP，之后会自动重连。",
        "开始使用：\n\n"
        + "· 点「启动」选虚拟手柄或虚拟键盘，顶栏「返回」回主页；\n"
        + "· 手柄顶部「锁」键长按锁定，再长按解锁；\n"
        + "· 设置里可改按键、三套方案、键位映射、手势与主题；\n"
        + "· 换游戏时在「自定义」里切换方案。\n\n"
        + "祝玩得开心！（作者：阿木）" };
    // One-element arrays give the anonymous listeners a mutable step counter and a reference to
    // the dialog that is created afterwards.
    final int[] step = { 0 };
    final AlertDialog[] holder = new AlertDialog[1];
    // The positive listener is null here and replaced in onShow, so tapping Next does not close
    // the dialog; setCancelable(false) blocks back and outside taps.
    holder[0] = new AlertDialog.Builder(this)
        .setTitle(titles[0])
        .setMessage(bodies[0])
        .setCancelable(false)
        .setPositiveButton("下一步", null)
        .create();
    holder[0].setOnShowListener(new DialogInterface.OnShowListener() {
      @Override public void onShow(DialogInterface d) {
        holder[0].getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            step[0]++;
            // Advances title and body in place; after the third step the dialog dismisses, and the
            // dismiss listener marks the tutorial as shown.
            if (step[0] < titles.length) {
              holder[0].setTitle(titles[step[0]]);
              holder[0].setMessage(bodies[step[0]]);
            } else {
              holder[0].dismiss();
            }
          }
        });
      }
    });
    holder[0].setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface d) { Prefs.setTutorialShown(MainActivity.this, true); }
    });
    holder[0].show();
  }

  private void startKeepAlive() {
    // Delegates to Compat; onResume calls it only when the keepAlive pref is on.
    Compat.startKeepAlive(this);
  }

  /** Switch between gamepad (1), touchpad (2) and keyboard (3) pages. */
  public void switchMode(int mode) {
    // Drop any stuck inputs before swapping pages.
    gamepadView.releaseAll(); gamepadView.sendState();
    // Pages are released before the mode is clamped, and the keyboard only when leaving page 3.
    // After the swap the mode is saved, labels and pages refresh, and hid.setMode follows the new
    // page.
    touchpadView.releaseAll();
    if (currentMode == 3 && keyboardView != null) keyboardView.releaseAll();
    // Out-of-range values fall back to the gamepad; for example, switchMode(5) shows page 1 and
    // saves 1.
    if (mode < 1 || mode > 3) mode = 1;
    // Toggle page visibility.
    gamepadView.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
    touchpadView.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
    if (keyboardView != null) keyboardView.setVisibility(mode == 3 ? View.VISIBLE : View.GONE);
    currentMode = mode;
    Prefs.setMode(this, mode);
    updateBackButton();
    updateConnLabel();
    touchpadView.refreshSettings();
    if (keyboardView != null) keyboardView.refreshLayout();
    hid.setMode(mode);
    updateMetrics();
  }

  /** Return to the launcher page, releasing inputs and stopping page work first. */
  void goBackHome() {
    // sendState after releaseAll pushes the cleared gamepad state, so no key stays held on the
    // host; discovery and the ticker stop before leaving.
    if (gamepadView != null) { gamepadView.releaseAll(); gamepadView.sendState(); }
    if (touchpadView != null) touchpadView.releaseAll();
    if (keyboardView != null) keyboardView.releaseAll();
    try { NetManager.get(this).stopDiscovery(); } catch (Throwable ignored) {}
    if (mainHandler != null) mainHandler.removeCallbacks(metricsRun);
    // Hide the soft keyboard so it does not linger over the launcher.
    try {
      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      View v = getCurrentFocus();
      if (imm != null && v != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    } catch (Throwable ignored) {}
    try {
      Intent back = new Intent(this, LauncherActivity.class);
      // CLEAR_TOP with SINGLE_TOP brings an existing launcher forward instead of stacking a new
      // one; finish runs even if startActivity throws.
      back.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(back);
    } catch (Throwable ignored) {}
    finish();
  }

  /** Physical back button returns to the launcher page. */
  @Override public void onBackPressed() { goBackHome(); }

  private void updateConnLabel() {
    // CONN_WIFI means WiFi and any other value Bluetooth; the chip joins the channel name with
    // the current page name.
    boolean wifi = Prefs.connType(this) == Prefs.CONN_WIFI;
    btnConn.setText(wifi ? "连接：WiFi" : "连接：蓝牙");
    btnConn.setTextColor(Ui.TEXT);
    if (chanChip != null) {
      String page = currentMode == 1 ? getString(R.string.mode_gamepad)
          : (currentMode == 2 ? getString(R.string.mode_touchpad) : getString(R.string.mode_keyboard));
      chanChip.setText((wifi ? "局域网 WiFi · " : "蓝牙 HID · ") + page);
    }
  }

  /** Channel picker (Bluetooth ⇄ 局域网 WiFi). */
  public void showConnectionDialog() {
    // The checked row is the stored connType. Picking WiFi saves nothing yet, because the WiFi
    // dialog saves it only on a valid Connect; picking Bluetooth saves CONN_BLUETOOTH and
    // reconnects at once.
    new AlertDialog.Builder(this)
        .setTitle(getString(R.string.dlg_channel_title))
        .setSingleChoiceItems(new String[]{ "蓝牙 HID · 电脑免装软件", "局域网 WiFi · 需要电脑端接收端" },
            Prefs.connType(this), new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface d, int which) {
                d.dismiss();
                if (which == 1) showWifiDialog();
                else { Prefs.setConnType(MainActivity.this, Prefs.CONN_BLUETOOTH); applyConnection(); }
              }
            })
        .setNegativeButton(getString(R.string.btn_cancel), null)
        .show();
  }

  /** WiFi channel: enter the PC's IP and port, or discover it automatically. */
  public void showWifiDialog() {
    LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(dp(20), dp(12), dp(20), 0);
    TextView tip = new TextView(this);
    tip.setText("手机与电脑连同一个 WiFi，先在电脑上运行「口袋手柄接收端」。\n"
        + "点「自动搜索电脑」，或手动填电脑 IP。");
    tip.setTextSize(12.5f); tip.setTextColor(Ui.TEXT_DIM);
    tip.setLineSpacing(dp(3), 1f);
    box.addView(tip);
    TextView me = new TextView(this);
    me.setText("本机 IP：" + localIp());
    me.setTextSize(12.5f); me.setTextColor(Ui.TEXT_DIM);
    me.setPadding(0, dp(8), 0, dp(8));
    box.addView(me);
    final EditText hostInput = new EditText(this);
    hostInput.setHint("电脑 IP，如 192.168.1.5");
    hostInput.setText(Prefs.netHost(this));
    hostInput.setInputType(InputType.TYPE_CLASS_TEXT);
    hostInput.setTextSize(14f); hostInput.setTextColor(Ui.TEXT);
    hostInput.setSingleLine(true);
    box.addView(hostInput);
    final EditText portInput = new EditText(this);
    portInput.setHint("端口（默认 8765）");
    portInput.setText(String.valueOf(Prefs.netPort(this)));
    portInput.setInputType(InputType.TYPE_CLASS_NUMBER);
    portInput.setTextSize(14f); portInput.setTextColor(Ui.TEXT);
    portInput.setSingleLine(true);
    box.addView(portInput);
    final Button discover = mkBtn("自动搜索电脑");
    discover.setTextColor(Ui.TEXT);
    LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(36));
    dlp.topMargin = dp(10);
    discover.setLayoutParams(dlp);
    discover.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
      discover.setEnabled(false); discover.setText("正在搜索…");
      // The button stays disabled until the discovery callback. A null host means none was found;
      // otherwise only the host field is filled, and nothing is saved until Connect.
      NetManager.get(MainActivity.this).startDiscovery(new NetManager.DiscoveryListener() {
        @Override public void onDiscoveryResult(String h) {
          discover.setEnabled(true); discover.setText("自动搜索电脑");
          if (h == null) Toast.makeText(MainActivity.this, getString(R.string.err_no_host), Toast.LENGTH_SHORT).show();
          else { hostInput.setText(h); Toast.makeText(MainActivity.this, "已找到电脑 " + h, Toast.LENGTH_SHORT).show(); }
        } });
    } });
    box.addView(discover);
    final AlertDialog dlg = new AlertDialog.Builder(this)
        .setTitle("局域网连接电脑").setView(box)
        .setPositiveButton("连接", null)
        .setNegativeButton(getString(R.string.btn_cancel), null)
        .create();
    // Buttons are rebound after show, so an empty host keeps the dialog open with a toast instead
    // of closing it.
    dlg.setOnShowListener(new DialogInterface.OnShowListener() { @Override public void onShow(DialogInterface d) {
      dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
        String h = hostInput.getText().toString().trim();
        if (h.length() == 0) { Toast.makeText(MainActivity.this, getString(R.string.err_no_ip), Toast.LENGTH_SHORT).show(); return; }
        // An empty or non-numeric port falls back to DEFAULT_PORT.
        int portValue = NetManager.DEFAULT_PORT; try { portValue = Integer.parseInt(portInput.getText().toString().trim()); } catch (Exception ignored) {}
        Prefs.setNetHost(MainActivity.this, h); Prefs.setNetPort(MainActivity.this, portValue);
        Prefs.setConnType(MainActivity.this, Prefs.CONN_WIFI);
        dlg.dismiss(); applyConnection();
      } });
      dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
        // Cancel also stops any discovery still running.
        NetManager.get(MainActivity.this).stopDiscovery(); dlg.dismiss();
      } });
    } });
    // The search button joined chromeButtons through mkBtn; it leaves with its dialog.
    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface d) { chromeButtons.remove(discover); }
    });
    dlg.show();
  }

  /** Rebuild the connection transport to match Prefs (after connType change or resume). */
  public void applyConnection() {
    // Called after a channel change and from onPermissionReady. The label refreshes first so the
    // chip matches the transport that is about to start.
    updateConnLabel();
    if (Prefs.connType(this) == Prefs.CONN_WIFI) {
      hid.stop(); // tear Bluetooth down while on the PC channel
      String h = Prefs.netHost(this);
      // With no saved host, it shows the error status, opens the WiFi dialog and refreshes metrics
      // without starting net.
      if (h.length() == 0) { setStatus("局域网：未设置主机", Ui.BAD); showWifiDialog(); updateMetrics(); return; }
      net.start(h, Prefs.netPort(this));
    } else {
      net.stop();
      // The listener is attached again before start, so Bluetooth status reaches this activity
      // even if the shared instance's listener was cleared elsewhere; the mode is set before
      // start.
      hid.setListener(this); hid.setMode(currentMode); hid.start();
    }
    updateMetrics();
  }

  public void updateMetrics() {
    // Returns until both the metrics view and net exist, because setStatus and the ticker can call
    // it during setup.
    if (metrics == null || net == null) return;
    boolean wifi = Prefs.connType(this) == Prefs.CONN_WIFI;
    String page = currentMode == 1 ? getString(R.string.mode_gamepad)
        : (currentMode == 2 ? getString(R.string.mode_touchpad) : getString(R.string.mode_keyboard));
    if (wifi) {
      long rtt = net.getRtt();
      // A negative RTT means none measured. Otherwise it is graded below 30 ms, below 80 ms, or
      // above; for example, 45 ms gets the middle grade.
      String lat = rtt < 0 ? "延迟 --" : (rtt + " ms（" + (rtt < 30 ? "优" : rtt < 80 ? "良" : "一般") + "）");
      metrics.setText("局域网 WiFi · " + page + " · " + lat + " · " + net.getRate() + " 包/s");
    } else {
      // Three Bluetooth states: host connected, profile registered but waiting, or off.
      String conn = hid.ready() ? getString(R.string.status_host_connected)
          : (hid.isProfileReady() ? getString(R.string.status_hid_wait) : getString(R.string.status_hid_off));
      metrics.setText("蓝牙 HID · " + page + " · " + conn + " · 方案 " + (Prefs.currentProfile(this)+1));
    }
    // Also refreshes the profile button on each tick, so it follows profile changes made in other
    // screens.
    updateProfileLabel();
  }

  private String localIp() {
    // Walks the interfaces and returns the first IPv4 address on an up, non-loopback interface. It
    // is shown only as a hint in the WiFi dialog.
    try {
      // First IPv4 address of an up, non-loopback interface.
      for (java.util.Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
        NetworkInterface nif = en.nextElement();
        if (!nif.isUp() || nif.isLoopback()) continue;
        for (java.util.Enumeration<InetAddress> ad = nif.getInetAddresses(); ad.hasMoreElements();) {
          InetAddress a = ad.nextElement();
          if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
            String ip = a.getHostAddress();
            // Skip link-local (APIPA) addresses.
            if (ip == null || ip.startsWith("169.254")) continue;
            return ip;
          }
        }
      }
    } catch (Exception ignored) {}
    // Shown when no address qualifies or when enumeration throws.
    return "未连接 WiFi";
  }

  private void setStatus(String text, int color) {
    // Text, dot color and dot background change together, and metrics refresh so both status lines
    // agree.
    statusText.setText(text); statusDot.setTextColor(color); statusDot.setBackgroundDrawable(Ui.dotBg(this, color)); updateMetrics();
  }

  // HidManager.Listener
  @Override public void onHidStatus(String detail) {
    if (Prefs.connType(this) == Prefs.CONN_WIFI) return; // ignore BT churn on the PC channel
    // Color by substring, with the host-connected phrase tested first: Ui.OK for connected,
    // Ui.WARN for ready, registering or checking, and Ui.BAD for anything else.
    int color = detail.contains("电脑已连接") ? Ui.OK
        : (detail.contains("已就绪") || detail.contains("注册中") || detail.contains("检测"))
            ? Ui.WARN : Ui.BAD;
    setStatus(detail, color);
  }

  @Override public void onHidMode(int mode) { switchMode(mode); }

  // NetManager.Listener
  @Override public void onNetStatus(String detail) {
    if (Prefs.connType(this) != Prefs.CONN_WIFI) return;
    // Mirrors onHidStatus for the WiFi channel only; the connected phrase is tested before the
    // connecting and waiting phrases.
    int color = detail.contains("已连接") ? Ui.OK
        : (detail.contains("正在连接") || detail.contains("等待")) ? Ui.WARN : Ui.BAD;
    setStatus(detail, color);
  }

  private void ensurePermissionThenStart() {
    // BLUETOOTH_CONNECT is a runtime permission only from API 31, so older versions go straight to
    // onPermissionReady.
    if (Build.VERSION.SDK_INT >= 31) {
      if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
        requestPermissions(new String[]{ Manifest.permission.BLUETOOTH_CONNECT }, 1);
        return;
      }
    }
    onPermissionReady();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode != 1) return;
    // Empty results, as after a cancelled request, count as denied. Denial only toasts on the
    // Bluetooth channel, and startup continues either way, so WiFi still works.
    boolean granted = grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    if (!granted && Prefs.connType(this) == Prefs.CONN_BLUETOOTH) {
      Toast.makeText(this, getString(R.string.err_bt_perm), Toast.LENGTH_LONG).show();
    }
    onPermissionReady();
  }

  private void onPermissionReady() {
    // Runs once per launch after the permission step: it reloads the saved mode, shows the
    // matching page, tells hid, then starts the chosen transport.
    currentMode = Prefs.mode(this);
    updateBackButton(); updateConnLabel();
    gamepadView.setVisibility(currentMode == 1 ? View.VISIBLE : View.GONE);
    touchpadView.setVisibility(currentMode == 2 ? View.VISIBLE : View.GONE);
    if (keyboardView != null)
      keyboardView.setVisibility(currentMode == 3 ? View.VISIBLE : View.GONE);
    hid.setMode(currentMode);
    applyConnection(); // start HID/BT or the network channel per the saved setting
  }


  // Apply any settings changed on SettingsActivity back into live views.
  @Override protected void onResume() {
    super.onResume();
    // If the theme mode changed in settings, recreate the activity and stop here.
    if (Ui.lastThemeMode != -1 && Ui.lastThemeMode != Prefs.themeMode(this)) {
      recreate();
      return;
    }
    applyWindowFlags();
    // The overlay may have switched the shared hid to the gamepad; this page's mode goes back.
    if (Prefs.connType(this) != Prefs.CONN_WIFI) hid.setMode(currentMode);
    // Keep-alive is requested on every resume while the pref is on.
    if (Prefs.keepAlive(this)) startKeepAlive();
    gamepadView.refreshLayout();
    touchpadView.refreshSettings();
    if (keyboardView != null) keyboardView.refreshLayout();
    updateBackButton(); updateConnLabel(); updateProfileLabel(); updateOrientLabel(); updateDonateEntry();
    applyOrientation();
    applyChrome(); // re-evaluate landscape compact mode (covers returning from Settings)
    // Restarts the ticker from a clean state, since onPause removed it.
    if (mainHandler != null) { mainHandler.removeCallbacks(metricsRun); mainHandler.post(metricsRun); }
    // WiFi channel: (re)connect if configured with a host, e.g. returning from settings.
    if (Prefs.connType(this) == Prefs.CONN_WIFI && Prefs.autoConnectWifi(this) && !net.isRunning() && Prefs.netHost(this).length() > 0) {
      // Only starts when on WiFi, autoConnectWifi is on, net is not running and a host is saved; a
      // running connection is left alone.
      net.start(Prefs.netHost(this), Prefs.netPort(this));
    }
    // Prompt to enable Bluetooth when on the BT channel and it is off. Asked at most once
    // per activity instance.
    BluetoothManager bm = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
    BluetoothAdapter a = bm == null ? null : bm.getAdapter();
    if (a != null && !a.isEnabled() && !askedBtEnable && Prefs.connType(this) != Prefs.CONN_WIFI) {
      askedBtEnable = true;
      try { startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)); } catch (Exception ignored) {}
    }
  }

  @Override protected void onPause() {
    // Stops the ticker before the activity leaves the foreground; onResume restarts it.
    if (mainHandler != null) mainHandler.removeCallbacks(metricsRun);
    super.onPause();
  }

  @Override protected void onDestroy() {
    // Only detach our listeners; the shared HidManager.active instance outlives this activity.
    if (hid != null) hid.clearListener(this);
    // The NetManager from get is also shared, so only the listener is detached here and the
    // transport is not stopped.
    if (net != null) net.clearListener(this);
    super.onDestroy();
  }

}
