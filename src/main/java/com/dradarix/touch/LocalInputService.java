/*
 * The app's accessibility service, turned on by the user in the system's accessibility settings
 * and declared in the manifest with R.xml.accessibility_service_config (canPerformGestures). It
 * reads nothing from the screen; while connected it is published in the static active field so
 * LocalInput can dispatch gestures through it when Shizuku is not granted.
 */
package com.dradarix.touch;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

public class LocalInputService extends AccessibilityService {
    /** The connected service, or null while the user has not turned it on. */
    static volatile LocalInputService active;

    @Override protected void onServiceConnected() {
        super.onServiceConnected();
        active = this;
    }

    @Override public boolean onUnbind(Intent intent) {
        if (active == this) active = null;
        return super.onUnbind(intent);
    }

    @Override public void onDestroy() {
        if (active == this) active = null;
        super.onDestroy();
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {}
    @Override public void onInterrupt() {}
}
