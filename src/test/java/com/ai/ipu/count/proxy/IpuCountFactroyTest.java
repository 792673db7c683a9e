/*
 * Checks that proxies built by IpuCountFactroy send one JSON report for each monitored call, and
 * the tests read these reports back through receive and receiveText from CountTestSupport. The
 * nested classes are the targets. Pages, Requests and Plugins have monitored methods, while Plain
 * and Pages.refresh are expected to send nothing. IpuCount.init(app) runs before every test, ahead
 * of any proxy creation. Method arguments come from action, and the reports are expected to echo
 * them back as fields such as pageAction and param.
 */
package com.ai.ipu.count.proxy;

import static org.junit.Assert.*;

import android.app.Activity;

import com.ai.ipu.count.CountTestSupport;
import com.ai.ipu.count.IpuCount;
import com.android.dx.stock.ProxyBuilder;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Proxies made from count-config.xml report their monitored methods.
 */
@RunWith(RobolectricTestRunner.class)
public class IpuCountFactroyTest extends CountTestSupport {

    /**
     * One null argument typed as Activity, paired with ASPECT_TYPES; every createGenerateProxy
     * call in these tests passes both arrays.
     */
    private static final Object[] ASPECT_ARGS = {null};
    private static final Class<?>[] ASPECT_TYPES = {Activity.class};

    public static class Pages {
        public String open(JSONArray page) {
            return "opened";
        }

        public void close(JSONArray page) {
        }

        public void refresh(JSONArray page) {
        }
    }

    public static class Requests {
        public void query(JSONArray request) {
        }
    }

    public static class Plugins {
        public void call(String plugin) throws IOException {
            // Always throws with a nested cause, so the test can check that the failure is
            // reported with status 0 and still reaches the caller.
            throw new IOException("plugin failed", new IllegalStateException("cause"));
        }

        public String load(String plugin) {
            return "loaded";
        }
    }

    public static class Plain {
        public void open(JSONArray page) {
        }
    }

    @Before
    public void start() {
        IpuCount.init(app);
    }

    /**
     * For example, action("home") gives ["home","{\"from\":\"test\"}"]; the first element is
     * expected as the action field and the second as param.
     */
    private static JSONArray action(String name) {
        return new JSONArray().put(name).put("{\"from\":\"test\"}");
    }

    @Test
    public void configuredMethodsAreReportedByTheirMonitors() throws Exception {
        Pages pages = (Pages) IpuCountFactroy.createGenerateProxy(Pages.class, null, null, ASPECT_ARGS, ASPECT_TYPES);
        assertEquals("opened", pages.open(action("home")));
        pages.close(action("detail"));
        JSONObject opened = receive("AppPageView");
        // Reports are read in call order, so the second one is the close, whose lastPageAction
        // carries the "home" from the earlier open.
        JSONObject closed = receive("AppPageView");
        assertEquals("home", opened.getString("pageAction"));
        assertEquals("{\"from\":\"test\"}", opened.getString("param"));
        assertEquals(1, opened.getInt("status"));
        assertEquals("detail", closed.getString("pageAction"));
        assertEquals("home", closed.getString("lastPageAction"));

        Requests requests =
            (Requests) IpuCountFactroy.createGenerateProxy(Requests.class, null, null, ASPECT_ARGS, ASPECT_TYPES);
        requests.query(action("queryOrders"));
        assertEquals("queryOrders", receive("AppData").getString("dataAction"));
    }

    @Test
    public void thrownMethodIsReportedAndRethrown() throws Exception {
        Plugins plugins = (Plugins) IpuCountFactroy.createGenerateProxy(Plugins.class, null, null, ASPECT_ARGS,
            ASPECT_TYPES);
        try {
            plugins.call("camera");
            // Reached only if call returned normally, which would mean the proxy swallowed the
            // exception.
            fail("no exception");
        }
        catch (IOException e) {
            assertEquals("plugin failed", e.getMessage());
        }
        JSONObject report = receive("AppPlugin");
        assertEquals("camera", report.getString("pluginAction"));
        assertEquals(0, report.getInt("status"));
        assertEquals("java.io.IOException", report.getString("exceptionName"));
    }

    @Test
    public void successfulCallKeepsItsResultWhenTheMonitorFails() throws Exception {
        Plugins plugins = (Plugins) IpuCountFactroy.createGenerateProxy(Plugins.class, null, null, ASPECT_ARGS,
            ASPECT_TYPES);
        // IpuPluginMonitor's afterReturnAdvice throws on a null plugin name.
        assertEquals("loaded", plugins.load(null));
    }

    @Test
    public void unconfiguredClassAndUnlistedMethodSendNothing() throws Exception {
        Object plain = IpuCountFactroy.createGenerateProxy(Plain.class, null, null, ASPECT_ARGS, ASPECT_TYPES);
        // A class with no monitoring is returned as a plain instance rather than a generated
        // subclass.
        assertSame(Plain.class, plain.getClass());
        ((Plain) plain).open(action("home"));
        Pages pages = (Pages) IpuCountFactroy.createGenerateProxy(Pages.class, null, null, ASPECT_ARGS, ASPECT_TYPES);
        pages.refresh(action("home"));
        // Neither the unmonitored class nor the unlisted refresh method may yield a report within
        // the wait.
        assertNull(receiveText(500));
    }

    @Test
    public void existingProxyGetsMonitoringHandler() throws Exception {
        // A proxy made straight from ProxyBuilder whose handler only calls the real method, so the
        // first open sends no report.
        Pages pages = ProxyBuilder.forClass(Pages.class)
            .handler((proxy, method, args) -> ProxyBuilder.callSuper(proxy, method, args)).build();
        pages.open(action("before"));
        assertNull(receiveText(300));
        // Given an existing proxy, the factory returns that same object with a monitoring handler
        // installed, so only the later open is reported.
        assertSame(pages, IpuCountFactroy.createGenerateProxy(pages, Pages.class, ASPECT_ARGS, ASPECT_TYPES));
        pages.open(action("after"));
        assertEquals("after", receive("AppPageView").getString("pageAction"));
    }
}
