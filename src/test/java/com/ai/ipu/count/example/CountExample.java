/*
 * Runnable example rather than a test with assertions. It configures IpuCount with a count service
 * address from system properties, a user id and a 1 s heart beat, then sends one report of each
 * kind. Next it calls methods on proxies created by IpuCountFactroy for the configured monitors.
 * Finally it keeps the heart-beat service running for 2.5 s before destroying it.
 */
package com.ai.ipu.count.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.ai.ipu.count.IpuCount;
import com.ai.ipu.count.proxy.IpuCountFactroy;
import com.ai.ipu.count.service.HeartBeatService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The example: plays the app under Robolectric and sends its reports to the count service at
 * -Dcount.host (127.0.0.1 by default) and -Dcount.port (9999 by default).
 * Run with: mvn -q test -Dtest=CountExample
 */
@RunWith(RobolectricTestRunner.class)
public class CountExample {

    /** A screen of the app, monitored as configured in count-config.xml. */
    public static class Screen {
        /**
         * Empty body; only the proxied call matters.
         */
        public void show(JSONArray page) {
        }

        public void hide(JSONArray page) {
        }
    }

    /** A scanner of the app, monitored by IpuScanMonitor, which prints. */
    public static class Scanner {
        public void scan(JSONArray code) {
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH);

        Map<String, Object> address = new HashMap<String, Object>();
        address.put("ip", System.getProperty("count.host", "127.0.0.1"));
        // The port stays a String; CountServiceManager parses it.
        address.put("port", System.getProperty("count.port", "9999"));
        IpuCount.setCountService(Collections.singletonList(address));
        IpuCount.setUserId("example-user");
        IpuCount.setHeartBeatPeriod(1);
        IpuCount.initWithOpenInfo(app);

        // Android creates the service that init asked to start.
        Intent heartBeat = null;
        // Polls up to 100 times at 50 ms, about 5 s, for the start request.
        for (int i = 0; i < 100 && heartBeat == null; i++) {
            Thread.sleep(50);
            heartBeat = shadowOf(app).getNextStartedService();
        }
        // create runs onCreate, which starts the 1 s heart-beat timer.
        ServiceController<HeartBeatService> service = Robolectric.buildService(HeartBeatService.class, heartBeat).create();

        long now = IpuCount.currentTime();
        IpuCount.sendPage(now, 1200L, "home", "{\"tab\":1}", "login", 1, null);
        IpuCount.sendData(now, 80L, "queryOrders", "{\"page\":1}", "home", 1, null);
        IpuCount.sendPlugin(now, 300L, "camera", "scan", 1, null);
        IpuCount.sendDefine("order", "{\"orderId\":\"A100\"}");

        // aspectArgs and aspectTypes describe a single null Activity argument, matching the
        // AbstractIpuCountMonitor constructor.
        Object[] aspectArgs = {null};
        Class<?>[] aspectTypes = {Activity.class};
        Screen screen = (Screen) IpuCountFactroy.createGenerateProxy(Screen.class, null, null, aspectArgs, aspectTypes);
        // The JSONArray arguments carry a name and a JSON text.
        screen.show(new JSONArray().put("orderList").put("{\"size\":20}"));
        screen.hide(new JSONArray().put("orderDetail").put("{\"id\":\"A100\"}"));
        Scanner scanner = (Scanner) IpuCountFactroy.createGenerateProxy(Scanner.class, null, null, aspectArgs, aspectTypes);
        scanner.scan(new JSONArray().put("qr"));

        // Waits 2.5 s so about two heart beats go out before the service is destroyed.
        Thread.sleep(2500);
        service.destroy();
    }
}
