/*
 * SDK differences in one place: how KeepAliveService is started and which window type the
 * overlay uses.
 */
package com.dradarix.touch;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.WindowManager;

public final class Compat {
    private Compat() {}

    /** From API 26 a background start must be a foreground-service start. */
    public static void startKeepAlive(Context c) {
        Intent i = new Intent(c, KeepAliveService.class);
        if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i); else c.startService(i);
    }

    @SuppressWarnings("deprecation")
    public static int overlayType() {
        return Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
    }
}
