/*
 * The support page that MainActivity's 打赏 button opens: the QR code of the chosen way to tip
 * (Alipay or WeChat, switched by a segmented control and remembered with Prefs.setDonateMethod),
 * and the user group's hint with a button that opens the group's invite link.
 */
package com.dradarix.touch;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 打赏页：支付宝 / 微信收款码切换，并显示交流群入口。
 */
public class SupportActivity extends Activity {
    /** Placeholder: the group's real invite link is the maker's and is not in this source. */
    static final String GROUP_URL = "https://example.com/group";
    /** Indexed by Prefs.donateMethod: 0 Alipay, 1 WeChat. */
    private static final int[] QR = { R.drawable.donate_alipay, R.drawable.donate_wechat };

    private final Button[] methods = new Button[2];
    private ImageView qr;

    private int dp(int v) { return Math.round(Ui.dpf(this, v)); }

    @Override protected void onCreate(Bundle si) {
        super.onCreate(si);
        Ui.applyActivityTheme(this);
        LinearLayout root = Ui.screen(this, getString(R.string.btn_donate));

        LinearLayout seg = new LinearLayout(this);
        seg.setBackgroundDrawable(Ui.segContainer(this));
        String[] names = { "支付宝", "微信" };
        for (int i = 0; i < names.length; i++) {
            final int m = i;
            methods[i] = Ui.ghostButton(this, names[i], v -> { Prefs.setDonateMethod(this, m); show(); });
            methods[i].setBackgroundDrawable(Ui.segButton(this));
            seg.addView(methods[i], new LinearLayout.LayoutParams(0, dp(36), 1f));
        }
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, -2);
        slp.topMargin = dp(16);
        root.addView(seg, slp);

        qr = new ImageView(this);
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qr.setAdjustViewBounds(true);
        LinearLayout.LayoutParams qlp = new LinearLayout.LayoutParams(-1, 0, 1f);
        qlp.topMargin = qlp.bottomMargin = dp(16);
        root.addView(qr, qlp);

        LinearLayout group = new LinearLayout(this);
        group.setGravity(Gravity.CENTER_VERTICAL);
        group.setBackgroundDrawable(Ui.card(this));
        group.setPadding(dp(14), dp(12), dp(12), dp(12));
        TextView hint = new TextView(this);
        hint.setText(getString(R.string.ext_group_hint));
        Ui.rowCaption(hint);
        group.addView(hint, new LinearLayout.LayoutParams(0, -2, 1f));
        Button open = Ui.ghostButton(this, getString(R.string.ext_group_open), v -> openGroup());
        open.setBackgroundDrawable(Ui.primaryBtn(this));
        open.setTextColor(0xFFFFFFFF);
        group.addView(open, new LinearLayout.LayoutParams(-2, dp(36)));
        root.addView(group);

        setContentView(root);
        Ui.applyBars(this);
        show();
    }

    /** Shows the remembered method's QR code and marks its segment. */
    private void show() {
        int m = Prefs.donateMethod(this);
        qr.setImageResource(QR[m]);
        for (int i = 0; i < methods.length; i++) methods[i].setSelected(i == m);
    }

    private void openGroup() {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GROUP_URL))); }
        catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.err_launch_failed), Toast.LENGTH_SHORT).show();
        }
    }
}
