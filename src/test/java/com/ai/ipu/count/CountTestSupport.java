package com.ai.ipu.count;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's part in the tests: a new application with its permissions granted, and a loopback UDP
 * socket standing for the count service.
 */
public abstract class CountTestSupport {

    protected Application app;
    protected DatagramSocket countService;
    private Thread.UncaughtExceptionHandler previousHandler;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH);
        countService = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // IpuCount keeps isInit for the whole run, while each test has a new application.
        Field isInit = IpuCount.class.getDeclaredField("isInit");
        isInit.setAccessible(true);
        isInit.set(null, false);
        IpuCount.setHeartBeatPeriod(-1);
        pointAtCountService();
    }

    @After
    public void stopApp() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        countService.close();
    }

    protected void pointAtCountService() {
        Map<String, Object> address = new HashMap<String, Object>();
        address.put("ip", "127.0.0.1");
        address.put("port", String.valueOf(countService.getLocalPort()));
        IpuCount.setCountService(Collections.singletonList(address));
    }

    /**
     * The next datagram's text, or null when none comes within timeoutMillis.
     */
    protected String receiveText(int timeoutMillis) throws Exception {
        byte[] buffer = new byte[65535];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        countService.setSoTimeout(timeoutMillis);
        try {
            countService.receive(packet);
        }
        catch (SocketTimeoutException e) {
            return null;
        }
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    /**
     * The next report of that eventType, passing over others; fails when none comes in 10 s.
     */
    protected JSONObject receive(String eventType) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            String text = receiveText(10000);
            if (text != null && text.contains("\"eventType\":\"" + eventType + "\"")) {
                return new JSONObject(text);
            }
        }
        throw new AssertionError("no " + eventType + " report arrived");
    }
}
