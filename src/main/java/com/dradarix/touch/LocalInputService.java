/*
 * Not yet written (issue 9): the accessibility service that LocalInput will inject gestures
 * through; declared in the manifest with R.xml.accessibility_service_config.
 */
package com.dradarix.touch;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

public class LocalInputService extends AccessibilityService {
    @Override public void onAccessibilityEvent(AccessibilityEvent event) {}
    @Override public void onInterrupt() {}
}
