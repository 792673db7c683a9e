package com.ai.ipu.count.info;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.ai.ipu.count.CountTestSupport;
import com.ai.ipu.count.IpuCount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 11: the device, crash-state and app information strings.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest extends CountTestSupport {

    @Test
    public void infoStringsHaveTheirFieldsInOrder() throws Exception {
        IpuCount.init(app);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("13800000000");

        String[] device = DeviceInfo.getInstance().getDeviceInfo().split("###", -1);
        assertEquals(16, device.length);
        assertEquals("A", device[0]);
        assertEquals("13800000000", device[3]);
        assertEquals("重复topic", device[11]);
        assertTrue(device[12].matches("\\d+\\*\\d+"));

        String[] crash = DeviceInfo.getInstance().getCrashData().split("###", -1);
        assertEquals(7, crash.length);
        assertTrue(Double.parseDouble(crash[3]) > 0);
        assertTrue(crash[6].equals("0") || crash[6].equals("1"));

        String[] appInfo = AppInfo.getInstance().getAppInfo().split("###", -1);
        assertEquals(3, appInfo.length);
        assertEquals(app.getPackageName(), appInfo[2]);
    }
}
