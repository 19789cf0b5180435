/*
 * The README's start: runs the app from its launcher as Android would, under Robolectric, prints
 * the views on the screen and saves it as target/launcher.png. Left out of the normal test run;
 * start it with: mvn -q test -Dtest=StartApp
 */
package com.dradarix.touch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * NATIVE graphics mode renders with real Android graphics, so drawing the decor view puts real
 * pixels in the PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test public void start() throws Exception {
        // The same MAIN/LAUNCHER intent a home screen sends, addressed to LauncherActivity in the
        // app's package.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.dradarix.touch", LauncherActivity.class.getName());
        Activity a = Robolectric.buildActivity(LauncherActivity.class, main).setup().get();
        // Runs posted work so the screen has settled before it is printed and drawn.
        ShadowLooper.idleMainLooper();
        View root = a.getWindow().getDecorView();
        print(root, "");
        // The bitmap matches the laid-out decor view; a width or height of zero would make
        // createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            // PNG is lossless, so the quality 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved as target/launcher.png");
    }

    private static void print(View v, String indent) {
        // GONE and INVISIBLE views are skipped together with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        // Each line gives the class name, quoted text for TextView and its subclasses, position
        // relative to the parent and size in pixels; children indent two spaces deeper.
        System.out.println(indent + v.getClass().getSimpleName() + text + " [" + v.getLeft() + "," + v.getTop()
                + " " + v.getWidth() + "x" + v.getHeight() + "]");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
