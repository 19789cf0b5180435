/*
 * Square launch button with white 28sp text and a two-state gradient background. The constructor
 * styles it once and calls refresh, which rebuilds the background from Ui colours and needs
 * calling again after a theme change. onMeasure forces equal sides, capped from the display size
 * and floored at a fixed minimum.
 */
package com.dradarix.touch;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.Button;

/**
 * “启动”按钮：正方形、白字、渐变背景，按下与默认两种状态各用一套渐变。
 */
public class LaunchButton extends Button {

    public LaunchButton(Context context) {
        super(context);
        setAllCaps(false);
        setIncludeFontPadding(false);
        setSingleLine(true);
        setGravity(Gravity.CENTER);
        setTextSize(28);
        setTextColor(0xFFFFFFFF);
        // Elevation is 6dp converted through Ui.dpf.
        setElevation(dp(6));
        refresh();
    }

    /** 按当前主题重新刷背景（主题切换后调用） */
    public void refresh() {
        Context ctx = getContext();
        StateListDrawable sd = new StateListDrawable();

        // The stroke is at least one pixel even when dp(1) rounds to zero on low-density screens.
        int sw = Math.max(1, Math.round(dp(1)));

        // 按下态
        GradientDrawable pressed = Ui.gradient(ctx,
                Ui.shade(Ui.ACCENT, 0.62f),
                Ui.shade(Ui.ACCENT2, 0.48f),
                16);
        pressed.setStroke(sw, Ui.ACCENT);

        // 默认态：描边混入线条色
        GradientDrawable normal = Ui.gradient(ctx,
                Ui.shade(Ui.ACCENT, 0.72f),
                Ui.shade(Ui.ACCENT2, 0.55f),
                16);
        normal.setStroke(sw, Ui.mix(Ui.LINE, Ui.ACCENT, 0.34f));

        // The pressed state is added before the empty-state catch-all, because StateListDrawable
        // uses the first matching entry.
        sd.addState(new int[]{android.R.attr.state_pressed}, pressed);
        sd.addState(new int[]{}, normal);

        setBackgroundDrawable(sd);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an UNSPECIFIED spec the size can be 0; that side then falls back to the size super
        // measured.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The incoming sizes become AT_MOST bounds, so super measures the text without exceeding
        // the offered space; an UNSPECIFIED side stays unbounded.
        super.onMeasure(
                MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? widthMeasureSpec
                        : MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? heightMeasureSpec
                        : MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
        );

        int measuredWidth = width > 0 ? width : getMeasuredWidth();
        int measuredHeight = height > 0 ? height : getMeasuredHeight();
        int side = Math.min(measuredWidth, measuredHeight);

        // If both sizes resolve to 0, the smaller measured side is used before the clamps.
        if (side <= 0) {
            side = Math.min(getMeasuredWidth(), getMeasuredHeight());
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int minDisplayEdge = Math.min(dm.widthPixels, dm.heightPixels);
        // The cap keeps 96dp clear of the display's shorter edge; for example, at a 3x density on
        // 1080x2340 it is 1080-288=792, so a 900px side becomes 792.
        int maxSide = minDisplayEdge - Math.round(dp(96));

        if (maxSide > 0 && side > maxSide) {
            side = maxSide;
        }

        // The minimum is applied after the cap, so 120dp wins when the two conflict, such as on a
        // display where maxSide falls below it.
        int minSide = Math.round(dp(120));
        if (side < minSide) {
            side = minSide;
        }

        setMeasuredDimension(side, side);
    }

    private float dp(float v) { return Ui.dpf(getContext(), v); }
}
