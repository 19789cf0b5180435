/*
 * Draws an on-screen gamepad and turns multi-finger touches into gamepad snapshots that are passed
 * to HidManager.sendGamepad. Layout and size changes run computeGeometry, which places every
 * control from the view size plus the per-orientation GamepadLayout offsets and scales, then
 * rebuilds all gradients, so onDraw allocates no shaders. Touches go to one of three modes: live
 * play (pointer-to-control map, then sendState), locked (swallows input until the lock key is
 * held), or editor (long-press select, drag, pinch-scale, or tap-to-remap), which edits layout and
 * mapping in memory and saves on release. Turbo timer, gyroscope listener and performance counters
 * all feed back into sendState.
 */
package com.dradarix.touch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 触屏控制面板（口袋手柄 UI）。
 *
 * 按下时请求父视图不要拦截触摸事件（requestDisallowInterceptTouchEvent）。
 * 多指用「按下指 pointerId → 逻辑控件编码」的映射表维护。
 *
 * 状态通过 HidManager.sendGamepad 整体快照发送。编辑模式支持 拖动 / 长按选中 / 双指缩放单控件；
 *   渲染使用 LinearGradient / RadialGradient 渐变填充（颜色可带 alpha）。
 */
public class GamepadView extends View {

    // 控件逻辑编码
    private static final int CTL_NONE = -1;
    /**
     * Logical control codes held per pointer in pointerCtl; buttons are CTL_A..CTL_START, which
     * hitTest derives as element index + 3.
     */
    private static final int CTL_DPAD = 0;
    private static final int CTL_LSTICK = 1;
    private static final int CTL_RSTICK = 2;
    private static final int CTL_A = 3, CTL_B = 4, CTL_X = 5, CTL_Y = 6;
    private static final int CTL_L1 = 7, CTL_R1 = 8, CTL_L2 = 9, CTL_R2 = 10;
    private static final int CTL_SELECT = 11, CTL_START = 12;

    // 编辑器元素编码（0..9 为动作键）
    private static final int ELEM_DPAD = 10;
    /**
     * Element codes used by the editor and hitElement: 0..9 are action buttons, ELEM_DPAD and
     * ELEM_LSTICK as declared, and any other value, in practice 12, is treated as the right stick
     * by every branch below.
     */
    private static final int ELEM_LSTICK = 11;

    // HID 按键索引
    private static final int BTN_A = 0, BTN_B = 1, BTN_X = 2, BTN_Y = 3;
    /**
     * Indexes into pressed, btnCx/btnCy/btnR and mapping; the same numbers are the default HID
     * button bits.
     */
    private static final int BTN_L1 = 4, BTN_R1 = 5, BTN_L2 = 6, BTN_R2 = 7;
    private static final int BTN_SELECT = 8, BTN_START = 9;
    /**
     * Released value for hat; hatFromAngle yields 0..7 for a direction and this value inside the
     * dead centre.
     */
    private static final int HAT_NEUTRAL = 15;

    /** ABXY 按键主色 */
    private static final int[] BTN_COLORS = {
            0xFF3DDC97, // A 绿
            0xFFFF6B6B, // B 红
            0xFF60A5FA, // X 蓝
            0xFFFFC64D, // Y 黄
    };

    /** HID 按键名（编辑器映射标注用） */
    private static final String[] HID_NAMES = {"A", "B", "X", "Y", "L1", "R1", "L2", "R2", "SEL", "STA"};

    /**
     * Receives every snapshot built in sendState; only read, never replaced after construction.
     */
    private final HidManager hid;

    /**
     * Offsets (in units of u) and scales for the current orientation and profile; reloaded from
     * storage on every computeGeometry outside editor mode, but kept in memory while editing so
     * drags survive recomputation.
     */
    private GamepadLayout layout;

    /**
     * Layout unit in pixels: one tenth of the shorter view side times the global scale; all
     * offsets in layout are stored in multiples of it.
     */
    private float u;
    private float dpadR, lStickR, rStickR, lKnobR, rKnobR, knobR;
    private float abxOff, abxR, shoulderR, smallR;

    /**
     * Default centres before user offsets, kept so the editor can convert a dragged pixel position
     * back into an offset.
     */
    private float baseDpadX, baseDpadY, baseLsX, baseLsY, baseRsX, baseRsY;
    private float abxCx, abxCy;

    private float[] shoulderX = new float[4];
    private float shoulderY, midY;
    private float selX, startX;

    /**
     * Effective centres after offsets and clamping; these drive hit testing, drawing and stick
     * axis maths.
     */
    private float dpadCx, dpadCy, lstickCx, lstickCy, rstickCx, rstickCy;

    /**
     * Reused arm triangles for the d-pad, rewound each frame instead of allocated.
     */
    private final Path[] dpadPaths = new Path[]{new Path(), new Path(), new Path(), new Path()};
    private final RectF tmpBox = new RectF();
    private final RectF btnBox = new RectF();
    private final RectF tmpShadow = new RectF();

    // ── 绘制资源（每次 computeGeometry 重建，之后只读，避免帧分配）────
    private final Paint shadeP = new Paint(Paint.ANTI_ALIAS_FLAG); // 阴影/高光
    private final Paint glossP = new Paint(Paint.ANTI_ALIAS_FLAG); // 弧形高光
    /**
     * Per-button released/pressed gradients; indexed by button index, built with absolute y
     * coordinates so they must be rebuilt whenever a button moves.
     */
    private final Shader[] btnShade = new Shader[10], btnShadeOn = new Shader[10];
    private final int[] btnLabel = new int[10], btnLabelOn = new int[10];
    private final Shader[] shShade = new Shader[4], shShadeOn = new Shader[4];
    private final Shader[] smShade = new Shader[2], smShadeOn = new Shader[2];
    /** 是否绘制控件卡片底/分组底；在深/浅流派下分别用不同透明度 */
    private boolean keyPlates = true;
    private boolean keyContrast = false;
    private Shader dpadShade, dpadShadeOn, hubShade;
    private Shader lsShade, lsShadeOn, rsShade, rsShadeOn;
    private Shader knobL, knobRSh;
    private float knobLR, knobRR;
    private Shader bodyShader;
    private int bodyTop, bodyBottom;
    private int plateCol, plateLine, plateShadow; // 按键面/描边/阴影
    private int labelCol, labelDimCol;            // 标签/弱标签
    private int rimCol, rimOn, glowCol, neutralOn;// 松开描边 / 按下描边 / 光晕 / 中性“按下”填充
    /**
     * Global opacity read from Prefs, clamped to 0.30..1 in computeGeometry and applied to key
     * faces through aScale.
     */
    private float cachedAlpha = 1f;
    private boolean cachedTips = true;

    /**
     * Paints shared by every draw helper; each helper sets style, shader, colour and width before
     * use, and helpers that change textPaint mostly restore its size and colour afterwards.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokeP = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    {
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.SANS_SERIF, android.graphics.Typeface.BOLD));
        textPaint.setColor(0xFFFFFFFF);
        knobPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Stick axes in -1..1, scaled by 127 when sent; the engage flags mark a finger on the stick
     * and keep gyro from overwriting the right stick.
     */
    private float lx, ly, rx, ry;
    private int hat = HAT_NEUTRAL;
    private boolean lEngage, rEngage;

    /** 10 个动作按键（HID 索引）的按下状态 */
    private final boolean[] pressed = new boolean[10];

    /** 按键映射（屏幕按键索引 → HID 按键位）；默认恒等，用户可在编辑模式改写 */
    private int[] mapping = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    /** 是否处于映射模式（点选一个源 → 点选一个目标） */
    public boolean mappingMode = false;
    /** 映射模式下选中的“源”按键索引（-1 未选） */
    public int mappingSrc = -1;

    // ── 锁定 ──────────────────────────────────────────────────────────
    private boolean locked = false;
    private final RectF lockRect = new RectF();
    /**
     * Posted by handleLockedTouch when the lock key is held; clears the lock with a haptic tick
     * even if the haptic preference is off.
     */
    private final Runnable unlockRun = new Runnable() {
        @Override public void run() {
            locked = false;
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            invalidate();
        }
    };

    /**
     * Effective per-button centre and radius plus the base centre, all indexed by BTN_*.
     */
    private final float[] btnCx = new float[10];
    private final float[] btnCy = new float[10];
    private final float[] btnR = new float[10];
    private final float[] baseBx = new float[10];
    private final float[] baseBy = new float[10];

    // ── 多指：pointerId → 逻辑控件编码 ──────────────────
    private final Map<Integer, Integer> pointerCtl = new HashMap<>();

    // ── 上次发送的状态签名，用于识别新按下的键 ────
    private int lastSig = HAT_NEUTRAL << 16;

    // ── 连发：长按时按 Hz 周期性 off→on 翻转 ──────────────
    private boolean turboActive = false;
    private boolean turboFlip = false;
    /**
     * Turbo tick: flips turboFlip and resends, so every other snapshot carries no buttons; period
     * is 500 / Hz ms with a 20 ms floor, e.g. 10 Hz gives a 50 ms half period, ten press cycles
     * per second. Stops silently once turboActive is cleared.
     */
    private final Runnable turboRun = new Runnable() {
        @Override public void run() {
            if (!turboActive) return;
            turboFlip = !turboFlip;
            sendState();
            postDelayed(this, Math.max(20, 500 / Prefs.turboHz(getContext())));
        }
    };

    // ── 陀螺仪瞄准：持续读取角速度（节流发送），右摇杆被按住时不叠加 ──────────────
    private float gyroX, gyroY;
    private long lastGyroSend, lastGyroTs;
    private SensorManager sensorMgr;
    /**
     * Stores the latest X/Y angular rate for sendState to integrate; the send itself is only
     * triggered here while playing with gyro on and the view visible.
     */
    private final SensorEventListener gyroListener = new SensorEventListener() {
        @Override public void onSensorChanged(SensorEvent e) {
            gyroX = e.values[0];
            gyroY = e.values[1];
            if (editorMode || !Prefs.gyroOn(getContext()) || !isShown()) return;
            // Throttles gyro-driven sends to at most one per 17 ms or so, since sensor callbacks
            // can arrive faster than snapshots need to go out.
            if (SystemClock.uptimeMillis() - lastGyroSend > 16) {
                lastGyroSend = SystemClock.uptimeMillis();
                sendState();
            }
        }
        @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }
    };

    // ── 性能面板 ────────────────────────────────────────────────
    private float perfRate;     // 实际发送次数/秒
    /**
     * Average milliseconds spent inside hid.sendGamepad per snapshot over the last window.
     */
    private float perfCost;     // 进程内平均每报文耗时（ms，非空口延迟）
    private int perfCount;
    /**
     * Accumulates elapsed uptime milliseconds across sends; divided by perfCount in drawPerfPanel.
     */
    private long perfMsAcc;     // 单位：ms
    private long perfWindowStart, lastPerfCalc;

    private ToneGenerator tone;

    /**
     * Creates the tone generator lazily on first use; any failure drops it so the next call
     * retries creation.
     */
    private void beep() {
        try {
            if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 55);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 50);
        } catch (Exception e) { tone = null; }
    }

    /**
     * Registers the gyroscope listener immediately if the device has one; it stays registered
     * until the view is detached.
     */
    public GamepadView(Context context, HidManager hid) {
        super(context);
        this.hid = hid;
        sensorMgr = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        if (sensorMgr != null) {
            Sensor g = sensorMgr.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            if (g != null) sensorMgr.registerListener(gyroListener, g, SensorManager.SENSOR_DELAY_GAME);
        }
        // Starting both timestamps now keeps the first gyro dt and first perf window from spanning
        // the time since boot.
        lastGyroTs = perfWindowStart = SystemClock.uptimeMillis();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Tears down everything started at runtime: sensor listener, turbo timer, held pointers
        // and the tone generator.
        if (sensorMgr != null) sensorMgr.unregisterListener(gyroListener);
        removeCallbacks(turboRun);
        turboActive = false;
        pointerCtl.clear();
        if (tone != null) { try { tone.release(); } catch (Exception ignored) { } tone = null; }
        super.onDetachedFromWindow();
    }

    /**
     * Converts dp to whole pixels, rounding to nearest.
     */
    private int dp(float v) { return Math.round(Ui.dpf(getContext(), v)); }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        computeGeometry(w, h);
    }

    /** 外部（编辑器）改了 layout 后调用 */
    public void refreshLayout() { computeGeometry(getWidth(), getHeight()); }

    /** 编辑器可强制横向/竖向预览；null=沿用真实屏幕方向 */
    public Boolean forcePortrait = null;

    /**
     * Editor preview may override orientation; otherwise a view taller than wide counts as
     * portrait.
     */
    private boolean effectivePortrait(int w, int h) {
        return forcePortrait != null ? forcePortrait : h > w;
    }

    /** 屏幕方向变化后重载对应方向的 layout 并重算几何 */
    public void reloadLayoutForOrientation() {
        // Loads the layout and mapping for the current orientation and profile, then recomputes
        // geometry; unlike computeGeometry it reloads even in editor mode.
        layout = GamepadLayout.load(getContext(),
                effectivePortrait(getWidth(), getHeight()), Prefs.currentProfile(getContext()));
        mapping = Prefs.mapping(getContext(), Prefs.currentProfile(getContext()));
        computeGeometry(getWidth(), getHeight());
    }

    /**
     * Resets stored layouts, clears editor selection and the pending mapping source, and writes
     * the current profile's mapping back before reloading geometry.
     */
    public void resetAndReload() {
        GamepadLayout.reset(getContext());
        selected = -1; dragReady = false; mappingSrc = -1;
        int p = Prefs.currentProfile(getContext());
        mapping = Prefs.mapping(getContext(), p);
        Prefs.setMapping(getContext(), p, mapping);
        reloadLayoutForOrientation();
    }

    /** 编辑器切换横/竖预览 */
    public void setEditorPortrait(boolean portrait) {
        forcePortrait = portrait;
        selected = -1; dragReady = false;
        reloadLayoutForOrientation();
    }

    /** 统一重算几何：基准位置 + 偏移 + 缩放 */
    private void computeGeometry(int w, int h) {
        // Ordering matters: layout and mapping must be current before sizes are derived, positions
        // come before clamping, and clamping comes before buildPaintKit because gradients are
        // built at the final centres.
        final boolean portrait = effectivePortrait(w, h);
        // 编辑模式里 layout 由编辑器自持（不随方向被换掉）；非编辑模式每次都按当前方向与配置重载。
        if (layout == null || !editorMode) {
            int p = Prefs.currentProfile(getContext());
            layout = GamepadLayout.load(getContext(), portrait, p);
            mapping = Prefs.mapping(getContext(), p);
        }
        // A zero-size view still gets its layout loaded, but geometry is skipped until
        // onSizeChanged reports a real size.
        if (w <= 0 || h <= 0) { invalidate(); return; }

        // Opacity below 0.30 is raised to 0.30 so the pad never fully disappears.
        cachedAlpha = Math.max(0.30f, Math.min(1f, Prefs.gamepadAlpha(getContext())));
        cachedTips = Prefs.showTips(getContext());
        // Example: a 1080×2340 portrait view with globalScale 1 gives u = 108 px, so dpadR = 162
        // px at dpadScale 1 and an ABXY radius of about 67 px.
        u = Math.min(w, h) / 10f * layout.globalScale;
        dpadR = u * 1.5f * layout.dpadScale;
        lStickR = u * 1.6f * layout.stickScale * layout.lsScale;
        rStickR = u * 1.6f * layout.stickScale * layout.rsScale;
        // Per-stick knob radii follow the per-stick scale; knobR uses only the shared stick scale.
        lKnobR = lStickR * 0.45f;
        rKnobR = rStickR * 0.45f;
        knobR = u * 1.6f * layout.stickScale * 0.45f;
        abxOff = u * 0.95f * layout.abxSpacing;
        abxR = u * 0.62f;
        shoulderR = u * 0.58f;
        smallR = u * 0.5f;

        // Portrait and landscape use different fractions of the view for the left/right columns,
        // the upper and lower rows, the shoulder row and the system-key row.
        final float L, R, rowTop, rowBase;
        if (portrait) {
            L = w * 0.26f; R = w * 0.74f;
            rowTop = h * 0.26f; rowBase = h * 0.56f;
            shoulderY = h * 0.075f; midY = h * 0.82f;
            shoulderX[0] = w * 0.14f; shoulderX[1] = w * 0.30f;
            shoulderX[2] = w * 0.70f; shoulderX[3] = w * 0.86f;
        } else {
            L = w * 0.16f; R = w * 0.84f;
            rowTop = h * 0.36f; rowBase = h * 0.72f;
            shoulderY = h * 0.11f; midY = h * 0.90f;
            shoulderX[0] = w * 0.10f; shoulderX[1] = w * 0.24f;
            shoulderX[2] = w * 0.76f; shoulderX[3] = w * 0.90f;
        }
        baseDpadX = L; baseDpadY = rowTop;
        baseLsX = L; baseLsY = rowBase;
        baseRsX = R; baseRsY = rowBase;
        abxCx = R; abxCy = rowTop;

        // Offsets are stored in units of u, so a layout keeps its relative placement when the
        // screen size or global scale changes.
        dpadCx = baseDpadX + layout.dpadDx * u;
        dpadCy = baseDpadY + layout.dpadDy * u;
        lstickCx = baseLsX + layout.lsDx * u;
        lstickCy = baseLsY + layout.lsDy * u;
        rstickCx = baseRsX + layout.rsDx * u;
        rstickCy = baseRsY + layout.rsDy * u;

        selX = w * 0.44f; startX = w * 0.56f;

        // ABXY sit in a diamond around the action centre: A below, B right, X left, Y above, each
        // abxOff away.
        final float ccx = abxCx, ccy = abxCy, off = abxOff;
        final float[][] base = new float[10][];
        base[BTN_A] = new float[]{ccx, ccy + off};
        base[BTN_B] = new float[]{ccx + off, ccy};
        base[BTN_X] = new float[]{ccx - off, ccy};
        base[BTN_Y] = new float[]{ccx, ccy - off};
        base[BTN_L1] = new float[]{shoulderX[1], shoulderY};
        base[BTN_R1] = new float[]{shoulderX[2], shoulderY};
        base[BTN_L2] = new float[]{shoulderX[0], shoulderY};
        base[BTN_R2] = new float[]{shoulderX[3], shoulderY};
        base[BTN_SELECT] = new float[]{selX, midY};
        base[BTN_START] = new float[]{startX, midY};

        // Base radius is chosen by index range: 0..3 face buttons, 4..7 shoulders, 8..9 system
        // keys, then multiplied by the per-button scale.
        for (int i = 0; i < 10; i++) {
            baseBx[i] = base[i][0]; baseBy[i] = base[i][1];
            btnCx[i] = baseBx[i] + layout.dx[i] * u;
            btnCy[i] = baseBy[i] + layout.dy[i] * u;
            float baseR = i < 4 ? abxR : (i < 8 ? shoulderR : smallR);
            btnR[i] = baseR * layout.scale[i];
        }
        textPaint.setTextSize(u * 0.62f);

        // 锁定按钮：顶部居中
        lockRect.set(w / 2f - dp(44), dp(6), w / 2f + dp(44), dp(32));

        // Clamping after offsets keeps every control on screen even when a layout saved on a
        // larger screen is loaded.
        clampCenters(w, h);
        buildPaintKit();   // 控件中心/半径已定，重建渐变与样式 Paint
        invalidate();
    }

    /** 颜色乘 alpha 通道（不改色相）——透明度通道用 */
    private int aScale(int color) {
        // Scales only the alpha channel by cachedAlpha; e.g. alpha 0xE6 (230) at opacity 0.5
        // becomes 115 while RGB is unchanged.
        int a = Math.round(((color >>> 24) & 0xFF) * cachedAlpha);
        return Ui.alpha(color, a);
    }

    private Shader vgrad(float cy, float r, int top, int bot) {
        // Vertical gradient spanning one radius above and below cy in canvas coordinates, so it
        // lines up only with a shape centred at that cy; radius is floored at 1 to avoid a
        // zero-length gradient.
        float rr = Math.max(1f, r);
        return new LinearGradient(0, cy - rr, 0, cy + rr, top, bot, Shader.TileMode.CLAMP);
    }

    /** 左上亮的径向渐变（摇杆钮） */
    private Shader radial(float r, int inner, int outer) {
        // Centred at origin offset up-left by 0.34 r, for use after the canvas is translated to
        // the knob centre; that is why knobs need no rebuild when they move.
        float rr = Math.max(1f, r);
        float ox = -rr * 0.34f, oy = -rr * 0.34f;
        return new RadialGradient(ox, oy, rr * 1.65f, inner, outer, Shader.TileMode.CLAMP);
    }

    /** 重建渐变/样式 Paint（依据当前中心/半径与深浅与透明度）。 */
    private void buildPaintKit() {
        // Derives every colour and gradient from dark/light theme, contrast and plate preferences,
        // current opacity and current control positions; drawing code only reads these fields.
        final boolean dark = Ui.isDark;
        keyPlates = Prefs.keyPlates(getContext());
        keyContrast = Prefs.keyContrast(getContext());
        bodyTop     = dark ? 0xFF191C2A : 0xFFF8FAFF;
        bodyBottom  = dark ? 0xFF0C0E16 : 0xFFD9E2F0;
        plateCol    = dark ? 0x12FFFFFF : 0x78FFFFFF;
        plateLine   = dark ? (keyContrast ? 0x66FFFFFF : 0x2EFFFFFF) : (keyContrast ? 0x550B1A30 : 0x280B1A30);
        plateShadow = dark ? 0x66000000 : 0x1A0B1A30;
        labelCol    = dark ? (keyContrast ? 0xFFFFFFFF : 0xFFF2F5FF) : (keyContrast ? 0xFF0A1422 : 0xFF182335);
        labelDimCol = dark ? (keyContrast ? 0xE0CBD5F0 : 0xAAAFBEDA) : (keyContrast ? 0xCC0A1422 : 0x8A0E1B2E);
        rimCol      = dark ? (keyContrast ? 0xAAFFFFFF : 0x5CFFFFFF) : (keyContrast ? 0x8A0B1A30 : 0x480B1A30);
        rimOn       = Ui.ACCENT2;
        glowCol     = Ui.alpha(Ui.ACCENT, keyContrast ? 224 : 168);
        neutralOn   = Ui.mix(Ui.ACCENT, Ui.ACCENT2, 0.35f);

        // 非彩色按键的通用渐变
        int face = dark ? 0xE6222634 : 0xF2FFFFFF;
        // Shared released gradient for non-coloured keys is opacity-scaled; the pressed gradients
        // are not scaled, so pressed keys stay fully opaque.
        int top = aScale(Ui.shade(face, dark ? 1.20f : 1.00f));
        int bot = aScale(Ui.shade(face, dark ? 0.82f : 0.92f));
        int topOn = Ui.shade(neutralOn, 1.16f);
        int botOn = Ui.shade(neutralOn, 0.80f);

        // Indexes 4..9 use the neutral gradients; indexes 0..3 get a face tinted from BTN_COLORS
        // and a fully coloured pressed gradient with dark label.
        for (int i = 0; i < 10; i++) {
            float r = btnR[i], cy = btnCy[i];
            int col = face;
            if (i >= BTN_L1) {
                btnShade[i] = vgrad(cy, r, top, bot);
                btnShadeOn[i] = vgrad(cy, r, topOn, botOn);
                btnLabel[i] = labelCol; btnLabelOn[i] = 0xFFFFFFFF;
            } else {
                // Released face colour blends the button colour toward the dark or light body
                // colour, 72% or 76% toward it, before alpha is set.
                int bodyBase = dark ? Ui.mix(BTN_COLORS[i], 0xFF1C2030, 0.72f)
                                    : Ui.mix(BTN_COLORS[i], 0xFFFFFFFF, 0.76f);
                col = Ui.alpha(bodyBase, dark ? 232 : 240);
                btnShade[i] = vgrad(cy, r, aScale(Ui.shade(col, 1.10f)), aScale(Ui.shade(col, 0.90f)));
                btnShadeOn[i] = vgrad(cy, r, Ui.shade(BTN_COLORS[i], 1.14f), Ui.shade(BTN_COLORS[i], 0.82f));
                btnLabel[i] = labelCol;
                btnLabelOn[i] = 0xFF0E1622;
            }
        }
        // 肩键 / 系统键
        int[] sh = {BTN_L2, BTN_L1, BTN_R1, BTN_R2};
        // Shoulder and system pills use gradients sized to their half-height, 0.72 r and 0.62 r,
        // matching the heights drawn in drawShoulders and drawSmall.
        for (int k = 0; k < 4; k++) {
            float cy = btnCy[sh[k]], r = btnR[sh[k]] * 0.72f;
            shShade[k] = vgrad(cy, r, top, bot);
            shShadeOn[k] = vgrad(cy, r, topOn, botOn);
        }
        int[] small = {BTN_SELECT, BTN_START};
        for (int k = 0; k < 2; k++) {
            float cy = btnCy[small[k]], r = btnR[small[k]] * 0.62f;
            smShade[k] = vgrad(cy, r, top, bot);
            smShadeOn[k] = vgrad(cy, r, topOn, botOn);
        }
        // 十字键 / 摇杆 / hub
        dpadShade = vgrad(dpadCy, dpadR, top, bot);
        dpadShadeOn = vgrad(dpadCy, dpadR, topOn, botOn);
        // Hub gradient is opacity-scaled and covers only the central 30% of the d-pad radius.
        hubShade = vgrad(dpadCy, dpadR * 0.30f, aScale(Ui.shade(neutralOn, 1.10f)), aScale(Ui.shade(neutralOn, 0.76f)));
        lsShade = vgrad(lstickCy, lStickR, top, bot);
        lsShadeOn = vgrad(lstickCy, lStickR, topOn, botOn);
        rsShade = vgrad(rstickCy, rStickR, top, bot);
        rsShadeOn = vgrad(rstickCy, rStickR, topOn, botOn);
        // 摇杆钮 RadialGradient
        knobLR = lKnobR; knobRR = rKnobR;
        // Both knobs share inner and outer colours; only their radii differ.
        int kIn = aScale(dark ? 0xFF4B5570 : 0xFFFFFFFF);
        int kOut = aScale(dark ? 0xFF22283A : 0xFFC9D3E4);
        knobL = radial(knobLR, kIn, kOut);
        knobRSh = radial(knobRR, kIn, kOut);

        shadeP.setStyle(Paint.Style.FILL);
        glossP.setStyle(Paint.Style.STROKE);
        glossP.setStrokeWidth(Math.max(1, dp(2)));
        glossP.setStrokeCap(Paint.Cap.ROUND);
        strokeP.setStrokeJoin(Paint.Join.ROUND);
        // 全屏渐变背景
        bodyShader = new LinearGradient(0, 0, 0, Math.max(1, getHeight()),
                Ui.alpha(bodyTop, Math.round(cachedAlpha * 255f)),
                Ui.alpha(bodyBottom, Math.round(cachedAlpha * 255f)), Shader.TileMode.CLAMP);
    }

    /**
     * Draws a card with offset shadow, fill and one-pixel outline; does nothing when plates are
     * turned off.
     */
    private void plate(Canvas c, float l, float t, float r, float b, float rad) {
        if (!keyPlates) return;
        tmpBox.set(l, t, r, b);
        tmpShadow.set(tmpBox);
        tmpShadow.offset(0, dp(2));
        shadeP.setColor(plateShadow);
        c.drawRoundRect(tmpShadow, rad, rad, shadeP);
        fill.setShader(null);
        fill.setColor(plateCol);
        c.drawRoundRect(tmpBox, rad, rad, fill);
        strokeP.setStyle(Paint.Style.STROKE);
        strokeP.setStrokeWidth(Math.max(1, dp(1)));
        strokeP.setColor(plateLine);
        strokeP.setPathEffect(null);
        c.drawRoundRect(tmpBox, rad, rad, strokeP);
    }

    /**
     * Small dim group title; leaves textPaint at normal weight and 9 dp, which later text calls
     * overwrite.
     */
    private void caption(Canvas c, String text, float cx, float y) {
        textPaint.setTextSize(dp(9));
        textPaint.setColor(labelDimCol);
        textPaint.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.SANS_SERIF, android.graphics.Typeface.NORMAL));
        textPaint.setTextAlign(Paint.Align.CENTER);
        c.drawText(text, cx, y, textPaint);
    }

    /**
     * Shrinks the text by 0.5 px steps until it fits maxW or reaches max(8 dp, 55% of the
     * requested size), centres it on (cx, cy), then restores textPaint to 14 dp white without
     * shadow for the next user.
     */
    private void drawLabel(Canvas c, String t, float cx, float cy, float textSize, float maxW, int color) {
        if (t == null || t.length() == 0) return;
        textPaint.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.SANS_SERIF, android.graphics.Typeface.BOLD));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(color);
        textPaint.setShadowLayer(dp(1), 0, dp(1), Ui.isDark ? 0x88000000 : 0x33FFFFFF);

        float size = textSize;
        float minSize = Math.max(dp(8), textSize * 0.55f);
        textPaint.setTextSize(size);
        if (maxW > 0) {
            // Example: a 20 px label with maxW 30 px and width 36 px steps down until measureText
            // is at most 30 or the size reaches 11 px.
            while (size > minSize && textPaint.measureText(t) > maxW) {
                size -= 0.5f;
                textPaint.setTextSize(size);
            }
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Half the sum of ascent (negative) and descent moves the baseline so the glyphs are
        // vertically centred on cy.
        float baseline = cy - (fm.ascent + fm.descent) / 2f;
        c.drawText(t, cx, baseline, textPaint);
        textPaint.clearShadowLayer();
        textPaint.setTextSize(dp(14));
        textPaint.setColor(0xFFFFFFFF);
    }

    /**
     * Stroked arc over the upper part of the circle from 196° through 148°; the box's bottom is
     * pulled up more than its top so the arc sits high.
     */
    private void gloss(Canvas c, float cx, float cy, float r, float pad) {
        glossP.setColor(Ui.isDark ? 0x26FFFFFF : 0x66FFFFFF);
        tmpBox.set(cx - r + pad, cy - r + pad, cx + r - pad, cy + r - pad * 2.2f);
        c.drawArc(tmpBox, 196, 148, false, glossP);
    }

    /**
     * Highlight bar across the top of a pill, inset by 35% of the corner radius on each side.
     */
    private void glossPill(Canvas c, RectF rr, float radius) {
        shadeP.setColor(Ui.isDark ? 0x1EFFFFFF : 0x60FFFFFF);
        float ix = radius * 0.35f;
        tmpBox.set(rr.left + ix, rr.top + dp(2), rr.right - ix, rr.top + radius * 0.85f);
        c.drawRoundRect(tmpBox, radius * 0.4f, radius * 0.4f, shadeP);
    }

    /** 圆形（A/B/X/Y）：渐变填充 + 描边 + 顶部高光；按下走填充色 + 微缩 + 外发光 */
    private void drawRoundKey(Canvas c, float cx, float cy, float r,
                              Shader body, boolean on, String label, float textSize, int labelOn) {
        // Pressed keys shrink to 94% and get a glow ring; the shadow is a rounded rect with radius
        // equal to its half-size, i.e. a circle shifted 2 dp down.
        float rr = on ? r * 0.94f : r;
        tmpShadow.set(cx - rr, cy - rr + dp(2), cx + rr, cy + rr + dp(2));
        shadeP.setColor(plateShadow);
        c.drawRoundRect(tmpShadow, rr, rr, shadeP);

        fill.setShader(body); c.drawCircle(cx, cy, rr, fill); fill.setShader(null);
        if (on) glow(c, cx, cy, rr);

        strokeP.setStyle(Paint.Style.STROKE);
        strokeP.setStrokeWidth(Math.max(1, dp(on ? 1.8f : 1.2f)));
        strokeP.setPathEffect(null);
        strokeP.setColor(on ? rimOn : rimCol);
        c.drawCircle(cx, cy, rr, strokeP);

        gloss(c, cx, cy, rr, rr * 0.18f);
        drawLabel(c, label, cx, cy, textSize, rr * 1.55f, on ? labelOn : labelCol);
    }

    /** 药丸（L1/R1/L2/R2/SELECT/START）：同流水线，圆角半径为胶囊半高 */
    private void drawPillKey(Canvas c, float cx, float cy, float halfW, float halfH,
                             Shader body, boolean on, String label, float textSize, int labelOn) {
        // Pressed pills shrink height to 94% and width to 96%, and draw a glow outline 2 dp
        // outside the body.
        float h = on ? halfH * 0.94f : halfH;
        float hw = on ? halfW * 0.96f : halfW;
        btnBox.set(cx - hw, cy - h, cx + hw, cy + h);
        tmpShadow.set(btnBox); tmpShadow.offset(0, dp(2));
        shadeP.setColor(plateShadow);
        c.drawRoundRect(tmpShadow, h, h, shadeP);

        fill.setShader(body); c.drawRoundRect(btnBox, h, h, fill); fill.setShader(null);
        if (on) {
            strokeP.setStyle(Paint.Style.STROKE);
            strokeP.setStrokeWidth(dp(3));
            strokeP.setColor(glowCol);
            strokeP.setPathEffect(null);
            tmpBox.set(btnBox); tmpBox.inset(-dp(2), -dp(2));
            c.drawRoundRect(tmpBox, h, h, strokeP);
        }
        strokeP.setStyle(Paint.Style.STROKE);
        strokeP.setStrokeWidth(Math.max(1, dp(on ? 1.8f : 1.2f)));
        strokeP.setColor(on ? rimOn : rimCol);
        c.drawRoundRect(btnBox, h, h, strokeP);

        glossPill(c, btnBox, h);
        // Label width limit leaves room for the rounded ends: full width minus 0.9 of the
        // half-height.
        drawLabel(c, label, cx, cy, textSize, hw * 2f - h * 0.9f, on ? labelOn : labelCol);
    }

    /**
     * Ring drawn 3 dp outside radius r in the glow colour; uses strokeP and leaves it in stroke
     * style.
     */
    private void glow(Canvas c, float cx, float cy, float r) {
        strokeP.setStyle(Paint.Style.STROKE);
        strokeP.setStrokeWidth(dp(3));
        strokeP.setColor(glowCol);
        strokeP.setPathEffect(null);
        c.drawCircle(cx, cy, r + dp(3), strokeP);
    }

    // ── 命中 / 控制 ───────────────────────────────────────────────────

    /** 全部中心钳进可视区（留 4dp 边距），防拖出界。 */
    private void clampCenters(int w, int h) {
        // Keeps each centre at least radius + 4 dp from every edge; runs on every geometry pass,
        // so a saved offset that lands off-screen is pulled back.
        float pad = dp(4);
        for (int i = 0; i < 10; i++) {
            float rr = btnR[i] + pad;
            btnCx[i] = clampF(btnCx[i], rr, w - rr);
            btnCy[i] = clampF(btnCy[i], rr, h - rr);
        }
        float dr = dpadR + pad;
        dpadCx = clampF(dpadCx, dr, w - dr);
        dpadCy = clampF(dpadCy, dr, h - dr);
        float lr = lStickR + pad;
        lstickCx = clampF(lstickCx, lr, w - lr);
        lstickCy = clampF(lstickCy, lr, h - lr);
        float rs = rStickR + pad;
        rstickCx = clampF(rstickCx, rs, w - rs);
        rstickCy = clampF(rstickCy, rs, h - rs);
    }

    /**
     * When the view is narrower than the control (lo > hi), returns the midpoint of the bounds
     * instead of picking either end.
     */
    private static float clampF(float v, float lo, float hi) {
        if (lo > hi) return 0.5f * (lo + hi);
        return v < lo ? lo : (v > hi ? hi : v);
    }

    private static float dist(float ax, float ay, float bx, float by) {
        float dx = ax - bx, dy = ay - by;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Capsule test: a central rectangle of half-width halfW − halfH with semicircular ends; e.g.
     * halfW 40, halfH 20 and a point 30 across, 10 down gives rx 10 and 100 + 100 ≤ 400, a hit.
     */
    private boolean inPill(float px, float py, float cx, float cy, float halfW, float halfH) {
        float dx = Math.abs(px - cx), dy = Math.abs(py - cy);
        float ew = Math.max(0, halfW - halfH);
        if (dx <= ew) return dy <= halfH;
        float rx = dx - ew;
        return rx * rx + dy * dy <= halfH * halfH;
    }

    /** 返回命中的「元素」：0..9=动作键，10十字键，11左摇杆，12右摇杆 */
    private int hitElement(float x, float y) {
        // Tests in fixed priority with a 6 dp slop: system keys, shoulders, face buttons, left
        // stick, right stick, then d-pad, so overlapping enlarged areas resolve to the smaller key
        // first. Returns −1 on empty space.
        float pad = dp(6);
        for (int i = 9; i >= 8; i--) {
            float r = btnR[i];
            if (inPill(x, y, btnCx[i], btnCy[i], r * 1.25f + pad, r * 0.62f + pad)) return i;
        }
        for (int i = 7; i >= 4; i--) {
            float r = btnR[i];
            if (inPill(x, y, btnCx[i], btnCy[i], r + pad, r * 0.72f + pad)) return i;
        }
        for (int i = 3; i >= 0; i--) {
            if (dist(x, y, btnCx[i], btnCy[i]) <= btnR[i] + pad) return i;
        }
        if (dist(x, y, lstickCx, lstickCy) <= lStickR * 0.96f + pad) return ELEM_LSTICK;
        if (dist(x, y, rstickCx, rstickCy) <= rStickR * 0.96f + pad) return 12;
        if (dist(x, y, dpadCx, dpadCy) <= dpadR * 0.92f + pad) return ELEM_DPAD;
        return -1;
    }

    /** 逻辑控件命中（按键→3..12，十字键→0，摇杆→1/2）；-1=空白 */
    private int hitTest(float x, float y) {
        // Turns an element into a control code: 10/11/12 become d-pad/left/right stick and buttons
        // 0..9 become 3..12.
        int e = hitElement(x, y);
        if (e == ELEM_DPAD) return CTL_DPAD;
        if (e == ELEM_LSTICK) return CTL_LSTICK;
        if (e == 12) return CTL_RSTICK;
        return e >= 0 && e <= 9 ? e + CTL_A : CTL_NONE;
    }

    /** 把触点作用到指定控件（同一根手指在方向键内滑动只更新数值） */
    private void applyCtl(int ctl, float x, float y) {
        // Called on press and on every move of the owning finger: d-pad and sticks are recomputed
        // from the position, while buttons simply stay pressed even if the finger slides off them.
        switch (ctl) {
            case CTL_DPAD: hat = hatFromAngle(x, y); break;
            case CTL_LSTICK: { float[] a = stickAxes(x, y, lstickCx, lstickCy, lStickR); lx = a[0]; ly = a[1]; lEngage = true; break; }
            case CTL_RSTICK: { float[] a = stickAxes(x, y, rstickCx, rstickCy, rStickR); rx = a[0]; ry = a[1]; rEngage = true; break; }
            case CTL_A: pressed[BTN_A] = true; break;
            case CTL_B: pressed[BTN_B] = true; break;
            case CTL_X: pressed[BTN_X] = true; break;
            case CTL_Y: pressed[BTN_Y] = true; break;
            case CTL_L1: pressed[BTN_L1] = true; break;
            case CTL_R1: pressed[BTN_R1] = true; break;
            case CTL_L2: pressed[BTN_L2] = true; break;
            case CTL_R2: pressed[BTN_R2] = true; break;
            case CTL_SELECT: pressed[BTN_SELECT] = true; break;
            case CTL_START: pressed[BTN_START] = true; break;
            default: break;
        }
    }

    /** 释放对应控件状态（由触点松开驱动） */
    private void releaseCtl(int ctl) {
        // Resets only the one control a lifted finger owned; sticks return to centre and the d-pad
        // to neutral.
        switch (ctl) {
            case CTL_DPAD: hat = HAT_NEUTRAL; break;
            case CTL_LSTICK: lx = 0; ly = 0; lEngage = false; break;
            case CTL_RSTICK: rx = 0; ry = 0; rEngage = false; break;
            case CTL_A: pressed[BTN_A] = false; break;
            case CTL_B: pressed[BTN_B] = false; break;
            case CTL_X: pressed[BTN_X] = false; break;
            case CTL_Y: pressed[BTN_Y] = false; break;
            case CTL_L1: pressed[BTN_L1] = false; break;
            case CTL_R1: pressed[BTN_R1] = false; break;
            case CTL_L2: pressed[BTN_L2] = false; break;
            case CTL_R2: pressed[BTN_R2] = false; break;
            case CTL_SELECT: pressed[BTN_SELECT] = false; break;
            case CTL_START: pressed[BTN_START] = false; break;
            default: break;
        }
    }

    /**
     * Angle is measured clockwise from straight up; e.g. up (dx 0, dy −50) gives 0°→0, right gives
     * 90°→2, left gives −90°+360=270°→6, and 350° rounds to 8, wrapped to 0. Inside 30% of the
     * radius the hat is neutral.
     */
    private int hatFromAngle(float x, float y) {
        float dx = x - dpadCx, dy = y - dpadCy;
        double dist = Math.sqrt(dx * dx + dy * dy);
        if (dist < dpadR * 0.30f) return HAT_NEUTRAL;
        // atan2(dx, −dy) swaps the usual arguments so that zero degrees points up and angles grow
        // clockwise on screen.
        double ang = Math.toDegrees(Math.atan2(dx, -dy));
        if (ang < 0) ang += 360;
        return (int) Math.round(ang / 45.0) % 8;
    }

    /**
     * Returns unit-direction times displacement fraction, capped at full travel; e.g. r 100 gives
     * max 55, so a finger 27.5 px right reads (0.5, 0) and 110 px right reads (1, 0).
     */
    private float[] stickAxes(float x, float y, float cx, float cy, float r) {
        float dx = x - cx, dy = y - cy;
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        // Full deflection distance matches the knob travel drawn in drawStick, r × 0.55, with a 6
        // dp floor for tiny sticks.
        float max = Math.max(dp(6), r * 0.55f);
        float deadzone = Prefs.stickDeadzone(getContext()) * max;
        if (dist < deadzone) return new float[]{0, 0};
        // Past the dead zone the axis rises linearly from the deadzone edge's ratio, not from
        // zero, and saturates at max.
        float clamped = Math.min(dist, max) / max;
        return new float[]{dx / dist * clamped, dy / dist * clamped};
    }

    /**
     * Clears local state only; callers must call sendState to tell the host.
     */
    public void releaseAll() {
        pointerCtl.clear();
        for (int i = 0; i < pressed.length; i++) pressed[i] = false;
        hat = HAT_NEUTRAL;
        lx = 0; ly = 0; rx = 0; ry = 0;
        lEngage = false; rEngage = false;
    }

    // ── 触摸分发 ──────────────────────────────────────────────────────
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Editor mode takes priority over the lock, so an editing session is never blocked by a
        // locked pad.
        if (editorMode) return handleEditorTouch(e);
        if (locked) return handleLockedTouch(e);

        final int action = e.getActionMasked();
        final int idx = e.getActionIndex();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // 请求父视图不要拦截本手势
                ViewParent parent = getParent();
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                // 每次 DOWN 开始一次全新手势，清空上次残留的触点映射
                pointerCtl.clear();
                float x = e.getX(idx), y = e.getY(idx);
                // Tapping the lock key releases every held control and sends that empty snapshot
                // before locking, so nothing stays held on the host.
                if (lockRect.contains(x, y)) {
                    locked = true;
                    removeCallbacks(unlockRun);
                    releaseAll();
                    haptic();
                    sendState();
                    invalidate();
                    break;
                }
                // Only fingers that land on a control are recorded; a finger on empty space is
                // ignored for the rest of its life.
                int ctl = hitTest(x, y);
                if (ctl != CTL_NONE) {
                    pointerCtl.put(e.getPointerId(idx), ctl);
                    applyCtl(ctl, x, y);
                    sendState();
                }
                invalidate();
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                int pid = e.getPointerId(idx);
                // A second finger cannot take a control another finger already holds, so lifting
                // one of two fingers on the same key cannot release it under the other.
                if (!pointerCtl.containsKey(pid)) {
                    int ctl = hitTest(e.getX(idx), e.getY(idx));
                    // 互斥：同一逻辑控件只允许一根手指持有
                    if (ctl != CTL_NONE && !pointerCtl.containsValue(ctl)) {
                        pointerCtl.put(pid, ctl);
                        applyCtl(ctl, e.getX(idx), e.getY(idx));
                        sendState();
                    }
                }
                invalidate();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                boolean moved = false;
                // Every mapped pointer is re-applied on each move batch, then one snapshot covers
                // all of them.
                for (int i = 0; i < e.getPointerCount(); i++) {
                    int pid = e.getPointerId(i);
                    Integer ctl = pointerCtl.get(pid);
                    if (ctl != null) {
                        applyCtl(ctl, e.getX(i), e.getY(i));
                        moved = true;
                    }
                }
                if (moved) sendState();
                invalidate();
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                int pid = e.getPointerId(idx);
                // Releases only what that finger held; other fingers keep their controls.
                Integer ctl = pointerCtl.remove(pid);
                if (ctl != null) {
                    releaseCtl(ctl);
                    sendState();
                }
                invalidate();
                break;
            }

            // Last finger up or a cancel releases everything and always sends a neutral snapshot.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pointerCtl.clear();
                releaseAll();
                sendState();
                invalidate();
                break;
        }
        return true;
    }

    /** 触感反馈（尊重开关） */
    private void haptic() {
        // Honours the haptic preference; the unlock and editor ticks call performHapticFeedback
        // directly instead.
        if (Prefs.hapticOn(getContext())) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    private boolean anyButtonPressed() {
        for (int i = 0; i < pressed.length; i++) if (pressed[i]) return true;
        return false;
    }

    /** 按需启停连发定时器 */
    private void syncTurbo() {
        // Turbo runs only while playing, unlocked, turbo enabled and at least one button held;
        // stopping also resets the flip so the next start begins on a pressed phase.
        boolean want = !editorMode && !locked && Prefs.turboOn(getContext()) && anyButtonPressed();
        if (want && !turboActive) {
            turboActive = true;
            postDelayed(turboRun, Math.max(20, 500 / Prefs.turboHz(getContext())));
        } else if (!want && turboActive) {
            turboActive = false;
            removeCallbacks(turboRun);
            turboFlip = false;
        }
    }

    /** 把当前触摸状态打包成快照发出去；有新按下的键时给出统计/触感/音效 */
    public void sendState() {
        // In editor mode nothing reaches the host; the call just schedules a redraw.
        if (editorMode) { invalidate(); return; }

        int lo = 0, hi = 0;
        // Each pressed screen key sets its mapped HID bit: values 0..7 go into lo, 8..9 into the
        // low bits of hi; e.g. A mapped to 9 sets hi = 2.
        for (int i = 0; i < 10; i++) {
            if (pressed[i]) {
                int v = mapping[i];
                if (v < 8) lo |= 1 << v; else hi |= 1 << (v - 8);
            }
        }

        // Signature packs buttons in bits 0..9, hat in 16..23 and the two stick-engaged flags in
        // 24 and 25, so any change of those triggers the block below; stick movement alone does
        // not.
        int sig = lo | (hi << 8) | (hat << 16)
                | (lEngage ? (1 << 24) : 0) | (rEngage ? (1 << 25) : 0);
        // A bit set now but not in the last signature counts as a new press; lastSig starts at the
        // idle signature (no button, neutral hat, sticks free), so the very first press counts.
        if (lastSig != sig) {
            // 新增按下：统计 + 触感 + 音效
            if ((~lastSig & sig & 0x3FF) != 0) {
                Stats.addButtonPress(getContext());
                haptic();
                if (Prefs.keySound(getContext())) beep();
            }
            lastSig = sig;
        }
        // Re-evaluated on every send so turbo starts with the first held button and stops with the
        // last release.
        syncTurbo();

        // 陀螺仪瞄准：右摇杆无触摸时，角速度积分到 rx/ry
        if (Prefs.gyroOn(getContext()) && !rEngage) {
            // Integrates angular rate into the right stick: dt is clamped to 4..50 ms and k =
            // sensitivity × 0.55; e.g. rate 2, sensitivity 1, 16 ms adds about 0.0176 to rx,
            // clamped to −1..1.
            long now = SystemClock.uptimeMillis();
            float dt = Math.min(0.05f, Math.max(0.004f, (now - lastGyroTs) / 1000f));
            lastGyroTs = now;
            float k = Prefs.gyroSens(getContext()) * 0.55f;
            rx = Math.max(-1f, Math.min(1f, rx + gyroX * k * dt));
            ry = Math.max(-1f, Math.min(1f, ry + gyroY * k * dt));
            // When a rate is near zero the axis decays by 8% per send, returning the view to
            // centre once the phone is still.
            if (Math.abs(gyroX) < 0.08f) rx *= 0.92f; // 静止回中
            if (Math.abs(gyroY) < 0.08f) ry *= 0.92f;
        }

        long t0 = SystemClock.uptimeMillis();
        // On the off phase of turbo all buttons are sent as zero while hat and sticks pass through
        // unchanged.
        boolean flipOff = turboActive && turboFlip && Prefs.turboOn(getContext());
        hid.sendGamepad(flipOff ? 0 : lo, flipOff ? 0 : hi, hat,
                lx * 127f, ly * 127f, rx * 127f, ry * 127f);

        // Counts sends and the milliseconds spent in the HID call only while the panel is enabled.
        if (Prefs.perfPanel(getContext())) {
            perfCount++;
            perfMsAcc += SystemClock.uptimeMillis() - t0;
        }
        invalidate();
    }

    private void drawPerfPanel(Canvas c) {
        long now = SystemClock.uptimeMillis();
        // Recomputes at most every 500 ms: rate = sends / window seconds (window at least 0.5 s),
        // cost = ms per send; e.g. 60 sends in 0.5 s shows 120/s and an interval of about 8 ms.
        if (now - lastPerfCalc >= 500) {
            float span = Math.max(0.5f, (now - perfWindowStart) / 1000f);
            perfRate = perfCount / span;
            perfCost = perfCount > 0 ? perfMsAcc / (float) perfCount : 0f;
            perfCount = 0; perfMsAcc = 0; perfWindowStart = now; lastPerfCalc = now;
        }
        textPaint.setTextSize(dp(10));
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.SANS_SERIF, android.graphics.Typeface.NORMAL));
        textPaint.setColor(labelDimCol);
        float x = dp(8), y = dp(16);
        c.drawText(String.format(Locale.US, "%.0f 报文/s · 间隔 %.0f ms", perfRate, perfRate > 1 ? 1000f / perfRate : 0f), x, y, textPaint);
        c.drawText(String.format(Locale.US, "耗时 %.1f ms（进程内，非空口延迟）", perfCost), x, y + dp(13), textPaint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.SANS_SERIF, android.graphics.Typeface.BOLD));
    }

    // ── 绘制 ──────────────────────────────────────────────────────────

    @Override
    protected void onDraw(Canvas c) {
        // Builds the paint kit on first draw if geometry was never computed with a real size.
        if (getWidth() <= 0 || getHeight() <= 0) return;
        if (btnShade[0] == null) buildPaintKit();
        drawPadBody(c);
        if (!editorMode) { drawLockUi(c); if (Prefs.perfPanel(getContext())) drawPerfPanel(c); }
        if (editorMode) drawEditorExtras(c);
    }

    /** 整幅手柄的渐变底板，控件绘于其上 */
    private void drawPadBody(Canvas c) {
        // Draws back to front: body gradient, group plates, d-pad, sticks, face keys, shoulders,
        // system keys, then tip text and the editor selection ring on top.
        int w = getWidth(), h = getHeight();
        fill.setStyle(Paint.Style.FILL);
        fill.setShader(bodyShader);
        c.drawRect(0, 0, w, h, fill);
        fill.setShader(null);

        drawGroupPlates(c);
        drawDpad(c);
        drawStick(c, lstickCx, lstickCy, lStickR, lKnobR, lx, ly, lEngage, true);
        drawStick(c, rstickCx, rstickCy, rStickR, rKnobR, rx, ry, rEngage, false);
        drawAbxy(c);
        drawShoulders(c);
        drawSmall(c);

        // Restores textPaint to 14 dp white bold after the tip line so later labels start from the
        // expected state.
        textPaint.setTextSize(dp(10));
        textPaint.setColor(labelDimCol);
        textPaint.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.SANS_SERIF, android.graphics.Typeface.NORMAL));
        if (cachedTips) c.drawText("口袋手柄 1.0 · 作者 青禾", w / 2f, h - dp(6), textPaint);
        textPaint.setTextSize(dp(14));
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.SANS_SERIF, android.graphics.Typeface.BOLD));

        if (editorMode && selected != -1) drawSelection(c);
    }

    /** 分组底板：给功能区加一层卡片与标题。 */
    private void drawGroupPlates(Canvas c) {
        // Plate boxes follow the controls' effective positions and radii, so they move and grow
        // with edits; nothing is drawn when plates are off.
        if (!keyPlates) return;
        float pad = dp(6);
        float dr = dpadR * 1.12f;
        plate(c, dpadCx - dr, dpadCy - dr, dpadCx + dr, dpadCy + dr, dr * 0.42f);
        caption(c, "方向", dpadCx, dpadCy - dr - dp(2));

        float lr = lStickR * 1.18f, rr = rStickR * 1.18f;
        plate(c, lstickCx - lr, lstickCy - lr, lstickCx + lr, lstickCy + lr, lr * 0.42f);
        plate(c, rstickCx - rr, rstickCy - rr, rstickCx + rr, rstickCy + rr, rr * 0.42f);
        caption(c, "L3", lstickCx, lstickCy - lr - dp(2));
        caption(c, "R3", rstickCx, rstickCy - rr - dp(2));

        // The ABXY box starts from the diamond's usual extremes and is then widened to the true
        // extent of all four buttons, so it still fits after any button is dragged elsewhere.
        float minAbxX = btnCx[BTN_X] - btnR[BTN_X];
        float maxAbxX = btnCx[BTN_B] + btnR[BTN_B];
        float minAbxY = btnCy[BTN_Y] - btnR[BTN_Y];
        float maxAbxY = btnCy[BTN_A] + btnR[BTN_A];
        for (int i = 0; i < 4; i++) {
            minAbxX = Math.min(minAbxX, btnCx[i] - btnR[i]);
            maxAbxX = Math.max(maxAbxX, btnCx[i] + btnR[i]);
            minAbxY = Math.min(minAbxY, btnCy[i] - btnR[i]);
            maxAbxY = Math.max(maxAbxY, btnCy[i] + btnR[i]);
        }
        plate(c, minAbxX - pad, minAbxY - pad, maxAbxX + pad, maxAbxY + pad, dp(18));
        caption(c, "动作", (minAbxX + maxAbxX) / 2f, minAbxY - pad - dp(2));

        int[] sh = {BTN_L2, BTN_L1, BTN_R1, BTN_R2};
        float lMinX = Float.MAX_VALUE, lMaxX = -Float.MAX_VALUE;
        float rMinX = Float.MAX_VALUE, rMaxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        // Left plate covers L2 and L1, right plate R1 and R2; both share one vertical span taken
        // from all four pills' half-heights.
        for (int k = 0; k < 4; k++) {
            int i = sh[k];
            float r = btnR[i] * 0.72f;
            float cx = btnCx[i];
            float cy = btnCy[i];
            minY = Math.min(minY, cy - r);
            maxY = Math.max(maxY, cy + r);
            if (k < 2) {
                lMinX = Math.min(lMinX, cx - btnR[i]);
                lMaxX = Math.max(lMaxX, cx + btnR[i]);
            } else {
                rMinX = Math.min(rMinX, cx - btnR[i]);
                rMaxX = Math.max(rMaxX, cx + btnR[i]);
            }
        }
        plate(c, lMinX - pad, minY - pad, lMaxX + pad, maxY + pad, dp(14));
        plate(c, rMinX - pad, minY - pad, rMaxX + pad, maxY + pad, dp(14));
        caption(c, "左肩键", (lMinX + lMaxX) / 2f, minY - pad - dp(2));
        caption(c, "右肩键", (rMinX + rMaxX) / 2f, minY - pad - dp(2));

        // System plate spans SELECT's left end to START's right end using the same 1.25 r × 0.62 r
        // pill size as drawSmall.
        float minSysX = btnCx[BTN_SELECT] - btnR[BTN_SELECT] * 1.25f;
        float maxSysX = btnCx[BTN_START] + btnR[BTN_START] * 1.25f;
        float minSysY = Math.min(btnCy[BTN_SELECT] - btnR[BTN_SELECT] * 0.62f, btnCy[BTN_START] - btnR[BTN_START] * 0.62f);
        float maxSysY = Math.max(btnCy[BTN_SELECT] + btnR[BTN_SELECT] * 0.62f, btnCy[BTN_START] + btnR[BTN_START] * 0.62f);
        plate(c, minSysX - pad, minSysY - pad, maxSysX + pad, maxSysY + pad, dp(12));
        caption(c, "系统", (minSysX + maxSysX) / 2f, minSysY - pad - dp(2));
    }

    /** 锁定按钮（运行时）：锁定时红色高亮并在底部显示解锁提示 */
    private void drawLockUi(Canvas c) {
        // Lock key turns red while locked, and a hint is drawn near the bottom; only shown outside
        // editor mode.
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(locked ? Ui.alpha(Ui.BAD, 85) : (Ui.isDark ? 0x22FFFFFF : 0xCCFFFFFF));
        tmpShadow.set(lockRect);
        tmpShadow.offset(0, dp(2));
        shadeP.setColor(plateShadow);
        c.drawRoundRect(tmpShadow, dp(13), dp(13), shadeP);
        c.drawRoundRect(lockRect.left, lockRect.top, lockRect.right, lockRect.bottom, dp(13), dp(13), fill);
        strokeP.setStyle(Paint.Style.STROKE);
        strokeP.setStrokeWidth(Math.max(1, dp(1)));
        strokeP.setPathEffect(null);
        strokeP.setColor(locked ? 0xFFF87171 : plateLine);
        c.drawRoundRect(lockRect.left, lockRect.top, lockRect.right, lockRect.bottom, dp(13), dp(13), strokeP);
        drawLabel(c, locked ? "已锁定 · 长按解锁" : "锁", lockRect.centerX(), lockRect.centerY(),
                dp(11), lockRect.width() - dp(8), locked ? Ui.BAD : labelCol);
        if (locked) {
            // 提示文字
            textPaint.setTextSize(dp(13));
            textPaint.setColor(labelCol);
            textPaint.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.SANS_SERIF, android.graphics.Typeface.NORMAL));
            c.drawText("已锁定 · 长按顶部锁键解锁", getWidth() / 2f, getHeight() - dp(24), textPaint);
        }
    }

    /**
     * Shows the target HID name under any key whose mapping differs from its own index, and rings
     * the chosen source key while remapping.
     */
    private void drawEditorExtras(Canvas c) {
        // 映射标注：非恒等按键下方显示对应 HID 名
        textPaint.setTextSize(dp(10));
        textPaint.setColor(0xFFFFC64D);
        textPaint.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.SANS_SERIF, android.graphics.Typeface.BOLD));
        for (int i = 0; i < 10; i++) {
            if (mapping[i] != i) {
                c.drawText("→" + HID_NAMES[mapping[i]], btnCx[i], btnCy[i] + btnR[i] + dp(13), textPaint);
            }
        }
        // 映射模式：源键虚线高亮
        if (mappingMode && mappingSrc != -1) {
            // selPaint is declared further down with the editor fields; both ring drawers reset
            // its path effect after use.
            selPaint.setStyle(Paint.Style.STROKE);
            selPaint.setStrokeWidth(dp(2));
            selPaint.setColor(0xFFFFC64D);
            selPaint.setPathEffect(new android.graphics.DashPathEffect(new float[]{dp(6), dp(5)}, 0));
            c.drawCircle(btnCx[mappingSrc], btnCy[mappingSrc], btnR[mappingSrc] * 1.35f, selPaint);
            selPaint.setPathEffect(null);
        }
    }

    /**
     * Starts the one-second unlock timer only for a press inside the lock key; leaving the key or
     * lifting the finger cancels it, so the key must be held in place.
     */
    private boolean handleLockedTouch(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (lockRect.contains(e.getX(), e.getY()))
                    postDelayed(unlockRun, 1000);
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (!lockRect.contains(e.getX(), e.getY())) removeCallbacks(unlockRun);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(unlockRun);
                break;
        }
        return true; // 吞掉所有触摸，不触发 HID
    }

    /**
     * Start point and wall-clock time of the current remap touch, used to tell a tap from a drag.
     */
    private float mapDownX, mapDownY;
    private long mapDownTime;

    /**
     * A tap is under 14 dp of total x+y movement and under 500 ms; the first tap on a button picks
     * the source, the second writes mapping[source] = target and saves it for the current profile.
     */
    private boolean handleMappingTouch(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mapDownX = e.getX(); mapDownY = e.getY(); mapDownTime = System.currentTimeMillis();
                return true;
            case MotionEvent.ACTION_UP: {
                float ux = e.getX(), uy = e.getY();
                // 仅单击（小移动、短时）才判定选点
                if (Math.abs(ux - mapDownX) + Math.abs(uy - mapDownY) > dp(14)
                        || System.currentTimeMillis() - mapDownTime >= 500) return true;
                // Only action buttons 0..9 can be source or target; taps on sticks, d-pad or empty
                // space change nothing.
                int el = hitElement(ux, uy);
                if (el >= 0 && el < 10) {
                    if (mappingSrc == -1) {
                        mappingSrc = el;
                        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    } else {
                        // Example: tapping A then B sets mapping[0] = 1, so pressing screen A
                        // sends HID bit 1.
                        mapping[mappingSrc] = el; // 仅动作键 0..9
                        mappingSrc = -1;
                        Prefs.setMapping(getContext(), Prefs.currentProfile(getContext()), mapping);
                        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    invalidate();
                }
                return true;
            }
            default:
                return true; // 映射模式吞掉其余事件，不触发 HID
        }
    }

    // ── 编辑模式 ──────────────────────────────────────────────────────
    public boolean editorMode = false;
    /**
     * Currently selected element code, or −1; drives the selection ring, dragging and pinch
     * scaling.
     */
    private int selected = -1;
    private float downX, downY;
    /**
     * True when movement should drag the selection: set on press of an already selected element or
     * after a long-press selection.
     */
    private boolean dragReady = false;

    // 编辑器选中指示（虚线圆）
    private final Paint selPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Element under the latest press, selected by selectRun once 400 ms pass without a cancel.
     */
    private int pendingHit = -1;
    /**
     * Long-press action; pressing an element that is already selected does not re-select it.
     */
    private final Runnable selectRun = new Runnable() {
        @Override public void run() {
            if (pendingHit != -1 && pendingHit != selected) selectElement(pendingHit);
        }
    };
    /**
     * Switches profile, drops any selection or pending remap source, and reloads layout and
     * mapping for it.
     */
    public void setProfile(int n) {
        Prefs.setCurrentProfile(getContext(), n);
        selected = -1; dragReady = false; mappingSrc = -1;
        reloadLayoutForOrientation();
    }

    /**
     * Ring radius depends on element type: 1.35× for buttons, 1.2× for the d-pad, 1.25× for
     * sticks.
     */
    private void drawSelection(Canvas c) {
        float cx, cy, r;
        if (selected < 10) { cx = btnCx[selected]; cy = btnCy[selected]; r = btnR[selected] * 1.35f; }
        else if (selected == ELEM_DPAD) { cx = dpadCx; cy = dpadCy; r = dpadR * 1.2f; }
        else if (selected == ELEM_LSTICK) { cx = lstickCx; cy = lstickCy; r = lStickR * 1.25f; }
        else { cx = rstickCx; cy = rstickCy; r = rStickR * 1.25f; }
        selPaint.setStyle(Paint.Style.STROKE);
        selPaint.setStrokeWidth(dp(2));
        selPaint.setColor(rimOn);
        selPaint.setPathEffect(new android.graphics.DashPathEffect(new float[]{dp(6), dp(5)}, 0));
        c.drawCircle(cx, cy, r, selPaint);
        selPaint.setPathEffect(null);
    }

    /**
     * Arms are indexed 0 up, 1 right, 2 down, 3 left, so arm d corresponds to hat value d × 2.
     */
    private void drawDpad(Canvas c) {
        float arm = dpadR, size = dpadR;
        int cur = (hat >= 0 && hat <= 7) ? hat : HAT_NEUTRAL;
        // Odd hat values are diagonals; a diagonal lights both neighbouring arms, e.g. hat 1
        // lights arm 0 (via d×2+1) and arm 1 (via d×2−1).
        boolean diag = (cur != HAT_NEUTRAL) && ((cur & 1) == 1);
        for (int d = 0; d < 4; d++) {
            boolean pressed;
            if (cur == d * 2) pressed = true;
            else if (diag) pressed = (cur == (d * 2 + 1) % 8) || (cur == (d * 2 - 1 + 8) % 8);
            else pressed = false;

            // Each arm is a triangle from 0.20 to 0.88 of the radius out from centre, 0.68 wide at
            // its base.
            Path p = dpadPaths[d]; p.rewind();
            if (d == 0) {
                p.moveTo(dpadCx - size * 0.34f, dpadCy - size * 0.20f);
                p.lineTo(dpadCx + size * 0.34f, dpadCy - size * 0.20f);
                p.lineTo(dpadCx, dpadCy - size * 0.88f);
            } else if (d == 2) {
                p.moveTo(dpadCx - size * 0.34f, dpadCy + size * 0.20f);
                p.lineTo(dpadCx + size * 0.34f, dpadCy + size * 0.20f);
                p.lineTo(dpadCx, dpadCy + size * 0.88f);
            } else if (d == 1) {
                p.moveTo(dpadCx + size * 0.20f, dpadCy - size * 0.34f);
                p.lineTo(dpadCx + size * 0.20f, dpadCy + size * 0.34f);
                p.lineTo(dpadCx + size * 0.88f, dpadCy);
            } else {
                p.moveTo(dpadCx - size * 0.20f, dpadCy - size * 0.34f);
                p.lineTo(dpadCx - size * 0.20f, dpadCy + size * 0.34f);
                p.lineTo(dpadCx - size * 0.88f, dpadCy);
            }
            p.close();
            shadeP.setColor(plateShadow);
            // Shadow is the same path drawn 2 dp lower under a save/restore, so the canvas
            // translation does not leak.
            c.save(); c.translate(0, dp(2)); c.drawPath(p, shadeP); c.restore();
            fill.setStyle(Paint.Style.FILL);
            fill.setShader(pressed ? dpadShadeOn : dpadShade);
            c.drawPath(p, fill);
            fill.setShader(null);
            strokeP.setStyle(Paint.Style.STROKE);
            strokeP.setStrokeWidth(Math.max(1, dp(pressed ? 1.8f : 1.2f)));
            strokeP.setPathEffect(null);
            strokeP.setColor(pressed ? rimOn : rimCol);
            c.drawPath(p, strokeP);
        }
        // 中心轴盖
        float hubR = arm * 0.30f;
        // Hub covers the arms' inner ends at 30% of the radius, matching the neutral dead zone in
        // hatFromAngle.
        tmpShadow.set(dpadCx - hubR, dpadCy - hubR + dp(2), dpadCx + hubR, dpadCy + hubR + dp(2));
        shadeP.setColor(plateShadow);
        c.drawRoundRect(tmpShadow, hubR, hubR, shadeP);
        fill.setStyle(Paint.Style.FILL); fill.setShader(hubShade); c.drawCircle(dpadCx, dpadCy, hubR, fill); fill.setShader(null);
        strokeP.setStyle(Paint.Style.STROKE);
        strokeP.setStrokeWidth(Math.max(1, dp(1.4f)));
        strokeP.setColor(rimCol);
        c.drawCircle(dpadCx, dpadCy, hubR, strokeP);
        fill.setColor(labelDimCol);
        c.drawCircle(dpadCx, dpadCy, dp(2), fill);
    }

    /**
     * Draws a stick base at 96% of r, then a knob displaced by the current axes; used for both
     * sticks with left choosing which shaders and knob radius apply.
     */
    private void drawStick(Canvas c, float cx, float cy, float r, float kr,
                           float tx, float ty, boolean engaged, boolean left) {
        // Base radius 0.96 r matches the hit radius used in hitElement.
        float R = r * 0.96f;
        tmpShadow.set(cx - R, cy - R + dp(2), cx + R, cy + R + dp(2));
        shadeP.setColor(plateShadow);
        c.drawRoundRect(tmpShadow, R, R, shadeP);

        fill.setStyle(Paint.Style.FILL);
        fill.setShader(left ? (engaged ? lsShadeOn : lsShade) : (engaged ? rsShadeOn : rsShade));
        c.drawCircle(cx, cy, R, fill); fill.setShader(null);

        // 十字槽
        strokeP.setStyle(Paint.Style.STROKE);
        strokeP.setStrokeWidth(dp(2));
        strokeP.setStrokeCap(Paint.Cap.ROUND);
        strokeP.setPathEffect(null);
        strokeP.setColor(engaged ? rimOn : labelDimCol);
        // Tick marks run from 78% to 90% of the base radius on each axis.
        float arm = R * 0.78f, tip = R * 0.90f;
        c.drawLine(cx, cy - arm, cx, cy - tip, strokeP);
        c.drawLine(cx, cy + arm, cx, cy + tip, strokeP);
        c.drawLine(cx - arm, cy, cx - tip, cy, strokeP);
        c.drawLine(cx + arm, cy, cx + tip, cy, strokeP);

        strokeP.setStrokeWidth(Math.max(1, dp(1)));
        strokeP.setColor(rimCol);
        c.drawCircle(cx, cy, R * 0.60f, strokeP);
        strokeP.setStrokeWidth(Math.max(1, dp(engaged ? 2.2f : 1.6f)));
        strokeP.setColor(engaged ? rimOn : rimCol);
        c.drawCircle(cx, cy, R, strokeP);
        if (engaged) glow(c, cx, cy, R);

        // 可移动摇杆钮（径向渐变）+ 顶部高光
        float travel = r * 0.55f;
        // Knob displacement is axis × 0.55 r, the same distance stickAxes treats as full
        // deflection, so the knob tracks the finger until it saturates.
        float ux = cx + tx * travel, uy = cy + ty * travel;
        float knobRadius = left ? knobLR : knobRR;
        c.save();
        c.translate(ux, uy);
        // Knob is drawn around the origin after translate, which is where the radial gradient was
        // built.
        tmpShadow.set(-knobRadius, dp(3) - knobRadius, knobRadius, dp(3) + knobRadius);
        shadeP.setColor(plateShadow);
        c.drawRoundRect(tmpShadow, knobRadius, knobRadius, shadeP);
        knobPaint.setStyle(Paint.Style.FILL);
        knobPaint.setShader(left ? knobL : knobRSh);
        c.drawCircle(0, 0, knobRadius, knobPaint);
        knobPaint.setShader(null);
        // 顶部高光弧
        float inset = knobRadius * 0.18f;
        tmpBox.set(-knobRadius + inset, -knobRadius + inset, knobRadius - inset, knobRadius - inset);
        glossP.setColor(Ui.isDark ? 0x30FFFFFF : 0x70FFFFFF);
        c.drawArc(tmpBox, 198, 144, false, glossP);
        knobPaint.setStyle(Paint.Style.STROKE);
        knobPaint.setStrokeWidth(dp(1.6f));
        knobPaint.setColor(engaged ? Ui.ACCENT2 : rimCol);
        c.drawCircle(0, 0, knobRadius, knobPaint);
        knobPaint.setStyle(Paint.Style.FILL); // 恢复
        c.restore();

        // 底座下方 L/R 标记
        drawLabel(c, left ? "L" : "R", cx, cy + R * 0.75f, dp(10), R * 0.5f, labelDimCol);
    }

    /**
     * Face buttons take a label size of 0.9 r and their own pressed-label colour.
     */
    private void drawAbxy(Canvas c) {
        String[] lbl = {"A", "B", "X", "Y"};
        for (int i = 0; i < 4; i++) {
            boolean p = pressed[i];
            drawRoundKey(c, btnCx[i], btnCy[i], btnR[i],
                    p ? btnShadeOn[i] : btnShade[i],
                    p, lbl[i], btnR[i] * 0.9f, btnLabelOn[i]);
        }
    }

    /**
     * Drawn in L2, L1, R1, R2 order so k indexes shShade in the same order used by buildPaintKit.
     */
    private void drawShoulders(Canvas c) {
        String[] lbl = {"L2", "L1", "R1", "R2"};
        int[] map = {BTN_L2, BTN_L1, BTN_R1, BTN_R2};
        for (int k = 0; k < 4; k++) {
            int i = map[k];
            boolean p = pressed[i];
            drawPillKey(c, btnCx[i], btnCy[i], btnR[i], btnR[i] * 0.72f,
                    p ? shShadeOn[k] : shShade[k], p, lbl[k], btnR[i] * 0.62f, 0xFFFFFFFF);
        }
    }

    /**
     * SELECT and START use pills of 1.25 r × 0.62 r, the same shape hitElement tests.
     */
    private void drawSmall(Canvas c) {
        String[] lbl = {"SELECT", "START"};
        int[] map = {BTN_SELECT, BTN_START};
        for (int k = 0; k < 2; k++) {
            int i = map[k];
            boolean p = pressed[i];
            drawPillKey(c, btnCx[i], btnCy[i], btnR[i] * 1.25f, btnR[i] * 0.62f,
                    p ? smShadeOn[k] : smShade[k], p, lbl[k], btnR[i] * 0.62f * 0.9f, 0xFFFFFFFF);
        }
    }

    // ── 编辑交互：拖动 / 长按选中 / 双指缩放 / 横竖分向存储 ─────────────
    private float pinchDist0, pinchScale0;
    /**
     * Pinch state: distance and scale are re-anchored on every move, so each step scales by the
     * ratio since the last move.
     */
    private boolean pinching;
    /**
     * Offsets of the selection when the drag began; movement is added to these, not to the live
     * values.
     */
    private float selOrigDx, selOrigDy;

    /**
     * Also arms dragging immediately, so the finger that long-pressed can move the element without
     * lifting.
     */
    public void selectElement(int el) { selected = el; dragReady = true; selOrigDx = offsetX(el); selOrigDy = offsetY(el); performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); invalidate(); }

    /**
     * Remap mode takes over all editor touches; otherwise handles select, drag and pinch, and
     * never sends HID output.
     */
    private boolean handleEditorTouch(MotionEvent e) {
        if (mappingMode) return handleMappingTouch(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = e.getX(); downY = e.getY();
                pendingHit = hitElement(downX, downY);
                // Pressing the already selected element drags at once; anything else waits for the
                // long press.
                dragReady = pendingHit != -1 && pendingHit == selected; // 已选中的元素：按下即可拖动
                if (dragReady) { selOrigDx = offsetX(pendingHit); selOrigDy = offsetY(pendingHit); }
                // Any earlier pending long press is cancelled before a new one is posted.
                if (!dragReady) { removeCallbacks(selectRun); postDelayed(selectRun, 400); } // 长按选中
                pinching = false;
                return true;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger only pinches when something is selected; it also cancels a
                // pending long press.
                if (e.getPointerCount() >= 2 && selected != -1) {
                    removeCallbacks(selectRun);
                    pinchDist0 = pinchDist(e);
                    pinchScale0 = scaleOf(selected);
                    pinching = true;
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                if (pinching && e.getPointerCount() >= 2) {
                    float d = pinchDist(e);
                    if (pinchDist0 > 0) {
                        // Example: scale 1.0 with fingers going from 200 px to 240 px apart gives
                        // 1.2, clamped to 0.4..2.0.
                        float ns = clampScale(pinchScale0 * d / pinchDist0);
                        setScaleOf(selected, ns);
                        pinchScale0 = ns; pinchDist0 = d;
                    }
                    return true;
                }
                {
                    // Uses the first pointer's coordinates for drag distance and Manhattan
                    // distance against the press point.
                    float x = e.getX(), y = e.getY();
                    if (!dragReady && (Math.abs(x - downX) + Math.abs(y - downY) > dp(12)))
                        removeCallbacks(selectRun); // 滑动超阈值 → 取消长按
                    // Movement is converted to layout units by dividing by u before it is added to
                    // the starting offsets.
                    if (dragReady && selected != -1)
                        setOffsetOf(selected, selOrigDx + (x - downX) / u, selOrigDy + (y - downY) / u);
                }
                return true;

            case MotionEvent.ACTION_POINTER_UP:
                // Ending a pinch saves it and also stops dragging, so the finger left on screen
                // does not jump the element.
                if (pinching) { pinching = false; dragReady = false; saveNow(); }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(selectRun);
                // Saves when a drag or pinch was still active on release (a pinch normally ends,
                // and is saved, on POINTER_UP); long-press selection alone does not save.
                if (dragReady || pinching) saveNow();
                pinching = false; dragReady = false;
                return true;
        }
        return true;
    }

    /**
     * Uses pointers 0 and 1 only; callers check that at least two pointers are down.
     */
    private float pinchDist(MotionEvent e) {
        float dx = e.getX(0) - e.getX(1), dy = e.getY(0) - e.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
    /**
     * Per-element scale range for pinching is 0.4× to 2.0×.
     */
    private static float clampScale(float s) { return Math.max(0.4f, Math.min(2.0f, s)); }

    /**
     * Returns a fresh array on each call; like the other element helpers, any code other than
     * 0..11 means the right stick.
     */
    private float[] baseOf(int el) {
        if (el < 10) return new float[]{baseBx[el], baseBy[el]};
        if (el == ELEM_DPAD) return new float[]{baseDpadX, baseDpadY};
        return el == ELEM_LSTICK ? new float[]{baseLsX, baseLsY} : new float[]{baseRsX, baseRsY};
    }

    private float radiusOf(int el) {
        if (el < 10) return btnR[el];
        if (el == ELEM_DPAD) return dpadR;
        return el == ELEM_LSTICK ? lStickR : rStickR;
    }

    /**
     * Reads the stored offset, in layout units, for an element code.
     */
    private float offsetX(int el) {
        if (el < 10) return layout.dx[el];
        if (el == ELEM_DPAD) return layout.dpadDx;
        return el == ELEM_LSTICK ? layout.lsDx : layout.rsDx;
    }
    private float offsetY(int el) {
        if (el < 10) return layout.dy[el];
        if (el == ELEM_DPAD) return layout.dpadDy;
        return el == ELEM_LSTICK ? layout.lsDy : layout.rsDy;
    }

    /**
     * Writes the in-memory layout only; saveNow persists it.
     */
    private void assignOffset(int el, float dx, float dy) {
        if (el < 10) { layout.dx[el] = dx; layout.dy[el] = dy; }
        else if (el == ELEM_DPAD) { layout.dpadDx = dx; layout.dpadDy = dy; }
        else if (el == ELEM_LSTICK) { layout.lsDx = dx; layout.lsDy = dy; }
        else { layout.rsDx = dx; layout.rsDy = dy; }
    }

    /** 把拖动位置换回 layout 偏移（中心钳在可视区内） */
    private void setOffsetOf(int el, float offXU, float offYU) {
        // Converts the requested offset to a pixel centre, clamps it radius + 4 dp inside the
        // view, and stores the clamped offset back so stored and drawn positions agree.
        float[] base = baseOf(el);
        float r = radiusOf(el);
        float px = base[0] + offXU * u;
        float py = base[1] + offYU * u;
        float pad = dp(4), lo = r + pad;
        // Unlike clampF, this clamp does not fall back to the midpoint when the view is smaller
        // than the element.
        px = Math.max(lo, Math.min(getWidth() - r - pad, px));
        py = Math.max(lo, Math.min(getHeight() - r - pad, py));
        assignOffset(el, (px - base[0]) / u, (py - base[1]) / u);
        // In editor mode computeGeometry keeps the edited layout instead of reloading it, so the
        // new offset takes effect immediately.
        computeGeometry(getWidth(), getHeight());
    }

    /** 当前缩放 */
    private float scaleOf(int el) {
        // Reads the per-element scale for an element code.
        if (el < 10) return layout.scale[el];
        if (el == ELEM_DPAD) return layout.dpadScale;
        return el == ELEM_LSTICK ? layout.lsScale : layout.rsScale;
    }
    /**
     * Writes the scale into the in-memory layout and recomputes geometry so radii, hit areas and
     * gradients follow.
     */
    private void setScaleOf(int el, float s) {
        if (el < 10) layout.scale[el] = s;
        else if (el == ELEM_DPAD) layout.dpadScale = s;
        else if (el == ELEM_LSTICK) layout.lsScale = s;
        else layout.rsScale = s;
        computeGeometry(getWidth(), getHeight());
    }

    /**
     * Persists under the orientation in effect, including the editor's forced preview orientation,
     * and the current profile.
     */
    private void saveNow() { layout.save(getContext(), effectivePortrait(getWidth(), getHeight()), Prefs.currentProfile(getContext())); }
}
