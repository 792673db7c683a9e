/*
 * Checks the ###-separated info strings of DeviceInfo and AppInfo by field count and a few fixed
 * positions. It also checks that an AppStart report still goes out, with null device name, IMEI
 * and IMSI, when Bluetooth is unsupported and reading phone state is denied.
 */
package com.ai.ipu.count.info;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.ai.ipu.count.CountTestSupport;
import com.ai.ipu.count.IpuCount;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * The device, crash-state and app information strings.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest extends CountTestSupport {

    @Test
    public void infoStringsHaveTheirFieldsInOrder() throws Exception {
        IpuCount.init(app);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("13800000000");

        // split with limit -1 keeps trailing empty fields, so the count of 16 holds even when the
        // last fields are empty.
        String[] device = DeviceInfo.getInstance().getDeviceInfo().split("###", -1);
        assertEquals(16, device.length);
        assertEquals("A", device[0]);
        assertEquals("13800000000", device[3]);
        assertEquals("重复topic", device[11]);
        // Field 12 must be two numbers joined by *.
        assertTrue(device[12].matches("\\d+\\*\\d+"));

        String[] crash = DeviceInfo.getInstance().getCrashData().split("###", -1);
        assertEquals(7, crash.length);
        assertTrue(Double.parseDouble(crash[3]) > 0);
        // Field 6 of the crash data is a 0 or 1 flag.
        assertTrue(crash[6].equals("0") || crash[6].equals("1"));

        String[] appInfo = AppInfo.getInstance().getAppInfo().split("###", -1);
        assertEquals(3, appInfo.length);
        assertEquals(app.getPackageName(), appInfo[2]);
    }

    @Test
    public void reportGoesOutWithoutBluetoothOrPhoneIdentity() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // As on API 29 and newer, where IMEI and IMSI need a right that ordinary apps lack.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        IpuCount.init(app);
        // sendOper(1, null) is expected to produce an AppStart report.
        IpuCount.sendOper(1, null);
        JSONObject start = receive("AppStart");
        assertTrue(start.isNull("deviceName"));
        assertTrue(start.isNull("imei"));
        assertTrue(start.isNull("imsi"));
    }
}
