/*
 * Robolectric tests that init wires the crash handler, the connectivity receiver and the
 * heart-beat service exactly once. They also check that each report type sent through IpuCount
 * reaches the loopback count service as JSON with its expected fields. CountTestSupport resets the
 * init state and points IpuCount at that socket before each test.
 */
package com.ai.ipu.count;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.ai.ipu.count.broadercast.CountBroaderCastReceiver;
import com.ai.ipu.count.crash.IpuCrashHandler;
import com.ai.ipu.count.service.HeartBeatService;

import java.nio.charset.StandardCharsets;
import java.security.Permission;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * Init and the reports that reach the count service.
 */
@RunWith(RobolectricTestRunner.class)
public class IpuCountTest extends CountTestSupport {

    @Test
    public void initInstallsHandlerReceiverAndHeartBeatOnce() throws Exception {
        IpuCount.init(app);
        // init replaces the thread default uncaught exception handler with the IpuCrashHandler
        // singleton.
        assertSame(IpuCrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        ShadowApplication shadowApp = shadowOf(app);
        // Exactly one receiver is registered, for connectivity changes.
        assertEquals(1, shadowApp.getRegisteredReceivers().size());
        ShadowApplication.Wrapper wrapper = shadowApp.getRegisteredReceivers().get(0);
        assertTrue(wrapper.getBroadcastReceiver() instanceof CountBroaderCastReceiver);
        assertTrue(wrapper.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent started = shadowApp.getNextStartedService();
        assertEquals(HeartBeatService.class.getName(), started.getComponent().getClassName());

        // A second init changes nothing: no new receiver and no second service start.
        IpuCount.init(app);
        assertEquals(1, shadowApp.getRegisteredReceivers().size());
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void initWithOpenInfoSendsStartReport() throws Exception {
        IpuCount.initWithOpenInfo(app);
        // receive skips other report types until an AppStart arrives.
        JSONObject report = receive("AppStart");
        assertEquals(1, report.getInt("status"));
        for (String key : new String[] {"startId", "deviceId", "appId", "sendTime", "appName", "appVersion",
            "sdkVersion", "platform", "imei", "osVersion", "model", "screenSize", "mac", "ipv4", "netType",
            "longitude", "latitude"}) {
            assertTrue(key, report.has(key));
        }
        assertEquals(app.getPackageName(), report.getString("appId"));
        assertEquals("A", report.getString("platform"));
        // Status 1 with no exception leaves the three exception fields as JSON null rather than
        // absent.
        assertTrue(report.isNull("exceptionName"));
        assertTrue(report.isNull("exceptionClass"));
        assertTrue(report.isNull("exceptionMethod"));
    }

    @Test
    public void pageReportCutsLongParamsToWholeCharacters() throws Exception {
        IpuCount.init(app);
        StringBuilder params = new StringBuilder();
        for (int i = 0; i < 2000; i++) {
            // 2000 of these 3-byte characters make 6000 bytes, well over the limit the assertions
            // expect. Under a 2560-byte cap, whole characters stop at 853, which is 2559 bytes.
            params.append('页');
        }
        IpuCount.sendPage(1000L, 20L, "home", params.toString(), "login", 1, null);
        JSONObject report = receive("AppPageView");
        assertEquals("home", report.getString("pageAction"));
        assertEquals("login", report.getString("lastPageAction"));
        assertEquals(1000L, report.getLong("startTime"));
        assertEquals(20L, report.getLong("duration"));
        String param = report.getString("param");
        int size = param.getBytes(StandardCharsets.UTF_8).length;
        // A size between 2500 and 2560 bytes that is also a prefix of the input shows the cut
        // keeps whole characters.
        assertTrue(size <= 2560 && size > 2500);
        assertTrue(params.toString().startsWith(param));
    }

    @Test
    public void dataReportCarriesItsAction() throws Exception {
        IpuCount.init(app);
        IpuCount.sendData(1000L, 30L, "queryOrders", "{\"page\":1}", "home", 1, null);
        JSONObject report = receive("AppData");
        assertEquals("queryOrders", report.getString("dataAction"));
        assertEquals("{\"page\":1}", report.getString("param"));
        assertEquals("home", report.getString("lastDataAction"));
        assertEquals(30L, report.getLong("duration"));
    }

    @Test
    public void pluginReportCarriesItsAction() throws Exception {
        IpuCount.init(app);
        // Status 0 with an exception reports the exception's class name.
        IpuCount.sendPlugin(1000L, 40L, "camera", "scan", 0, new IllegalStateException("no camera"));
        JSONObject report = receive("AppPlugin");
        assertEquals("camera", report.getString("pluginAction"));
        assertEquals("scan", report.getString("lastPluginAction"));
        assertEquals(0, report.getInt("status"));
        assertEquals("java.lang.IllegalStateException", report.getString("exceptionName"));
    }

    @Test
    public void customReportCarriesSubTypeAndContent() throws Exception {
        IpuCount.init(app);
        IpuCount.sendDefine("order", "{\"id\":7}");
        JSONObject report = receive("AppCustom");
        assertEquals("order", report.getString("subType"));
        assertEquals("{\"id\":7}", report.getString("content"));
        // Custom reports also carry the startId.
        assertTrue(report.has("startId"));
    }

    @Test
    public void heartBeatServiceSendsEveryPeriodUntilDestroyed() throws Exception {
        // Set before the service is created, since onCreate reads the period only once; 1 s keeps
        // the test short.
        IpuCount.setHeartBeatPeriod(1);
        IpuCount.init(app);
        ServiceController<HeartBeatService> service =
            Robolectric.buildService(HeartBeatService.class, shadowOf(app).getNextStartedService()).create();
        assertEquals(1, receive("AppHeartBeat").getInt("interval"));
        assertEquals(1, receive("AppHeartBeat").getInt("interval"));
        service.destroy();
        // Drains a beat possibly in flight at destroy; after that, 1.5 s (more than one period)
        // must pass with nothing received.
        receiveText(300);
        assertNull(receiveText(1500));
    }

    @Test
    public void uncaughtExceptionShowsToastAndSendsCrashReport() throws Exception {
        IpuCount.init(app);
        SecurityManager previous = System.getSecurityManager();
        // IpuCrashHandler ends the process after 3 s: the test's JVM stays.
        System.setSecurityManager(new SecurityManager() {

            // Every other permission is allowed so the test and Robolectric keep working; only
            // exit is refused.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // An uncaught exception on a new thread goes to the default handler installed by init.
            Thread crashing = new Thread(() -> {
                throw new IllegalArgumentException("broken input");
            });
            crashing.start();
            JSONObject report = receive("AppCrash");
            // crashClass holds the Class.toString form, hence the "class " prefix.
            assertEquals("class java.lang.IllegalArgumentException", report.getString("crashClass"));
            assertEquals("broken input", report.getString("crashMessage"));
            assertTrue(report.getString("crashMethod").length() > 0);
            assertTrue(report.getString("crashInfo").contains("IllegalArgumentException: broken input"));
            for (String key : new String[] {"cpu", "openGl", "ramCurrent", "ramTotal", "batteryLevel", "runTime",
                "isRooted"}) {
                assertTrue(key, report.has(key));
            }
            // The handler also shows a toast that contains the message.
            assertTrue(ShadowToast.getTextOfLatestToast().contains("broken input"));
            crashing.join(10000);
            // Within 10 s the crashing thread must have ended, even though its exit was refused.
            assertFalse(crashing.isAlive());
        }
        finally {
            // Restored in finally so that a failure does not leave exit blocked for later tests.
            System.setSecurityManager(previous);
        }
    }
}
