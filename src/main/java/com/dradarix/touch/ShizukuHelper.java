/*
 * Wraps the Shizuku client library so callers get integer status codes and plain callbacks instead
 * of exceptions. status() combines binder availability and permission into NONE, NO_PERM or
 * GRANTED. requestPermission opens the grant dialog, and its answer arrives through the listener
 * registered with addPermissionResultListener. Each listener kind is held in a single static slot,
 * so registering again replaces the slot and only the newest adapter can be removed later.
 */
package com.dradarix.touch;

import android.content.Context;
import android.content.pm.PackageManager;

import rikka.shizuku.Shizuku;

/**
 * Shizuku 状态查询、授权请求与监听器注册的薄封装；所有 Shizuku 调用的异常均被吞掉。
 */
public final class ShizukuHelper {
    private ShizukuHelper() {}

    public static final String SHIZUKU_PKG = "moe.shizuku.privileged.api";
    public static final int NONE = 0;
    public static final int NO_PERM = 1;
    public static final int GRANTED = 2;

    /** Shizuku App 是否已安装（不论是否在运行）。 */
    public static boolean isInstalled(Context ctx) {
        try {
            // getPackageInfo throws when the package is absent, and the catch turns that into
            // false; flag 0 requests no extra package details.
            ctx.getPackageManager().getPackageInfo(SHIZUKU_PKG, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Shizuku 当前绑定 + 授权状态。 */
    public static int status() {
        try {
            // A missing or dead binder is reported as NONE before any permission check, because
            // the permission query goes through the binder.
            if (!Shizuku.pingBinder()) return NONE;
            return Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED ? GRANTED : NO_PERM;
        } catch (Throwable t) {
            return NONE;
        }
    }

    /** 触发 Shizuku 授权弹窗。结果经 addRequestPermissionResultListener 异步回调。 */
    public static void requestPermission(int requestCode) {
        try { Shizuku.requestPermission(requestCode); } catch (Throwable ignored) {}
    }

    public interface BinderListener { void onBinderReceived(); }
    public interface PermResultListener { void onResult(int requestCode, int grantResult); }

    private static volatile Shizuku.OnBinderReceivedListener binderListenerRef;
    private static volatile Shizuku.OnRequestPermissionResultListener permListenerRef;

    public static void addBinderListener(BinderListener l) {
        try {
            // The adapter lambda is stored so that the exact same object can be handed to
            // removeBinderListener later.
            binderListenerRef = () -> l.onBinderReceived();
            Shizuku.addBinderReceivedListenerSticky(binderListenerRef);
        } catch (Throwable ignored) {}
    }

    public static void removeBinderListener() {
        // The field is copied to a local and cleared first, so a second call finds null and does
        // nothing.
        Shizuku.OnBinderReceivedListener ref = binderListenerRef;
        binderListenerRef = null;
        if (ref != null) try { Shizuku.removeBinderReceivedListener(ref); } catch (Throwable ignored) {}
    }

    public static void addPermissionResultListener(PermResultListener l) {
        try {
            permListenerRef = (req, result) -> l.onResult(req, result);
            Shizuku.addRequestPermissionResultListener(permListenerRef);
        } catch (Throwable ignored) {}
    }

    public static void removePermissionResultListener() {
        Shizuku.OnRequestPermissionResultListener ref = permListenerRef;
        permListenerRef = null;
        if (ref != null) try { Shizuku.removeRequestPermissionResultListener(ref); } catch (Throwable ignored) {}
    }

}
