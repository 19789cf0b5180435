/*
 * Builds a read-only statistics screen entirely in code. A top bar holds a back button that
 * finishes the activity. Below it, a scrolling list shows one card per day for the last fourteen
 * days, newest first, followed by a footer with fourteen-day totals. Each card reads four counters
 * from Stats and dims its text when all of them are zero. Connection time is stored in seconds and
 * formatted with fmtDur.
 */
package com.dradarix.touch;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 使用统计页面——最近 14 天按日显示四项累计（连接时长 / 按键 / 滑动 / 打字）。
 * 数据来自 Stats（SharedPreferences），本页只读。
 */
public class StatsActivity extends Activity {

    /**
     * Converts dp to whole pixels by rounding the float that Ui.dpf returns.
     */
    private int dp(int v) { return Math.round(Ui.dpf(this, v)); }

    @Override protected void onCreate(Bundle si) {
        super.onCreate(si);
        Ui.applyActivityTheme(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The theme's side padding is added to 18 dp on both the left and right edges.
        int d = dp(18) + Ui.contentSidePadding(this);
        root.setPadding(d, dp(16), d, dp(14));
        root.setBackgroundDrawable(Ui.bgGradient(this));

        // ── 顶栏 ──
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);

        Button back = new Button(this);
        back.setText(getString(R.string.btn_back));
        // 回退按钮 small text + 自适应宽度
        back.setTextSize(12.5f);
        back.setAllCaps(false);
        back.setIncludeFontPadding(false);
        // Both the TextView minimum width and the View minimum width are set to zero, so the
        // button shrinks to its text plus 16 dp of padding on each side.
        back.setMinWidth(0);
        back.setMinimumWidth(0);
        back.setPadding(dp(16), 0, dp(16), 0);
        back.setBackgroundDrawable(Ui.ghostBtn(this));
        back.setTextColor(Ui.TEXT);
        LinearLayout.LayoutParams bbh = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(38));
        top.addView(back, bbh);

        // 标题单行省略避免换两行
        TextView title = new TextView(this);
        title.setText("使用统计");
        Ui.title(title);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(dp(14), 0, 0, 0);
        // Zero width with weight 1 gives the title all the space left after the back button;
        // together with the single-line and end-ellipsis settings, this keeps a long title on one
        // line.
        top.addView(title, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(top, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });

        // ── 列表 ──
        ScrollView sv = new ScrollView(this);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        sv.addView(list);
        // Zero height with weight 1 lets the scroll view fill whatever height remains below the
        // top bar.
        root.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        // lastDays returns the oldest day first, so the loop runs backward to put today at the
        // top.
        String[] days = Stats.lastDays(14);
        // Presses still held in memory are written first, so the last few seconds are counted.
        Stats.flushPending();
        // 最新（今天）在顶部
        int totalC = 0, totalB = 0, totalS = 0, totalK = 0;
        for (int i = days.length - 1; i >= 0; i--) {
            String day = days[i];
            int c = Stats.get(this, day, "conn");
            int b = Stats.get(this, day, "btn");
            int s = Stats.get(this, day, "swipe");
            int k = Stats.get(this, day, "key");
            // The totals cover only the fourteen days shown, even though Stats keeps up to thirty.
            totalC += c; totalB += b; totalS += s; totalK += k;

            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(16), dp(14), dp(16), dp(14));
            card.setBackgroundDrawable(Ui.card(this));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(10);
            list.addView(card, lp);

            boolean hasData = c > 0 || b > 0 || s > 0 || k > 0;

            // 日期标题：今天加 (今天) 角标
            TextView hd = new TextView(this);
            // substring(5) drops the year and hyphen from yyyy-MM-dd, leaving month-day, which is
            // followed by the weekday label.
            hd.setText(day.substring(5) + " " + Stats.weekday(day)
                    + (day.equals(Stats.today()) ? "（今天）" : ""));
            hd.setTextSize(14.5f);
            hd.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            hd.setIncludeFontPadding(false);
            hd.setTextColor(hasData ? Ui.TEXT : Ui.TEXT_DIM);
            card.addView(hd);

            TextView rows = new TextView(this);
            rows.setText("连接 " + fmtDur(c)
                    + " · 按键 " + b + " 次"
                    + " · 滑动 " + s + " 次"
                    + " · 打字 " + k + " 次");
            rows.setTextSize(12f);
            rows.setTextColor(hasData ? Ui.ACCENT_TEXT : Ui.TEXT_MUTED);
            rows.setLineSpacing(dp(3), 1f);
            rows.setPadding(0, dp(6), 0, 0);
            rows.setIncludeFontPadding(false);
            card.addView(rows);
        }

        TextView foot = new TextView(this);
        foot.setText("合计：" + fmtDur(totalC) + " · 按键 " + totalB + " 次"
                + " · 滑动 " + totalS + " 次 · 打字 " + totalK + " 次"
                + "\n统计随应用本地保存，仅保存在本机，不上传。");
        foot.setTextSize(12f);
        foot.setTextColor(Ui.TEXT_MUTED);
        foot.setLineSpacing(dp(4), 1f);
        foot.setPadding(dp(4), dp(16), dp(4), dp(8));
        list.addView(foot);
    }

    /**
     * Under 60 seconds shows "<1 分钟", under an hour shows whole minutes, and longer times show
     * hours plus leftover minutes. For example, 3725 s gives m = 62, h = 1 and mm = 2, so the
     * result is "1 小时 2 分". Exactly 3600 s gives "1 小时 " with no minutes part.
     */
    private static String fmtDur(int sec) {
        // Zero and negative inputs both show as 0 minutes.
        if (sec <= 0) return "0 分钟";
        int m = sec / 60;
        if (m < 1) return "<1 分钟";
        if (m < 60) return m + " 分钟";
        int h = m / 60;
        int mm = m % 60;
        return h + " 小时 " + (mm > 0 ? (mm + " 分") : "");
    }
}
