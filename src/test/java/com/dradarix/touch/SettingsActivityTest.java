/*
 * Drives SettingsActivity under Robolectric and checks what its rows write to Prefs and what other
 * screens do with them. It covers a toggle seen by MainActivity on resume, the keep-alive service
 * and its notification, a clamped stepper, backup export and import through the document picker,
 * the host dialog's port check and the shortcut editor. Each test starts from TestApp.fresh and a
 * new SettingsActivity built in setUp. Rows are found by their title text, and clicks are followed
 * by idling the main looper so posted dialogs, toasts and file work have run before the
 * assertions.
 */
package com.dradarix.touch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application app;
    private SettingsActivity settings;

    @Before public void setUp() {
        app = TestApp.fresh();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** The row whose title is the given text. */
    private View row(Activity a, String title) {
        // The title TextView's grandparent is taken as the row, the view that handles the tap; a
        // title with no match makes find return null and this throws.
        return (View) TestApp.find(a.getWindow().getDecorView(), title).getParent().getParent();
    }

    private void click(View root, String text) {
        TestApp.find(root, text).performClick();
        // Idling runs whatever the click posted, such as a dialog or toast, before the caller
        // inspects it.
        ShadowLooper.idleMainLooper();
    }

    @Test public void aToggledSettingChangesTheGamepadScreenOnResume() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        click(main.get().getWindow().getDecorView(), "设置");
        // The settings button's Intent is recorded by Robolectric rather than launched; the test
        // builds SettingsActivity from that same Intent.
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        row(s, "显示打赏入口").performClick();
        // Pausing and resuming makes MainActivity read its settings again; btnDonate, visible
        // before the toggle, is GONE after it.
        main.pause().resume();
        assertEquals(View.GONE, ((View) ReflectionHelpers.getField(main.get(), "btnDonate")).getVisibility());

        row(s, "后台保活").performClick();
        assertTrue(Prefs.keepAlive(app));
        // Turning keep-alive on both stores the pref and starts KeepAliveService, which the
        // application shadow records.
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test public void tappingTheKeepAliveNotificationBringsBackTheMainScreen() throws Exception {
        // startCommand(0, 1) passes no flags and start id 1, enough for the service to post its
        // foreground notification.
        KeepAliveService svc = Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1).get();
        shadowOf(svc).getLastForegroundNotification().contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // REORDER_TO_FRONT brings an existing MainActivity in the task forward instead of stacking
        // a new one.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test public void steppedValuesKeepToTheirRange() {
        View sens = row(settings, "触摸板灵敏度");
        float start = Prefs.touchpadSens(app);
        TestApp.find(sens, "+").performClick();
        // Each + adds 0.1, so the default 1.5 becomes 1.6.
        assertEquals(start + 0.1f, Prefs.touchpadSens(app), 1e-4);
        for (int i = 0; i < 60; i++) TestApp.find(sens, "+").performClick();
        // Sixty more steps, 6.0 in all, overshoot any start near the default, so the value is held
        // at the upper bound 4 and the label reads 4.0×.
        assertEquals(4f, Prefs.touchpadSens(app), 1e-4);
        assertNotNull(TestApp.find(sens, "4.0×"));
    }

    /** Runs the picker step of export or import with the given document as the user's choice. */
    private void pickFile(String button, Uri doc) {
        click(settings.getWindow().getDecorView(), button);
        // The export or import button starts the system picker for a result; the recorded request
        // is answered as if the user chose doc.
        ShadowActivity.IntentForResult req = shadowOf(settings).getNextStartedActivityForResult();
        shadowOf(settings).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(doc));
        ShadowLooper.idleMainLooper();
    }

    @Test public void anExportedBackupRestoresTheSettingsAndAForeignFileIsRefused() {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        Uri doc = Uri.parse("content://documents/backup.json");
        // The shadow resolver hands out this stream for doc, so the exported bytes land in saved.
        shadowOf(app.getContentResolver()).registerOutputStream(doc, saved);
        Prefs.setTouchpadSens(app, 2.5f);
        Prefs.setTurboHz(app, 12);
        Prefs.setCustomShortcuts(app, "复制|Ctrl+C");
        pickFile("导出设置", doc);
        assertEquals(app.getString(R.string.ok_export), ShadowToast.getTextOfLatestToast());

        Prefs.setTouchpadSens(app, 1f);
        Prefs.setTurboHz(app, 3);
        Prefs.setCustomShortcuts(app, "");
        // Import reads back exactly the bytes export wrote.
        shadowOf(app.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream(saved.toByteArray()));
        pickFile("导入设置", doc);
        assertEquals(app.getString(R.string.ok_import), ShadowToast.getTextOfLatestToast());
        assertEquals(2.5f, Prefs.touchpadSens(app), 0);
        assertEquals(12, Prefs.turboHz(app));
        // Shortcuts come back as one entry per stored line.
        assertArrayEquals(new String[] {"复制|Ctrl+C"}, Prefs.customShortcuts(app));

        Uri foreign = Uri.parse("content://documents/other.json");
        shadowOf(app.getContentResolver()).registerInputStream(foreign,
                new ByteArrayInputStream("{\"values\":{}}".getBytes(StandardCharsets.UTF_8)));
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        pickFile("导入设置", foreign);
        // JSON holding only an empty values object is refused as not a backup, and the sensitivity
        // keeps its imported 2.5.
        assertEquals(app.getString(R.string.err_not_backup), ShadowToast.getTextOfLatestToast());
        assertEquals(2.5f, Prefs.touchpadSens(app), 0);
    }

    @Test public void theHostDialogRefusesABadPort() {
        row(settings, "电脑地址（局域网）").performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        View root = d.getWindow().getDecorView();
        // The port field is found by the current port text, and the host field is the first child
        // of its parent.
        View port = TestApp.find(root, String.valueOf(Prefs.netPort(app)));
        ViewGroup fields = (ViewGroup) port.getParent();
        ((EditText) fields.getChildAt(0)).setText("10.0.0.9");
        ((EditText) port).setText("70000");
        click(root, "保存");
        // 70000 is above 65535, the highest UDP port; the error toast shows, the dialog stays open
        // and nothing is saved, so the host is still unset.
        assertEquals(app.getString(R.string.err_bad_port), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertEquals("", Prefs.netHost(app));

        ((EditText) port).setText("9000");
        click(root, "保存");
        assertFalse(d.isShowing());
        // A valid port saves host and port together and closes the dialog; the row's summary then
        // reads host : port.
        assertEquals("10.0.0.9", Prefs.netHost(app));
        assertEquals(9000, Prefs.netPort(app));
        assertNotNull(TestApp.find(settings.getWindow().getDecorView(), "10.0.0.9 : 9000"));
    }

    @Test public void theShortcutEditorSavesOneShortcutPerLine() {
        row(settings, "自定义快捷键").performClick();
        ShadowLooper.idleMainLooper();
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ViewGroup box = (ViewGroup) TestApp.find(root, "自定义快捷键").getParent();
        // The editor's text field is the first child of the box's second child; each line of its
        // text becomes one shortcut.
        EditText e = (EditText) ((ViewGroup) box.getChildAt(1)).getChildAt(0);
        e.setText("撤销|Ctrl+Z\n全选|Ctrl+A");
        click(root, "保存");
        assertEquals(app.getString(R.string.shortcuts_saved), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[] {"撤销|Ctrl+Z", "全选|Ctrl+A"}, Prefs.customShortcuts(app));
    }
}
