/*
 * Checks at runtime whether the app's own signing certificate passes a comparison done in a native
 * library, and reports any failure through logcat and a Toast. verify loads the library, reads the
 * first signature of this package, stores it in lastSig and records a failure reason in err. guard
 * runs verify and then reads err and lastSig, so both fields must be read right after verify sets
 * them.
 */
package com.dradarix.touch;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

/**
 * 运行时签名校验：校验 APK 签名，比对逻辑在 native 库中。
 */
public final class SigCheck {
    private SigCheck() {}

    /**
     * 0 means no failure, 1 means loading the library or reading the signature threw, and 2 means
     * the native check returned false.
     */
    private static int err;

    /** 对 PackageInfo 的第一个签名字节数组做校验。 */
    public static boolean verify(Context ctx) {
        err = 0;
        try {
            System.loadLibrary("pocketpad");
            byte[] sig = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), PackageManager.GET_SIGNATURES)
                    .signatures[0].toByteArray();
            // 记录签名供失败提示
            lastSig = sig;
            boolean ok = check(sig);
            if (!ok) err = 2;
            return ok;
        } catch (Throwable t) {
            err = 1;
            return false;
        }
    }

    private static byte[] lastSig;

    public static String probeSafe(byte[] sig) {
        try { return probe(sig); }
        catch (Throwable t) { return ""; }
    }

    /**
     * 校验未通过时把失败原因写入 logcat（tag UNSIGNED）并 Toast 提示。
     */
    public static void guard(Activity a) {
        if (verify(a)) return;
        String msg = err == 1 ? "校验异常：原生库未加载"
                   : err == 2 ? "签名不匹配 " + probeSafe(lastSig)
                   : "签名校验未通过";
        Log.e("UNSIGNED", msg);
        try { Toast.makeText(a, msg, Toast.LENGTH_LONG).show(); }
        catch (Throwable ignored) {}
    }

    // ---- JNI ----
    private static native boolean check(byte[] cert);
    private static native String probe(byte[] cert);
}
