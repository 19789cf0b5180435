/*
 * Test stand-in for the phone's Bluetooth HID service: registration succeeds at once (unless the
 * test has it refused), a host can be connected by the test, and every report sent is kept for
 * the test to read.
 */
package com.dradarix.touch;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHidDevice;
import android.bluetooth.BluetoothHidDeviceAppQosSettings;
import android.bluetooth.BluetoothHidDeviceAppSdpSettings;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import static org.robolectric.Shadows.shadowOf;

@Implements(BluetoothHidDevice.class)
public class HidDeviceShadow {
    public final List<byte[]> reports = new ArrayList<>();
    public BluetoothHidDevice.Callback callback;
    public byte[] descriptor;
    /** Set by a test to have each registration refused (registerApp returns false). */
    public boolean refuse;
    public int registrations;

    @Implementation protected void __constructor__(Context c, BluetoothAdapter a) {}

    @Implementation
    protected boolean registerApp(BluetoothHidDeviceAppSdpSettings sdp, BluetoothHidDeviceAppQosSettings in,
                                  BluetoothHidDeviceAppQosSettings out, Executor ex, BluetoothHidDevice.Callback cb) {
        registrations++;
        if (refuse) return false;
        callback = cb;
        descriptor = sdp.getDescriptors();
        cb.onAppStatusChanged(null, true);
        return true;
    }

    @Implementation protected boolean unregisterApp() { return true; }

    @Implementation
    protected boolean sendReport(BluetoothDevice d, int id, byte[] data) {
        reports.add(data.clone());
        return true;
    }

    /** Hands a fresh HID proxy to the default adapter, as the system would on getProfileProxy. */
    public static HidDeviceShadow install(Context c) {
        BluetoothAdapter a = ((BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(a).setEnabled(true);
        BluetoothHidDevice dev = ReflectionHelpers.callConstructor(BluetoothHidDevice.class,
                ClassParameter.from(Context.class, c), ClassParameter.from(BluetoothAdapter.class, a));
        shadowOf(a).setProfileProxy(BluetoothProfile.HID_DEVICE, dev);
        return Shadow.extract(dev);
    }

    /** A PC pairs and connects. */
    public void connectHost() {
        callback.onConnectionStateChanged(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                BluetoothProfile.STATE_CONNECTED);
    }

    public byte[] last() { return reports.get(reports.size() - 1); }
}
