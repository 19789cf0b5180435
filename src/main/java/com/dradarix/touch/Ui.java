/*
 * Holds the app's shared palette and builds styled drawables, text styles and window chrome from
 * it. applyTheme, or applyActivityTheme, picks dark or light and rewrites the public static
 * surface and text colours. Every factory reads those statics at the moment it is called, so
 * anything built before a theme change keeps the old colours until it is built again. The colour
 * helpers unpack and repack ARGB ints, and the drawable factories turn dp radii into pixels
 * through the display density. applyBars reads BG and isDark, so it must run after applyTheme.
 */
package com.dradarix.touch;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/** Central colour palette + drawable factory. Keeps the UI consistent. */
public final class Ui {
    /**
     * Static-only holder; the private constructor blocks instances.
     */
    private Ui() {}

    /**
     * Not final, unlike the fixed accents below, because applyTheme swaps it for each palette.
     */
    public static int ACCENT_TEXT = 0xFF9FB8FF; // section titles / links / dots
    public static final int ACCENT   = 0xFF5B8CFF;
    public static final int ACCENT2  = 0xFF8B5CFF;
    public static final int OK       = 0xFF3DDC97;
    public static final int WARN     = 0xFFFFC64D;
    public static final int BAD      = 0xFFFF6B6B;

    // theme-dependent surface colours — assigned by applyTheme(). Defaults are
    // the dark palette.
    public static int BG = 0xFF0B0D12, BG2 = 0xFF0E1016, SURFACE = 0xFF14171F, SURFACE2 = 0xFF1B1F2A,
            TEXT = 0xFFF3F5FA, TEXT_DIM = 0xFF9AA4B8, TEXT_MUTED = 0xFF6F7A8E, LINE = 0xFF262B38;
    /**
     * Set by applyTheme. segContainer, ghostBtn, keyButton, styleSwitch and applyBars read it to
     * choose their dark or light variant.
     */
    public static boolean isDark = true;
    /**
     * Preference mode read by the most recent applyTheme; it stays -1 until applyTheme first runs.
     */
    public static int lastThemeMode = -1;

    // corner radii (dp)
    public static final float R_CARD = 18f;
    public static final float R_BTN = 14f;
    public static final float R_SMALL = 12f;
    public static final float R_INPUT = 14f;
    /**
     * Far larger than any control. GradientDrawable limits a corner radius to half the shorter
     * side, so this yields fully round ends.
     */
    public static final float R_PILL = 999f;

    /**
     * Pick the dark or light palette from the user's theme preference. Mode 0
     * follows the device's night mode (dark unless the device reports night
     * mode off), mode 1 is dark, anything else is light. Call before any UI is
     * built.
     */
    public static void applyTheme(Context c) {
        int mode = Prefs.themeMode(c);
        lastThemeMode = mode;
        if (mode == 0) {
            // The masked night bits are compared against NIGHT_NO only, so both UNDEFINED and YES
            // count as dark.
            isDark = (c.getResources().getConfiguration().uiMode
                            & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                    != android.content.res.Configuration.UI_MODE_NIGHT_NO;
        } else {
            isDark = mode == 1;
        }
        // Both branches assign every theme-dependent field, so switching back and forth leaves no
        // stale colour from the other palette.
        if (isDark) {
            BG = 0xFF0B0D12;        // page background
            BG2 = 0xFF0E1016;
            SURFACE = 0xFF14171F;   // raised card
            SURFACE2 = 0xFF1B1F2A;  // recessed field / inactive
            TEXT = 0xFFF3F5FA;
            TEXT_DIM = 0xFF9AA4B8;
            TEXT_MUTED = 0xFF6F7A8E;
            LINE = 0xFF262B38;
            ACCENT_TEXT = 0xFF9FB8FF;
        } else {
            BG = 0xFFF5F7FB;        // page background
            BG2 = 0xFFEEF1F7;
            SURFACE = 0xFFFFFFFF;   // raised card
            SURFACE2 = 0xFFF2F5FA;  // recessed field / inactive
            TEXT = 0xFF0F1729;      // primary text
            TEXT_DIM = 0xFF5C6678;  // secondary text
            TEXT_MUTED = 0xFF8A94A6;
            LINE = 0xFFE2E7F0;      // hairline
            ACCENT_TEXT = 0xFF2C5BE0; // accent for text on light
        }
    }

    /** applyTheme + the activity window theme (light/dark chrome) behind our skin. */
    public static void applyActivityTheme(Activity a) {
        applyTheme(a);
        // setTheme only affects views created afterwards, so this must run before the activity
        // builds its content.
        a.setTheme(isDark ? android.R.style.Theme_Material_NoActionBar
                          : android.R.style.Theme_Material_Light_NoActionBar);
    }

    // ---- colour math ----

    public static float dpf(Context c, float dp) {
        // Converts dp to pixels as a float. For example, 14dp at density 2.75 gives 38.5px, and
        // callers round where they need ints.
        return dp * c.getResources().getDisplayMetrics().density;
    }

    /**
     * Multiplies R, G and B by f and keeps alpha. For example, shade(0xFF5B8CFF, 0.86) gives
     * 91→78, 140→120 and 255→219, which is 0xFF4E78DB. An f above 1 brightens, pinned at 255.
     */
    public static int shade(int color, float f) {
        // Unsigned shift, so an opaque colour yields 255 rather than a sign-extended negative
        // value.
        int a = color >>> 24;
        int r = clamp(((color >> 16) & 0xFF) * f);
        int g = clamp(((color >> 8) & 0xFF) * f);
        int b = clamp((color & 0xFF) * f);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Linear blend per channel, alpha included: t=0 returns c1 and t=1 returns c2. For example,
     * mix(0xFF1B1F2A, ACCENT, 0.30) gives r 27*0.7+91*0.3=46.2→46, g 63.7→64 and b 105.9→106,
     * which is 0xFF2E406A.
     */
    public static int mix(int c1, int c2, float t) {
        int a = clamp(((c1 >>> 24) & 0xFF) * (1 - t) + ((c2 >>> 24) & 0xFF) * t);
        int r = clamp(((c1 >> 16) & 0xFF) * (1 - t) + ((c2 >> 16) & 0xFF) * t);
        int g = clamp(((c1 >> 8) & 0xFF) * (1 - t) + ((c2 >> 8) & 0xFF) * t);
        int b = clamp(((c1 & 0xFF)) * (1 - t) + ((c2 & 0xFF)) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Rounds to nearest and pins to 0..255, so a t or f outside range cannot spill bits into the
     * neighbouring channel.
     */
    private static int clamp(float v) {
        if (v < 0) return 0;
        if (v > 255) return 255;
        return Math.round(v);
    }

    // ---- drawable factories ----

    /** flat page background */
    public static GradientDrawable bgGradient(Context c) {
        // A flat BG fill with square corners; no gradient is applied despite the name.
        GradientDrawable g = new GradientDrawable();
        g.setColor(BG);
        g.setCornerRadius(0);
        return g;
    }

    public static GradientDrawable gradient(Context c, int from, int to, float radiusDp) {
        // The from colour sits at the top-left and the to colour at the bottom-right.
        GradientDrawable g = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[]{from, to});
        g.setCornerRadius(dpf(c, radiusDp));
        return g;
    }

    public static GradientDrawable rounded(Context c, int fill, float radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dpf(c, radiusDp));
        return g;
    }

    public static GradientDrawable stroked(Context c, int fill, int stroke, float strokeDp, float radiusDp) {
        GradientDrawable g = rounded(c, fill, radiusDp);
        // Stroke width is rounded to whole pixels with a floor of 1. For example, 0.4dp at density
        // 1 rounds to 0 and becomes 1, so the border never vanishes.
        int sw = Math.max(1, Math.round(dpf(c, strokeDp)));
        g.setStroke(sw, stroke);
        return g;
    }

    /** fully rounded pill */
    public static GradientDrawable pill(Context c, int fill) {
        return rounded(c, fill, R_PILL);
    }

    /** subtle rounded chip (ip chips / pills) */
    public static GradientDrawable chip(Context c, int stroke) {
        // An alpha of 160/255 is roughly 63% opaque, letting the page show through the chip.
        return stroked(c, alpha(SURFACE2, 160), stroke, 1f, R_PILL);
    }

    /** flat 1px hairline divider */
    public static GradientDrawable divider(Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(LINE);
        g.setCornerRadius(dpf(c, 1f));
        return g;
    }

    /** low-contrast bordered card */
    public static GradientDrawable card(Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(SURFACE);
        g.setCornerRadius(dpf(c, R_CARD));
        // The same at-least-1px rule as stroked, written inline because the fill and radius
        // differ.
        int sw = Math.max(1, Math.round(dpf(c, 1f)));
        g.setStroke(sw, alpha(LINE, 220));
        return g;
    }

    /** rounded dialog background */
    public static GradientDrawable dialogBg(Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(SURFACE);
        g.setCornerRadius(dpf(c, 22f));
        g.setStroke(Math.max(1, Math.round(dpf(c, 1f))), alpha(LINE, 200));
        return g;
    }

    /** segmented control track */
    public static GradientDrawable segContainer(Context c) {
        // light: use SURFACE2 for contrast on the light page (mirrors toggle tracks)
        int track = isDark ? alpha(SURFACE, 235) : SURFACE2;
        // In dark mode the track is near-opaque SURFACE; in light mode it is solid SURFACE2, so it
        // stands out against the pale page.
        return stroked(c, track, alpha(LINE, 230), 1f, R_BTN);
    }

    /** segmented control item: transparent + subtle primary tinted when selected/pressed */
    public static Drawable segButton(Context c) {
        // StateListDrawable uses the first matching entry in insertion order. Pressed therefore
        // wins over selected when both apply, and the empty set must stay last as the fallback.
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_pressed},
                rounded(c, mix(SURFACE2, ACCENT, 0.22f), R_SMALL));
        s.addState(new int[]{android.R.attr.state_selected},
                rounded(c, mix(SURFACE2, ACCENT, 0.30f), R_SMALL));
        // Fully transparent at rest, so an unselected item shows the segContainer track beneath
        // it.
        s.addState(new int[]{}, rounded(c, 0x00000000, R_SMALL));
        return s;
    }

    /** the brand primary button (accent gradient) */
    public static GradientDrawable primaryBtn(Context c) {
        return gradient(c, ACCENT, ACCENT2, R_BTN);
    }

    /** primary button that darkens while pressed */
    public static StateListDrawable primaryBtnStateful(Context c) {
        StateListDrawable s = new StateListDrawable();
        // Both gradient stops are darkened to 86% while pressed, keeping the same hue direction as
        // primaryBtn.
        s.addState(new int[]{android.R.attr.state_pressed},
                gradient(c, shade(ACCENT, 0.86f), shade(ACCENT2, 0.86f), R_BTN));
        s.addState(new int[]{}, primaryBtn(c));
        return s;
    }

    /** outlined secondary button, tinted toward the accent while pressed */
    public static Drawable ghostBtn(Context c) {
        StateListDrawable s = new StateListDrawable();
        // While pressed, both the fill and the border are pulled toward ACCENT; the rest state
        // below keeps neutral line colours.
        s.addState(new int[]{android.R.attr.state_pressed},
                stroked(c, mix(SURFACE2, ACCENT, 0.16f), mix(LINE, ACCENT, 0.45f), 1f, R_BTN));
        s.addState(new int[]{},
                stroked(c, isDark ? alpha(SURFACE2, 190) : SURFACE2, alpha(LINE, 235), 1f, R_BTN));
        return s;
    }

    /**
     * A screen's root column on the page background, opened by a top bar of a back button that
     * finishes a and the title; the settings and support screens add their content below it.
     */
    public static LinearLayout screen(Activity a, String title) {
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        int d = Math.round(dpf(a, 18)) + contentSidePadding(a);
        root.setPadding(d, Math.round(dpf(a, 16)), d, Math.round(dpf(a, 14)));
        root.setBackgroundDrawable(bgGradient(a));
        LinearLayout top = new LinearLayout(a);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(ghostButton(a, a.getString(R.string.btn_back), v -> a.finish()),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Math.round(dpf(a, 38))));
        TextView t = new TextView(a);
        t.setText(title);
        title(t);
        t.setPadding(Math.round(dpf(a, 14)), 0, 0, 0);
        top.addView(t);
        root.addView(top);
        return root;
    }

    /** compact button on the ghostBtn background, for toolbars and dialog rows */
    public static Button ghostButton(Context c, String label, View.OnClickListener l) {
        Button b = new Button(c);
        b.setText(label);
        b.setTextSize(12.5f);
        b.setAllCaps(false);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        int pad = Math.round(dpf(c, 12));
        b.setPadding(pad, 0, pad, 0);
        b.setBackgroundDrawable(ghostBtn(c));
        b.setTextColor(TEXT);
        b.setOnClickListener(l);
        return b;
    }

    /** game pad key background */
    public static Drawable keyButton(Context c) {
        // Pointer-down brightens toward the accent (and the face label goes
        // white) so a tap reads instantly.
        StateListDrawable s = new StateListDrawable();
        // The pressed and rest states share the 12dp radius, so the key's outline does not jump on
        // touch.
        s.addState(new int[]{android.R.attr.state_pressed},
                gradient(c, mix(SURFACE2, ACCENT, 0.55f), mix(SURFACE2, ACCENT2, 0.35f), 12f));
        // At rest, dark mode fills with SURFACE2 and light mode with white SURFACE; the stroke
        // argument is 1dp.
        s.addState(new int[]{},
                stroked(c, (isDark ? SURFACE2 : SURFACE), alpha(LINE, 235), 1, 12f));
        return s;
    }

    /** pressed key text -> white for legibility on the bright fill; else normal */
    public static ColorStateList keyTextColors(Context c) {
        // Meant to pair with keyButton: white while pressed, otherwise TEXT as it was when this
        // ran.
        return new ColorStateList(
                new int[][]{{android.R.attr.state_pressed}, {}},
                new int[]{0xFFFFFFFF, TEXT});
    }

    /** gradient pill for an ON toggle; subtle pill/stroke for OFF */
    public static GradientDrawable toggleBg(Context c, boolean on) {
        // ON reuses the primary button gradient. A new drawable is built on every call, so callers
        // set a fresh background whenever the state flips.
        if (on) return primaryBtn(c);
        return stroked(c, SURFACE2, alpha(LINE, 235), 1f, R_PILL);
    }

    /** round dot */
    public static GradientDrawable dotBg(Context c, int colour) {
        return rounded(c, colour, R_PILL);
    }

    // ---- typography helpers ----

    public static void title(TextView t) {
        t.setTextSize(23f);
        t.setTextColor(TEXT);
        t.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        // Letter spacing is in ems; -0.01 tightens the large bold title slightly.
        t.setLetterSpacing(-0.01f);
        // Dropping font padding lets the text align with surrounding layout edges, without extra
        // ascent or descent space.
        t.setIncludeFontPadding(false);
    }

    public static void subtitle(TextView t) {
        t.setTextSize(12f);
        t.setTextColor(TEXT_DIM);
        t.setIncludeFontPadding(false);
    }

    public static void sectionText(TextView t) {
        t.setTextSize(14f);
        t.setTextColor(TEXT);
        t.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        t.setIncludeFontPadding(false);
    }

    /** list-row primary label */
    public static void rowTitle(TextView t) {
        t.setTextSize(13.5f);
        t.setTextColor(TEXT);
        t.setIncludeFontPadding(false);
    }

    /** list-row caption (sub-labels under titles) */
    public static void rowCaption(TextView t) {
        t.setTextSize(11.5f);
        t.setTextColor(TEXT_DIM);
        t.setIncludeFontPadding(false);
    }

    /** value text in a controls-row value pill */
    public static void valueText(TextView t) {
        t.setTextSize(12.5f);
        t.setTextColor(TEXT);
        t.setIncludeFontPadding(false);
    }

    /** 1px hairline divider view */
    public static void hairline(View v, Context c) {
        v.setBackgroundDrawable(divider(c));
    }

    /** style a Switch with the app's colours: accent track and white thumb when
     *  checked, theme-dependent muted colours otherwise. */
    public static void styleSwitch(Switch s) {
        int onTrack = ACCENT;
        int offTrack = isDark ? 0xFF2A3040 : 0xFFCBD3E1;
        int onThumb = 0xFFFFFFFF;
        int offThumb = isDark ? 0xFF6F7A8E : 0xFFF5F7FB;

        ColorStateList trackTints = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{onTrack, offTrack});

        ColorStateList thumbTints = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{onThumb, offThumb});

        s.setTrackTintList(trackTints);
        s.setThumbTintList(thumbTints);
        s.setSplitTrack(false);      // one continuous pill track
        s.setShowText(false);        // hide default ON/OFF labels
    }

    /** Horizontal page padding that grows on wide screens. Up to 600dp wide it's
     *  0; beyond that the side inset is 35% of the excess width, capped at 96dp. */
    public static int contentSidePadding(Context c) {
        // screenWidthDp is already in dp. For example, 800dp gives 200*0.35=70dp, while 1000dp
        // gives 140 and is capped at 96dp. The cap takes over from about 874dp.
        float w = c.getResources().getConfiguration().screenWidthDp;
        if (w <= 600f) return 0;
        return Math.round(dpf(c, Math.min(96f, (w - 600f) * 0.35f)));
    }

    /**
     * Paint the window chrome to match the active theme. Fill with BG so
     * status/nav blend into the page; flip the icon/foreground contrast to
     * match: dark icons on a light bg, light icons on a dark bg.
     */
    public static void applyBars(Activity a) {
        Window w = a.getWindow();
        w.setStatusBarColor(BG);
        w.setNavigationBarColor(BG);
        View dv = w.getDecorView();
        // Starts from the current flags and toggles only the light-bar bits, so other system UI
        // flags already set on the decor view survive.
        int flags = dv.getSystemUiVisibility();
        if (isDark) {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            // The navigation flag only exists from API 26, hence the guard. The status flag is
            // also cleared outside the guard, so older devices still get it.
            if (Build.VERSION.SDK_INT >= 26)
                flags &= ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                         | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= 26)
                flags |= (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        dv.setSystemUiVisibility(flags);
    }

    public static int alpha(int color, int a) {
        // Replaces the alpha byte and keeps RGB; a is masked to 0..255. For example,
        // alpha(0xFF262B38, 220) gives 0xDC262B38.
        return (color & 0x00FFFFFF) | ((a & 0xFF) << 24);
    }
}
