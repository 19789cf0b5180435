/*
 * Builds a scrolling keyboard page that turns soft-keyboard text, function keys, F keys and preset
 * shortcuts into keyboard reports sent through the HidManager. build() creates the static parts
 * once. refreshLayout() then works out a column count from the screen and refills the three button
 * grids, and it runs again whenever the view size changes. Every key press is sent as a press
 * report followed by a delayed all-zero release report. Those delayed runnables are kept in a
 * shared pending list so releaseAll() and detachment can cancel them. Turbo mode is a single
 * self-reposting runnable held in turboRun, and turboPreset records which shortcut started it.
 */
package com.dradarix.touch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 键盘页：输入法输入 + 功能键 + F 键展开 + 快捷键预设 + 连发。
 * 按键按自适应列数的网格排布（列数随屏宽/方向变化）。
 */
public class KeyboardView extends ScrollView {

    private final Context ctx;
    private final HidManager hid;
    private final LinearLayout box;

    /**
     * Holds every press or release runnable posted by press() and type() that has not run yet.
     * Each one removes itself when it runs, so the list only ever holds work that can still be
     * cancelled.
     */
    private final List<Runnable> pending = new ArrayList<Runnable>();
    /**
     * The turbo loop that is running now, or null. A runnable that finds it is no longer this
     * value stops reposting itself.
     */
    private Runnable turboRun = null;
    /**
     * Grid position of the shortcut driving turbo. -2 means turbo is off, a value rawIndex() never
     * returns.
     */
    private int turboPreset = -2;

    private EditText input;
    private TextView preview;

    private TextView presetTitle;
    /**
     * Index into KeyPresets, or -1 for the user's custom shortcut list. It is read back from Prefs
     * before build() so the first shortcut grid matches the saved choice.
     */
    private int presetId = 0;
    /**
     * Whether the F-key rows are expanded. It lives outside the grids so a rebuild after a size
     * change keeps the expanded state.
     */
    private boolean showF = false;

    private LinearLayout chipRows, funcRows, fRows;
    private Button turboBtn, fToggle;
    // 每行按钮数：由屏幕宽度/方向动态决定，竖屏 4/5、横屏 5/6/8
    private int cols = 5;

    /**
     * Button lists per grid: index 0 is the function keys, 1 the F keys, 2 the preset shortcuts.
     * Each fill clears and refills its list.
     */
    @SuppressWarnings("unchecked")
    private final List<View>[] grids = new List[] {
            new ArrayList<View>(), new ArrayList<View>(), new ArrayList<View>() };

    public KeyboardView(Context ctx, HidManager hid) {
        super(ctx);
        this.ctx = ctx;
        this.hid = hid;
        setBackgroundColor(0x00000000);
        setFillViewport(true);

        box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(12) + Ui.contentSidePadding(ctx), dp(6), dp(12) + Ui.contentSidePadding(ctx), dp(10));
        addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Must be set before build(), because build() ends in refreshLayout(), which calls
        // buildShortcuts(), which reads presetId.
        presetId = Prefs.presetId(ctx);
        build();
    }

    private int dp(int v) { return Math.round(Ui.dpf(ctx, v)); }

    private TextView label(String s, float size, int color) {
        TextView t = new TextView(ctx);
        t.setText(s);
        t.setTextSize(size);
        t.setTextColor(color);
        return t;
    }

    /** 通用小按钮：长文本自动缩小字号 */
    private Button chip(String s) {
        Button b = new Button(ctx);
        b.setText(s);
        // 按文字长度缩小字号，便于在窄列中显示
        float ts = s.length() > 9 ? 9f : (s.length() > 6 ? 10f : 11f);
        // Example: "PgUp" (4 chars) gets 11, a 7 to 9 character label gets 10, and
        // "Ctrl+Shift+Esc" (14 chars) gets 9.
        b.setTextSize(ts);
        b.setAllCaps(false);
        b.setIncludeFontPadding(false);
        b.setMinWidth(0); b.setMinimumWidth(0);
        b.setPadding(dp(4), dp(6), dp(4), dp(6));
        b.setBackgroundDrawable(Ui.keyButton(ctx));
        b.setTextColor(Ui.keyTextColors(ctx));
        b.setSingleLine(true);
        b.setEllipsize(TextUtils.TruncateAt.END);
        b.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        return b;
    }

    private LinearLayout rowHost() {
        LinearLayout ll = new LinearLayout(ctx);
        ll.setOrientation(LinearLayout.VERTICAL);
        return ll;
    }

    /**
     * Clears and recreates the whole page in a fixed top-to-bottom order. The grid hosts funcRows,
     * fRows and chipRows start empty here and are filled only by refreshLayout() at the end.
     */
    private void build() {
        box.removeAllViews();

        // 标题 + 连发开关
        LinearLayout head = new LinearLayout(ctx);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = label("键盘页 · 用手机输入法给电脑打字", 14, Ui.TEXT);
        title.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        turboBtn = chip("连发：关");
        turboBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When turbo is off the button only shows a hint; otherwise it stops turbo.
                // Starting turbo is done only by long-pressing a shortcut.
                if (turboPreset != -2) setTurbo(false);
                else Toast.makeText(ctx, "长按下方快捷键即可连发", Toast.LENGTH_SHORT).show();
            }
        });
        head.addView(turboBtn);
        box.addView(head, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView tip = label(
                "点输入框用手机输入法打字，英文 / 数字 / 符号会转成标准 HID 报文发到电脑。"
                + "中文等候选字没有 HID 字符通道，会提示跳过。", 11.5f, Ui.TEXT_DIM);
        tip.setLineSpacing(dp(2), 1f);
        tip.setPadding(0, dp(4), 0, dp(8));
        box.addView(tip, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 输入框
        input = new EditText(ctx);
        input.setHint("点这里唤起输入法，打字即发送");
        input.setTextSize(14);
        input.setTextColor(Ui.TEXT);
        input.setHintTextColor(Ui.TEXT_DIM);
        input.setSingleLine(true);
        input.setBackgroundDrawable(Ui.rounded(ctx, Ui.SURFACE, 12));
        input.setPadding(dp(12), dp(9), dp(12), dp(9));
        box.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 唤起 / 收起输入法按钮行
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        Button openIme = chip("唤起输入法");
        openIme.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showIme(true); } });
        row.addView(openIme);
        Button closeIme = chip("收起输入法");
        closeIme.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showIme(false); } });
        LinearLayout.LayoutParams lcp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lcp.leftMargin = dp(8);
        row.addView(closeIme, lcp);
        preview = label("已发送：—", 11.5f, Ui.TEXT_DIM);
        preview.setGravity(Gravity.CENTER_VERTICAL);
        preview.setSingleLine(true);
        preview.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams pcp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        pcp.leftMargin = dp(10);
        row.addView(preview, pcp);
        box.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 输入法输入转发：收到文字立即清空输入框并发送
        input.addTextChangedListener(new TextWatcher() {
            // s.clear() below fires afterTextChanged again on the same watcher. The flag makes
            // that nested call return at once instead of sending an empty string.
            private boolean guard = false;
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                if (guard) return;
                final String now = s.toString();
                if (now.length() > 0) {
                    guard = true;
                    s.clear();         // 清空输入框，避免重复发送
                    guard = false;
                    // The text is copied into now before clearing, so type() gets what the soft
                    // keyboard committed even though the field is already empty.
                    type(now);         // 转发到电脑
                }
            }
        });

        // 功能键（自适应列数网格）
        TextView funcTitle = label("功能键 · 点按发送，F 键展开第二行", 12.5f, Ui.TEXT_DIM);
        funcTitle.setPadding(0, dp(8), 0, dp(2));
        box.addView(funcTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        funcRows = rowHost();
        box.addView(funcRows, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        fRows = rowHost();
        box.addView(fRows, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 快捷键预设
        LinearLayout phead = new LinearLayout(ctx);
        phead.setOrientation(LinearLayout.HORIZONTAL);
        phead.setGravity(Gravity.CENTER_VERTICAL);
        presetTitle = label("键位预设：", 13, Ui.TEXT);
        presetTitle.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        presetTitle.setSingleLine(true);
        presetTitle.setEllipsize(TextUtils.TruncateAt.END);
        phead.addView(presetTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button sw = chip("切换预设");
        sw.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog lists every built-in preset plus one extra last entry for custom
                // shortcuts. Its position n is the same value as KeyPresets.count().
                int n = KeyPresets.count();
                CharSequence[] names = new CharSequence[n + 1];
                for (int i = 0; i < n; i++) names[i] = KeyPresets.name(i);
                names[n] = "自定义快捷键";
                // A custom selection (-1) is shown as checked on that last entry. Example: with 18
                // presets, presetId -1 highlights row 18.
                int cur = presetId >= 0 ? presetId : n;
                new AlertDialog.Builder(ctx).setTitle("键位预设 · 18 套内置")
                        .setSingleChoiceItems(names, cur, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                d.dismiss();
                                // Choosing the last row maps back to -1. The choice is saved, any
                                // running turbo is stopped (its grid index would point into the
                                // old list), and only the shortcut grid is rebuilt.
                                presetId = (which == KeyPresets.count()) ? -1 : which;
                                Prefs.setPresetId(ctx, presetId);
                                setTurbo(false);
                                // 原地重排快捷键行
                                buildShortcuts();
                                Toast.makeText(ctx, "已切到 " + (presetId < 0 ? "自定义" : KeyPresets.name(presetId)),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }).setNegativeButton(ctx.getString(R.string.btn_cancel), null).show();
            }
        });
        LinearLayout.LayoutParams scp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scp.leftMargin = dp(8);
        phead.addView(sw, scp);
        box.addView(phead, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        chipRows = rowHost();
        box.addView(chipRows, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView info = label(
                "蓝牙 HID 免 Root、电脑免装软件；局域网 WiFi 需电脑运行随包附带的接收端。\n"
                + "修饰键与主键在同一报文内按下并自动松开，不会卡键；18 套预设与自定义快捷键都可在「设置」里切换。",
                11.5f, Ui.TEXT_DIM);
        info.setLineSpacing(dp(3), 1f);
        info.setPadding(0, dp(10), 0, dp(6));
        box.addView(info, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Fills all three grids. The column count depends on the current width, so this cannot run
        // before the layout host exists.
        refreshLayout(); // 按当前方向填充网格
    }

    // --- F 键展开 + 按键网格构建 ---

    private static final String[] FUNCS = {
            "Esc", "Tab", "Caps", "Shift", "Ctrl", "Alt", "Win", "空格",
            "回车", "退格", "Del", "Home", "End", "PgUp", "PgDn", "←", "↑", "↓", "→", "F 键" };
    /**
     * FUNC_MOD and FUNC_KEY run parallel to FUNCS, index for index. Modifier-only entries have key
     * 0 and send a report with no key array. The last entry is never sent because its click
     * toggles the F rows instead.
     */
    private static final int[] FUNC_MOD = { 0,0,0,
            KeyMap.MOD_LSHIFT, KeyMap.MOD_LCTRL, KeyMap.MOD_LALT, KeyMap.MOD_LGUI,
            0,0,0,0,0,0,0,0,0,0,0,0,0 };
    private static final int[] FUNC_KEY = {
            KeyMap.K_ESC, KeyMap.K_TAB, KeyMap.K_CAPS, 0,0,0,0,
            KeyMap.K_SPACE, KeyMap.K_ENTER, KeyMap.K_BACKSPACE, KeyMap.K_DELETE, KeyMap.K_HOME,
            KeyMap.K_END, KeyMap.K_PAGEUP, KeyMap.K_PAGEDOWN,
            KeyMap.K_LEFT, KeyMap.K_UP, KeyMap.K_DOWN, KeyMap.K_RIGHT, 0 };

    private static final String[] FKEYS = {
            "F1","F2","F3","F4","F5","F6","F7","F8","F9","F10","F11","F12",
            "Ins","Print","Pause","菜单" };
    /**
     * Parallel to FKEYS. F-key presses always send modifier 0.
     */
    private static final int[] FKEY_CODES = {
            58,59,60,61,62,63,64,65,66,67,68,69,73,70,72,101 };

    // cols 由 refreshLayout 按屏宽/方向动态设定（竖 4/5，横 5/6/8）

    private void fillGrid(LinearLayout host, String[] labels, int cols, final int group, List<View> grid) {
        // Lays labels out row by row, starting a new horizontal row every cols buttons, each with
        // equal weight. group picks which code tables the click handler reads: 0 for FUNCS, 1 for
        // FKEYS.
        host.removeAllViews();
        grid.clear();
        LinearLayout row = null;
        for (int i = 0; i < labels.length; i++) {
            if (i % cols == 0) {
                row = new LinearLayout(ctx);
                row.setOrientation(LinearLayout.HORIZONTAL);
                host.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            Button b = chip(labels[i]);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(38), 1f);
            lp.setMargins(dp(2), dp(2), dp(2), dp(2));
            row.addView(b, lp);
            grid.add(b);
            final int idx = i;
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (group == 0 && idx == FUNCS.length - 1) {   // 功能区最后一格 = F 键展开
                        showF = !showF;
                        fRows.setVisibility(showF ? VISIBLE : GONE);
                        fToggle.setText(showF ? "收起 F 键" : "F 键");
                        return;
                    }
                    // Sends the modifier and key taken from the same position in the matching
                    // tables, with the label shown in the preview line.
                    press(group == 1 ? 0 : FUNC_MOD[idx],
                          group == 1 ? FKEY_CODES[idx] : FUNC_KEY[idx], labels[idx]);
                }
            });
        }
        // 末行不足 cols 的补透明占位，保证按钮宽度一致（末行不拉伸）
        int rem = labels.length % cols;
        // Example: 16 F keys at 5 columns leave rem 1, so 4 empty weighted views are added. The
        // last button then stays as wide as the buttons in the rows above.
        if (row != null && rem != 0) {
            for (int p = rem; p < cols; p++) {
                LinearLayout.LayoutParams lpj = new LinearLayout.LayoutParams(0, dp(38), 1f);
                lpj.setMargins(dp(2), dp(2), dp(2), dp(2));
                row.addView(new View(ctx), lpj);
            }
        }
    }

    /** 构建功能键网格：自适应列数，末格「F 键」切换 F 键行 */
    private void buildFuncGrid() {
        // Finds the toggle by its fixed label "F 键". That works even when the old button showed
        // "收起 F 键", because each fill builds fresh buttons from FUNCS.
        fillGrid(funcRows, FUNCS, cols, 0, grids[0]);
        for (View v : grids[0]) {
            if (v instanceof Button && ((Button) v).getText().toString().equals("F 键")) fToggle = (Button) v;
        }
    }

    private void buildFGrid() {
        // Must run after buildFuncGrid() so fToggle refers to the new button before its text is
        // restored from showF.
        fillGrid(fRows, FKEYS, cols, 1, grids[1]);
        fRows.setVisibility(showF ? VISIBLE : GONE);
        if (fToggle != null) fToggle.setText(showF ? "收起 F 键" : "F 键");
    }

    // --- 快捷键预设网格 ---

    private String[] shortcuts() {
        // Custom mode falls back to one placeholder entry when the saved list is empty, so the
        // grid is never left blank.
        if (presetId == -1) {
            String[] c = Prefs.customShortcuts(ctx);
            return c.length == 0 ? new String[] { "自定义为空|Ctrl+C" } : c;
        }
        return KeyPresets.items(presetId);
    }

    /** 自适应列数网格（与功能键同一套 cols）。ScrollView 内竖向展开，需要时自动滚动。 */
    public void buildShortcuts() {
        // Rebuilds the preset grid using the same cols and row and padding logic as fillGrid. It
        // also refreshes the title with the preset name and item count.
        String[] items = shortcuts();
        presetTitle.setText("键位预设 · " + (presetId < 0 ? "自定义" : KeyPresets.name(presetId))
                + "（" + items.length + " 项）");
        chipRows.removeAllViews();
        grids[2].clear();
        LinearLayout row = null;
        for (int i = 0; i < items.length; i++) {
            if (i % cols == 0) {
                row = new LinearLayout(ctx);
                row.setOrientation(LinearLayout.HORIZONTAL);
                chipRows.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            String raw = items[i];
            // Items are "title|combo", split at the first bar. An item with no bar uses the whole
            // string as both the button text and the combo. Example: "Copy|Ctrl+C" gives the title
            // "Copy" and the combo "Ctrl+C".
            final String title = raw.contains("|") ? raw.substring(0, raw.indexOf('|')) : raw;
            final String combo = raw.contains("|") ? raw.substring(raw.indexOf('|') + 1) : raw;
            Button b = chip(title);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(38), 1f);
            lp.setMargins(dp(2), dp(2), dp(2), dp(2));
            row.addView(b, lp);
            grids[2].add(b);
            final int idx = i;
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Tapping the shortcut that is already in turbo stops turbo instead of sending
                    // one more press. The match goes through the combo's first position in the
                    // list.
                    if (turboPreset == rawIndex(combo)) { setTurbo(false); return; }
                    // parseShortcut returns {modifier, key}, or null when the combo text cannot be
                    // read. Then a typed command alias of two or more letters, such as 'CO', is
                    // typed; anything else shows a toast with the combo and sends nothing.
                    int[] mk = KeyMap.parseShortcut(combo);
                    if (mk == null && combo.matches("[A-Za-z]{2,}")) { type(combo.toLowerCase(Locale.US)); return; }
                    if (mk == null) {
                        Toast.makeText(ctx, ctx.getString(R.string.err_shortcut_parse, combo), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    press(mk[0], mk[1], title + "（" + combo + "）");
                }
            });
            b.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    int[] mk = KeyMap.parseShortcut(combo);
                    // Returning true consumes the long press, so the normal click does not also
                    // fire when the finger lifts.
                    if (mk != null) setTurbo(idx, mk[0], mk[1], title);
                    return true;
                }
            });
            b.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent e) { return false; }
            });
        }
        // 末行不足 cols 的补透明占位，保证按钮宽度一致（末行不拉伸）
        int rem = items.length % cols;
        if (row != null && rem != 0) {
            for (int p = rem; p < cols; p++) {
                LinearLayout.LayoutParams lpj = new LinearLayout.LayoutParams(0, dp(38), 1f);
                lpj.setMargins(dp(2), dp(2), dp(2), dp(2));
                row.addView(new View(ctx), lpj);
            }
        }
    }

    /** 组合键在原始（可能含 "名称|" 前缀）列表里的索引；用于判断连发是否来自该快捷键 */
    public int rawIndex(String combo) {
        // Rescans the current list on every call and returns the first item whose combo part
        // matches, or -1 if none does. Duplicate combos therefore all map to the earliest index.
        String[] items = shortcuts();
        for (int i = 0; i < items.length; i++) {
            String raw = items[i].contains("|") ? items[i].substring(items[i].indexOf('|') + 1) : items[i];
            if (raw.equals(combo)) return i;
        }
        return -1;
    }

    // --- 按键按压反馈（可关闭震动/声音） ---
    private ToneGenerator tone;

    /**
     * Each kind of feedback is gated by its own preference. Failures are swallowed so feedback can
     * never stop a key from being sent.
     */
    private void click(int kind) {
        if (Prefs.hapticOn(ctx)) {
            try { performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); } catch (Exception ignored) {}
        }
        if (Prefs.keySound(ctx)) {
            try {
                // The tone generator is created lazily on first use and kept.
                // onDetachedFromWindow() releases it.
                if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 40);
                tone.startTone(ToneGenerator.TONE_PROP_BEEP, 35);
            } catch (Exception ignored) {}
        }
    }

    // --- 发送 ---

    /** 修饰键+主键在同一报文按下，延时松开。 */
    public void press(final int mod, final int key, String label) {
        // A press with neither key nor modifier only gives feedback and sends nothing.
        if (key == 0 && mod == 0) { click(0); return; }
        click(0);
        // A modifier-only press passes a null key array, so the report carries just the modifier
        // bits.
        hid.sendKeyboard(mod, key == 0 ? null : new int[] { key });
        Stats.addKeyPress(ctx);
        preview.setText("已发送：" + label);
        // The release sends an all-zero report after the hold time from Prefs. It is registered in
        // pending first so releaseAll() can cancel it.
        final Runnable rel = new Runnable() {
            @Override public void run() { pending.remove(this); hid.sendKeyboard(0, null); }
        };
        pending.add(rel);
        postDelayed(rel, Prefs.keyHoldMs(ctx));
    }

    /** 打字：每个字符依次按下再松开，不支持的字符跳过 */
    public void type(String text) {
        // Input longer than 64 characters is cut to its first 64, which caps how many runnables
        // one commit can queue.
        if (text.length() > 64) text = text.substring(0, 64); // 单次最多 64 字符
        // The hold time is never below 12 ms, so press and release never land at the same instant.
        int hold = Math.max(12, Prefs.keyHoldMs(ctx));
        int skipped = 0;
        long delay = 0;
        for (int i = 0; i < text.length(); i++) {
            int[] mk = KeyMap.keyFor(text.charAt(i));
            if (mk == null) { skipped++; continue; }
            final int mod = mk[0], key = mk[1];
            final Runnable press = new Runnable() {
                @Override public void run() { pending.remove(this); hid.sendKeyboard(mod, new int[] { key }); }
            };
            final Runnable rel = new Runnable() {
                @Override public void run() { pending.remove(this); hid.sendKeyboard(0, null); }
            };
            pending.add(press); pending.add(rel);
            postDelayed(press, delay);
            postDelayed(rel, delay + hold);
            // Each sent character takes two hold periods: press at delay, release at delay + hold.
            // Example: "ab" with hold 30 presses a at 0, releases at 30, presses b at 60, releases
            // at 90. Skipped characters do not move delay.
            delay += hold * 2;
        }
        // Feedback, the counter and the preview happen only if at least one character was sent.
        // The counter goes up once per call, not once per character.
        if (text.length() > skipped) {
            click(0);
            Stats.addKeyPress(ctx);
            preview.setText("已发送：" + text + (skipped > 0 ? "（跳过 " + skipped + " 个不支持字符）" : ""));
        }
        if (skipped > 0) {
            Toast.makeText(ctx, ctx.getString(R.string.err_skip_chars, skipped), Toast.LENGTH_SHORT).show();
        }
    }

    // --- 连发 ---

    public void setTurbo(final int id, final int mod, final int key, String label) {
        // Stops any earlier turbo first, which also sends a release, so only one loop ever runs.
        setTurbo(false);
        turboPreset = id;
        turboBtn.setText("连发：" + label + "（点此停止）");
        // Example: 10 Hz gives a 50 ms period, with the release posted 25 ms after each press. A
        // setting of 0 or below is treated as 1 Hz, giving 500 ms.
        final int period = 500 / Math.max(1, Prefs.turboHz(ctx));
        turboRun = new Runnable() {
            @Override public void run() {
                // A cancelled or replaced loop that still runs once exits here, so an old combo
                // cannot keep repeating.
                if (turboRun != this) return;
                hid.sendKeyboard(mod, key == 0 ? null : new int[] { key });
                Stats.addKeyPress(ctx);
                postDelayed(new Runnable() {
                    @Override public void run() { hid.sendKeyboard(0, null); }
                }, period / 2);
                postDelayed(this, period);
            }
        };
        post(turboRun);
        Toast.makeText(ctx, "连发已开启：再点该快捷键或右上「连发」停止", Toast.LENGTH_SHORT).show();
    }

    public void setTurbo(boolean on) {
        // Removes the queued next tick. Clearing turboRun also makes any tick already running stop
        // reposting.
        if (turboRun != null) {
            removeCallbacks(turboRun);
            turboRun = null;
        }
        turboPreset = -2;
        turboBtn.setText("连发：关");
        // Always sends an all-zero report, so a key pressed by the last turbo tick is not left
        // held down.
        hid.sendKeyboard(0, null);
    }

    // --- 输入法 ---

    public void showIme(boolean show) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        // Hiding uses the input's window token. Showing first gives the input focus, so the
        // keyboard targets it.
        if (!show) { imm.hideSoftInputFromWindow(input.getWindowToken(), 0); return; }
        input.requestFocus();
        imm.showSoftInput(input, InputMethodManager.SHOW_FORCED);
    }

    // --- 响应横竖屏：自适应列数重建网格 ---

    /** 根据宽度与方向计算列数并重建网格（竖 4/5，横 5/6/8） */
    public void refreshLayout() {
        // Before the first layout pass the view size is 0, so the display size is used instead.
        int w = getWidth(), h = getHeight();
        if (w <= 0) w = ctx.getResources().getDisplayMetrics().widthPixels;
        if (h <= 0) h = ctx.getResources().getDisplayMetrics().heightPixels;
        boolean landscape = ctx.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // 横屏取较长边、竖屏取较短边，换算为 dp
        int rawPx = landscape ? Math.max(w, h) : Math.min(w, h);
        float px = Math.max(0.5f, ctx.getResources().getDisplayMetrics().density);
        // Example: a 1080x2340 px screen at density 2.75 in portrait uses the shorter side, 1080 /
        // 2.75 ≈ 393 dp, which is under 420, so 4 columns. In landscape it uses 2340 / 2.75 ≈ 851
        // dp, which is at least 840, so 8 columns.
        int usableDp = Math.round(rawPx / px);

        // 横屏按宽度 5/6/8 列；竖屏窄屏 4 列，否则 5 列
        int cols = landscape ? (usableDp >= 840 ? 8 : (usableDp >= 600 ? 6 : 5))
                             : (usableDp < 420 ? 4 : 5);

        // Both branches rebuild all three grids in the same order. The function grid must come
        // before the F grid because the F grid depends on fToggle.
        if (cols == this.cols) {
            buildFuncGrid(); buildFGrid(); buildShortcuts();
        } else {
            this.cols = cols;
            buildFuncGrid(); buildFGrid(); buildShortcuts();
        }
    }

    public void releaseAll() {
        // Cancels every queued press and release, stops turbo, and sends a final all-zero report
        // so nothing stays held on the host. It then hides the soft keyboard and drops focus.
        for (Runnable r : pending) removeCallbacks(r);
        pending.clear();
        setTurbo(false);
        hid.sendKeyboard(0, null);
        showIme(false);
        if (input != null) input.clearFocus();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The grids are rebuilt only on a real size change, which is where rotation is picked up.
        if (w != oldw || h != oldh) refreshLayout();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels queued work and the turbo loop and releases the tone generator. Unlike
        // releaseAll(), it sends no release report itself.
        for (Runnable r : pending) removeCallbacks(r);
        pending.clear();
        if (turboRun != null) removeCallbacks(turboRun);
        turboRun = null;
        if (tone != null) { try { tone.release(); } catch (Exception ignored) {} tone = null; }
    }
}
