/*
 * Not yet written (issue 12): only a title and a back button, so the screens that open it build
 * and run.
 */
package com.dradarix.touch;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class SupportActivity extends Activity {
    @Override protected void onCreate(Bundle si) {
        super.onCreate(si);
        Ui.applyActivityTheme(this);
        TextView t = new TextView(this);
        t.setText(getString(R.string.btn_back));
        Ui.title(t);
        t.setOnClickListener(v -> finish());
        setContentView(t);
    }
}
