/*
 * Checks the keyboard page's presets and the shortcut parser behind them. The first test opens
 * KeyboardPadActivity with the Bluetooth HID shadow connected. It switches presets through the
 * 切换预设 dialog and compares the reports that each shortcut tap sends. The second test calls
 * KeyMap.parseShortcut directly and checks the modifier and key pair, or the null, that it
 * returns.
 */
package com.dradarix.touch;

import android.app.AlertDialog;
import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HidDeviceShadow.class)
public class KeyboardPresetTest {
    /**
     * Set by the first test; tap() reads both fields, so it can only be used after they are set.
     */
    private View root;
    private HidDeviceShadow bt;

    /** Picks the named row in the 切换预设 dialog, taps the shortcut with the given title and gives
     *  the first three bytes (modifiers, reserved, first key) of each report that the tap sent. */
    private List<String> tap(String preset, String title) {
        TestApp.find(root, "切换预设").performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < d.getListView().getCount(); i++)
            if (preset.equals(d.getListView().getItemAtPosition(i).toString())) shadowOf(d).clickOnItem(i);
        // Reports from opening the dialog or switching presets are cleared, so only the shortcut's
        // own reports are counted.
        bt.reports.clear();
        TestApp.find(root, title).performClick();
        // A second of looper time lets any later key-ups or following typed letters go out before
        // the reports are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        List<String> sent = new ArrayList<>();
        for (byte[] r : bt.reports) sent.add(Arrays.toString(Arrays.copyOf(r, 3)));
        return sent;
    }

    @Test public void presetLettersModifiersAndTypedAliasesSendWhatTheySay() {
        Application app = TestApp.fresh();
        bt = HidDeviceShadow.install(app);
        // One entry in title|shortcut form whose shortcut names a key the parser does not know.
        Prefs.setCustomShortcuts(app, "坏的|Ctrl+Foo");
        root = Robolectric.buildActivity(KeyboardPadActivity.class).setup().get().getWindow().getDecorView();
        bt.connectHost();
        // W (0x1A) without Shift, Shift alone, and the alias CO typed as c (0x06) then o (0x12).
        assertEquals(Arrays.asList("[0, 0, 26]", "[0, 0, 0]"), tap("WASD 游戏", "前进"));
        // Byte 0 is 2, the Shift bit, with no key, then all keys up.
        assertEquals(Arrays.asList("[2, 0, 0]", "[0, 0, 0]"), tap("WASD 游戏", "疾跑"));
        assertEquals(Arrays.asList("[0, 0, 6]", "[0, 0, 0]", "[0, 0, 18]", "[0, 0, 0]"), tap("AutoCAD", "复制"));

        // The bad shortcut sends nothing, and the error toast quotes its shortcut text.
        assertTrue(tap("自定义快捷键", "坏的").isEmpty());
        assertEquals(app.getString(R.string.err_shortcut_parse, "Ctrl+Foo"), ShadowToast.getTextOfLatestToast());
    }

    @Test public void shortcutsParseToModifierAndKey() {
        assertArrayEquals(new int[] { 0, 0x1A }, KeyMap.parseShortcut("W"));
        // ? is the shifted slash key, so Shift comes back together with usage 0x38.
        assertArrayEquals(new int[] { KeyMap.MOD_LSHIFT, 0x38 }, KeyMap.parseShortcut("?"));
        assertArrayEquals(new int[] { KeyMap.MOD_LCTRL | KeyMap.MOD_LSHIFT, 0x16 }, KeyMap.parseShortcut("Ctrl+Shift+S"));
        // After Ctrl+, the remaining + is the key itself, usage 0x2E.
        assertArrayEquals(new int[] { KeyMap.MOD_LCTRL, 0x2E }, KeyMap.parseShortcut("Ctrl++"));
        // Modifiers alone give key 0.
        assertArrayEquals(new int[] { KeyMap.MOD_LCTRL, 0 }, KeyMap.parseShortcut("Ctrl"));
        assertArrayEquals(new int[] { KeyMap.MOD_LCTRL | KeyMap.MOD_LALT, 0 }, KeyMap.parseShortcut("Ctrl+Alt"));
        // CO is not a single key name, so the parser returns null; the page types such aliases
        // letter by letter instead, as the first test shows.
        assertNull(KeyMap.parseShortcut("CO"));
        assertNull(KeyMap.parseShortcut("Ctrl+Foo"));
        assertNull(KeyMap.parseShortcut("Foo+S"));
    }
}
