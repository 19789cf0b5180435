/*
 * Presents the phone to a computer as a Bluetooth HID device whose report layout follows the
 * current mode: 1 is a gamepad, 2 a touchpad and any other nonzero value a keyboard. start() asks
 * for the HID_DEVICE profile proxy, onServiceConnected stores it and calls registerCurrent(), and
 * the registration callback then tracks the registered flag and the connected host. Reports go out
 * only while the proxy, registration and host are all present. One retry runnable on mainHandler,
 * guarded by retryQueued, either re-registers or rebuilds the proxy when registration fails or the
 * host drops, but only with connType CONN_BLUETOOTH and auto-reconnect on.
 */
package com.dradarix.touch;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHidDevice;
import android.bluetooth.BluetoothHidDeviceAppSdpSettings;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;

@SuppressWarnings("deprecation")
public class HidManagerBt extends HidManager {

    /**
     * After the fifth attempt retryRun stops posting itself; a later run queued by ensureRetry
     * while the count is still five only emits the give-up message.
     */
    private static final int MAX_REATTEMPTS = 5;

    /**
     * Null when the system has no Bluetooth service or adapter; hasBluetooth, bluetoothEnabled and
     * start test this before any adapter call.
     */
    private final BluetoothAdapter adapter;

    // 三种独立的 HID 报告描述符
    static final byte[] GAMEPAD_DESCRIPTOR = {
            (byte)0x05, (byte)0x01, (byte)0x09, (byte)0x05, (byte)0xA1, (byte)0x01,        // 用法页(Generic Desktop) + 用法(Game Pad) + 集合
            (byte)0x05, (byte)0x09, (byte)0x19, (byte)0x01, (byte)0x29, (byte)0x10, (byte)0x15, (byte)0x00, (byte)0x25, (byte)0x01, (byte)0x75, (byte)0x01, (byte)0x95, (byte)0x10, (byte)0x81, (byte)0x02,
            (byte)0x05, (byte)0x01, (byte)0x09, (byte)0x39, (byte)0x15, (byte)0x00, (byte)0x25, (byte)0x07, (byte)0x75, (byte)0x04, (byte)0x95, (byte)0x01, (byte)0x81, (byte)0x42,
            (byte)0x75, (byte)0x04, (byte)0x95, (byte)0x01, (byte)0x81, (byte)0x03, (byte)0x09, (byte)0x30, (byte)0x09, (byte)0x31, (byte)0x09, (byte)0x32, (byte)0x09, (byte)0x35, (byte)0x15, (byte)0x81, (byte)0x25, (byte)0x7F, (byte)0x75, (byte)0x08, (byte)0x95, (byte)0x04, (byte)0x81, (byte)0x02,
            (byte)0xC0
    };
    /**
     * registerCurrent uses this layout for mode 3 and for any nonzero mode other than 1 and 2.
     */
    static final byte[] KEYBOARD_DESCRIPTOR = {
            (byte)0x05, (byte)0x01, (byte)0x09, (byte)0x06, (byte)0xA1, (byte)0x01,
            (byte)0x05, (byte)0x07, (byte)0x19, (byte)0xE0, (byte)0x29, (byte)0xE7, (byte)0x15, (byte)0x00, (byte)0x25, (byte)0x01, (byte)0x75, (byte)0x01, (byte)0x95, (byte)0x08, (byte)0x81, (byte)0x02,
            (byte)0x95, (byte)0x01, (byte)0x75, (byte)0x08, (byte)0x81, (byte)0x01,
            (byte)0x95, (byte)0x06, (byte)0x75, (byte)0x08, (byte)0x15, (byte)0x00, (byte)0x25, (byte)0x65, (byte)0x05, (byte)0x07, (byte)0x19, (byte)0x00, (byte)0x29, (byte)0x65, (byte)0x81, (byte)0x00,
            (byte)0x95, (byte)0x05, (byte)0x75, (byte)0x01, (byte)0x05, (byte)0x08, (byte)0x19, (byte)0x01, (byte)0x29, (byte)0x05, (byte)0x91, (byte)0x02,
            (byte)0x95, (byte)0x01, (byte)0x75, (byte)0x03, (byte)0x91, (byte)0x01,
            (byte)0xC0
    };
    /**
     * registerCurrent uses this layout with the mouse subclass when mode is 2.
     */
    static final byte[] MOUSE_DESCRIPTOR = {
            (byte)0x05, (byte)0x01, (byte)0x09, (byte)0x02, (byte)0xA1, (byte)0x01,
            (byte)0x09, (byte)0x01, (byte)0xA1, (byte)0x00, (byte)0x05, (byte)0x09, (byte)0x19, (byte)0x01, (byte)0x29, (byte)0x03, (byte)0x15, (byte)0x00, (byte)0x25, (byte)0x01, (byte)0x75, (byte)0x01, (byte)0x95, (byte)0x03, (byte)0x81, (byte)0x02,
            (byte)0x75, (byte)0x05, (byte)0x95, (byte)0x01, (byte)0x81, (byte)0x03,
            (byte)0x05, (byte)0x01, (byte)0x09, (byte)0x30, (byte)0x09, (byte)0x31, (byte)0x15, (byte)0x81, (byte)0x25, (byte)0x7F, (byte)0x75, (byte)0x08, (byte)0x95, (byte)0x02, (byte)0x81, (byte)0x06,
            (byte)0x09, (byte)0x38, (byte)0x15, (byte)0x81, (byte)0x25, (byte)0x7F, (byte)0x75, (byte)0x08, (byte)0x95, (byte)0x01, (byte)0x81, (byte)0x06,
            (byte)0xC0, (byte)0xC0
    };

    /**
     * Null until onServiceConnected delivers the proxy, and again after stop or a service
     * disconnect.
     */
    private BluetoothHidDevice hidDevice;
    /**
     * Set only on STATE_CONNECTED; cleared on disconnect, cable unplug, unregistration and stop,
     * so sendReport stops without one.
     */
    private BluetoothDevice host;

    private boolean registered = false;
    private boolean connecting = false;
    private int reAttempts = 0;
    /**
     * True while a retryRun is posted, so ensureRetry does not queue a second copy; every run
     * clears it first.
     */
    private volatile boolean retryQueued = false;
    /**
     * elapsedRealtime at connection time; 0 means no connection is being timed.
     */
    private long connStart = 0;
    private Vibrator vibrator;
    private long lastRumble = 0;
    public boolean profileReady = false;

    /** 蓝牙 HID 代理是否已经就绪 */
    @Override public boolean isProfileReady() { return profileReady; }

    /** 是否正在建立蓝牙 HID 代理 */
    @Override public boolean isProfileConnecting() { return connecting; }

    @SuppressWarnings("deprecation")
    public HidManagerBt(Context ctx, Listener listener) {
        super(ctx, listener);
        BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        // getSystemService may return null, in which case adapter stays null and start only
        // reports that Bluetooth is missing.
        this.adapter = bm == null ? null : bm.getAdapter();
    }

    @Override public boolean hasBluetooth() { return adapter != null; }
    @Override public boolean bluetoothEnabled() { return adapter != null && adapter.isEnabled(); }

    @Override
    public void start() {
        if (adapter == null) {
            emit("本机没有蓝牙适配器，蓝牙 HID 用不了；可在「连接」里改选局域网 WiFi。");
            return;
        }
        if (!adapter.isEnabled()) {
            emit(context.getString(R.string.err_bt_off));
            return;
        }
        // A proxy request already pending or a proxy already held makes a second request
        // pointless.
        if (connecting || hidDevice != null) return;
        // Set before the asynchronous request and cleared in onServiceConnected, so retryRun does
        // not call start again meanwhile.
        connecting = true;
        adapter.getProfileProxy(context, profileListener, BluetoothProfile.HID_DEVICE);
    }

    private final BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override public void onServiceConnected(int profile, BluetoothProfile proxy) {
            connecting = false;
            profileReady = true;
            hidDevice = (BluetoothHidDevice) proxy;
            registerCurrent();
        }
        @Override public void onServiceDisconnected(int profile) {
            endConnStat();
            // Every piece of proxy-dependent state is cleared, because the old proxy can no longer
            // register or send.
            connecting = false; profileReady = false; hidDevice = null; registered = false; host = null;
            mainHandler.removeCallbacks(retryRun); retryQueued = false;
            emit("蓝牙 HID 服务已断开，正在尝试重连");
        }
    };

    private final BluetoothHidDevice.Callback callback = new BluetoothHidDevice.Callback() {
        @Override public void onAppStatusChanged(BluetoothDevice pluggedDevice, boolean reg) {
            registered = reg;
            // A successful registration ends the retry cycle and resets the attempt count.
            if (reg) { reAttempts = 0; mainHandler.removeCallbacks(retryRun); retryQueued = false; }
            else { host = null; ensureRetry(); }
            emitState();
        }
        @Override public void onConnectionStateChanged(BluetoothDevice dev, int state) {
            if (state == BluetoothProfile.STATE_CONNECTED) {
                host = dev; reAttempts = 0;
                mainHandler.removeCallbacks(retryRun); retryQueued = false;
                connStart = SystemClock.elapsedRealtime();
                onHostConnected();
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                endConnStat();
                // Clears host only when the dropped device is the current one or unknown, so
                // another device dropping leaves the active host in place.
                if (dev == null || dev.equals(host)) host = null;
                if (Prefs.autoReconnect(context) && Prefs.connType(context) == Prefs.CONN_BLUETOOTH)
                    scheduleReRegister();
            }
            emitState();
        }
        @Override public void onSetReport(BluetoothDevice d, byte t, byte id, byte[] data) {
            // Every SET_REPORT gets an empty reply of the same type with id 0; the incoming data
            // is not used.
            if (hidDevice != null) { try { hidDevice.replyReport(d, t, (byte)0, new byte[0]); } catch (Exception ignored) {} }
        }
        @Override public void onInterruptData(BluetoothDevice d, byte id, byte[] data) {
            if (data == null || data.length == 0) return;
            // Any of the two lowest bits of the first byte set means rumble on: 0x02 vibrates,
            // 0x00 cancels.
            handleRumble((data[0] & 3) != 0);
        }
        @Override public void onGetReport(BluetoothDevice d, byte t, byte id, int s) {}
        @Override public void onVirtualCableUnplug(BluetoothDevice d) { endConnStat(); host = null; emitState(); }
    };

    public void handleRumble(boolean strong) {
        if (!Prefs.vibrateOnHostRumble(context)) return;
        if (vibrator == null) vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) return;
        long now = SystemClock.uptimeMillis();
        if (!strong) { vibrator.cancel(); return; }
        // Throttles to one 140 ms pulse per 100 ms: rumble events at 0, 50 and 120 ms vibrate at 0
        // and 120 only.
        if (now - lastRumble > 100) {
            vibrator.vibrate(140);
            lastRumble = now;
        }
    }

    public void endConnStat() {
        // Whole seconds are truncated, so 2500 ms adds 2; resetting connStart keeps repeated calls
        // from counting twice.
        if (connStart > 0) {
            Stats.addConnSeconds(context, (int)((SystemClock.elapsedRealtime() - connStart) / 1000));
            connStart = 0;
        }
    }

    private final Runnable retryRun = new Runnable() {
        @Override public void run() {
            retryQueued = false;
            // Leaving the page, leaving Bluetooth or turning off auto-reconnect ends the cycle
            // without rescheduling.
            if (mode == 0 || Prefs.connType(context) != Prefs.CONN_BLUETOOTH
                    || !Prefs.autoReconnect(context)) return;
            if (registered) {
                reAttempts = 0;
                return;
            }
            if (reAttempts >= MAX_REATTEMPTS) {
                emit("自动重连未成功。请到主界面「连接」里重新选一次蓝牙 HID，或检查电脑是否还开着蓝牙。");
                return;
            }
            reAttempts++;
            emit("正在自动重连（第 " + reAttempts + "/" + MAX_REATTEMPTS + " 次）…");
            // Without a proxy the whole chain is restarted; with one, the old app is unregistered
            // first so registerCurrent starts fresh.
            if (hidDevice == null) {
                if (adapter != null && adapter.isEnabled() && !connecting) start();
            } else {
                try { hidDevice.unregisterApp(); } catch (Exception ignored) {}
                registerCurrent();
            }
            // Each further attempt follows 2200 ms later, up to MAX_REATTEMPTS in total, unless a
            // failed registration has already queued it through ensureRetry.
            if (reAttempts < MAX_REATTEMPTS && !retryQueued) {
                retryQueued = true;
                mainHandler.postDelayed(this, 2200);
            }
        }
    };

    private void rememberHost() {
        if (host != null && mode != 0) {
            // Stores the current mode under the host's address so onHostConnected can restore it
            // when that host returns.
            try { Prefs.setHostMode(context, host.getAddress(), mode); } catch (Exception ignored) {}
        }
    }

    @Override
    public void setMode(int newMode) {
        // The same mode only refreshes the status text; a different one needs re-registration
        // because each mode has its own descriptor.
        if (mode == newMode) { emitState(); return; }
        mode = newMode;
        rememberHost();
        if (hidDevice != null) {
            try { if (registered) hidDevice.unregisterApp(); } catch (SecurityException ignored) {}
            registered = false;
            registerCurrent();
        } else {
            emitState();
        }
    }

    public void onHostConnected() {
        String addr = null;
        try { addr = host.getAddress(); } catch (Exception ignored) {}
        if (addr == null) return;
        int remembered = Prefs.hostMode(context, addr);
        // Switches only when auto-switch is on, the stored mode is a valid page 1 to 3, differs
        // from the current one, and a page is selected; otherwise the current mode is stored for
        // this host.
        if (Prefs.autoSwitchMode(context) && remembered >= 1 && remembered <= 3
                && remembered != mode && mode != 0) {
            emit("电脑回连，已切回它上次使用的页面");
            setMode(remembered);
            Listener l = listener;
            if (l != null) l.onHidMode(remembered);
        } else {
            rememberHost();
        }
    }

    public void registerCurrent() {
        // Mode 0 means no page is chosen, so nothing is registered.
        if (hidDevice == null || mode == 0) { emitState(); return; }
        String name; byte[] desc; byte sub;
        if (mode == 1) { desc = GAMEPAD_DESCRIPTOR; name = "BT Gamepad"; sub = BluetoothHidDevice.SUBCLASS2_GAMEPAD; }
        else if (mode == 2) { desc = MOUSE_DESCRIPTOR; name = "BT Touchpad"; sub = BluetoothHidDevice.SUBCLASS1_MOUSE; }
        else { desc = KEYBOARD_DESCRIPTOR; name = "BT Keyboard"; sub = BluetoothHidDevice.SUBCLASS1_KEYBOARD; }
        BluetoothHidDeviceAppSdpSettings sdp = new BluetoothHidDeviceAppSdpSettings(
                name, "Virtual HID input device", "BT-Gamepad-Touchpad", sub, desc);
        try {
            // Callbacks run on the main executor; a false result or a permission error leads to a
            // retry in 2000 ms through ensureRetry.
            boolean ok = hidDevice.registerApp(sdp, null, null, context.getMainExecutor(), callback);
            if (!ok) {
                emit("蓝牙 HID 注册失败，正在自动重试。请确认已授权「附近的设备」权限，且手机蓝牙已开启。");
                ensureRetry();
            } else emitState();
        } catch (SecurityException e) {
            emit(context.getString(R.string.err_bt_perm));
            ensureRetry();
        }
    }

    public void ensureRetry() {
        if (retryQueued || mode == 0 || Prefs.connType(context) != Prefs.CONN_BLUETOOTH
                || !Prefs.autoReconnect(context)) return;
        retryQueued = true;
        mainHandler.postDelayed(retryRun, 2000);
    }

    /** 主机断开后调用：重置计数并排一次自动重连（使用现有代理或重新建立代理） */
    public void scheduleReRegister() {
        if (Prefs.connType(context) != Prefs.CONN_BLUETOOTH || !Prefs.autoReconnect(context)) return;
        if (mode == 0) return;
        // Drops any pending run before posting, so exactly one is queued, and resets the count so
        // a full five attempts follow.
        mainHandler.removeCallbacks(retryRun);
        retryQueued = true;
        reAttempts = 0;
        emit("连接已断开，正在尝试自动重连…");
        mainHandler.postDelayed(retryRun, 2000);
    }

    @Override
    public void stop() {
        emit("已切换到局域网 WiFi 通道");
        if (hidDevice != null) {
            // Unregisters before closing the proxy; any failure is ignored, since all state is
            // reset below anyway.
            try { if (registered) hidDevice.unregisterApp(); adapter.closeProfileProxy(BluetoothProfile.HID_DEVICE, hidDevice); }
            catch (Exception ignored) {}
        }
        endConnStat();
        hidDevice = null; host = null; registered = false; profileReady = false;
        connecting = false; reAttempts = 0;
        mainHandler.removeCallbacks(retryRun); retryQueued = false;
        // Mode 0 makes registerCurrent, ensureRetry and retryRun all do nothing until a new mode
        // is set.
        mode = 0;
    }

    @Override protected void sendReport(byte[] report) {
        // Reads the fields once into locals, so the null checks and the send see the same objects.
        BluetoothHidDevice dev = hidDevice; BluetoothDevice dv = host;
        if (dev == null || !registered || dv == null) return;
        try { dev.sendReport(dv, 0, report); } catch (Exception ignored) {}
    }

    @Override public boolean ready() { return hidDevice != null && registered && host != null; }

    @Override protected void emitState() {
        String m = mode == 1 ? "手柄页" : mode == 2 ? "触摸板页"
                : mode == 3 ? "键盘页" : "未选择页面";
        String s;
        // Checks run in setup order: proxy, then registration, then host; a missing or empty host
        // name falls back to its address.
        if (hidDevice == null) s = m + "：蓝牙 HID 未就绪，请检查权限与蓝牙开关";
        else if (!registered) s = m + "：注册中…";
        else if (host != null) {
            String name = null; try { name = host.getName(); } catch (SecurityException ignored) {}
            s = m + "：电脑已连接 " + (name == null || name.length() == 0 ? host.getAddress() : name);
        } else s = m + "：已就绪，请在电脑的蓝牙设置里搜索并配对本机";
        emit(s);
    }
}
