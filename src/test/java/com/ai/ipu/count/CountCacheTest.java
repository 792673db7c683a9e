/*
 * Robolectric tests of caching. Reports made without a count service address, or without a
 * network, are appended to per-type files under files/IpuCount, each record ending in ~~~.
 * sendAllCaches, or a connectivity broadcast while online, sends each record as its own datagram
 * ending in ### and 13 digits, then leaves the file empty. The last test checks
 * StringUtil.getLimitParams.
 */
package com.ai.ipu.count;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ai.ipu.count.util.StringUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Reports kept in files with no address or no network, and their flush.
 */
@RunWith(RobolectricTestRunner.class)
public class CountCacheTest extends CountTestSupport {

    /**
     * Cache files sit in the IpuCount folder of the application's files directory, one per report
     * type.
     */
    private File cacheFile(String name) {
        return new File(app.getFilesDir(), "IpuCount/" + name);
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Waits up to 5 s for the file's content to match regex.
     */
    private void awaitContent(File file, String regex) throws Exception {
        // Polls every 20 ms because the file may be written or emptied on another thread; the
        // final assert fails after 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (!(file.exists() && read(file).matches(regex)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(file.exists() && read(file).matches(regex));
    }

    /**
     * Sets the active network, giving the one before.
     */
    private NetworkInfo setNetwork(NetworkInfo network) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo previous = cm.getActiveNetworkInfo();
        // The Robolectric shadow makes getActiveNetworkInfo return the given value, null meaning
        // offline.
        shadowOf(cm).setActiveNetworkInfo(network);
        return previous;
    }

    @Test
    public void reportsWithoutAddressAreCachedThenFlushed() throws Exception {
        // With no address, reports go to the cache files instead of UDP.
        IpuCount.setCountService(null);
        IpuCount.init(app);
        IpuCount.sendPage(1000L, 20L, "home", null, null, 1, null);
        IpuCount.sendData(1000L, 30L, "queryOrders", null, null, 1, null);
        assertTrue(read(cacheFile("PAGE_COUNT_LOG")).matches("\\{.*\"AppPageView\".*\\}~~~"));
        assertTrue(read(cacheFile("DATA_COUNT_LOG")).matches("\\{.*\"AppData\".*\\}~~~"));
        assertNull(receiveText(300));

        pointAtCountService();
        // Once the address is back, flushing sends both records; their order is not fixed, so they
        // are checked together.
        IpuCount.sendAllCaches();
        String first = receiveText(5000);
        String second = receiveText(5000);
        assertTrue(first, first.matches("\\{.*\\}###\\d{13}"));
        assertTrue(second, second.matches("\\{.*\\}###\\d{13}"));
        assertTrue((first + second).contains("\"AppPageView\"") && (first + second).contains("\"AppData\""));
        awaitContent(cacheFile("PAGE_COUNT_LOG"), "");
        awaitContent(cacheFile("DATA_COUNT_LOG"), "");
    }

    @Test
    public void cachedRecordsGoOutOnceWhenReportsFollowQuickly() throws Exception {
        IpuCount.setCountService(null);
        IpuCount.init(app);
        IpuCount.sendPage(1000L, 20L, "home", null, null, 1, null);
        IpuCount.sendPage(1000L, 20L, "detail", null, null, 1, null);
        pointAtCountService();
        // Three reports follow at once with the address back; counting the ###-suffixed datagrams
        // checks that the two cached pages go out exactly once.
        for (int i = 1; i <= 3; i++) {
            IpuCount.sendHeartBeat(i);
        }
        int flushed = 0;
        for (String text = receiveText(1000); text != null; text = receiveText(1000)) {
            if (text.matches("\\{.*\\}###\\d{13}")) {
                flushed++;
            }
        }
        assertEquals(2, flushed);
    }

    @Test
    public void reportSentWhileOfflineLandsInItsFile() throws Exception {
        IpuCount.init(app);
        // With the address set but no network, the report is still cached.
        setNetwork(null);
        IpuCount.sendPlugin(1000L, 40L, "camera", null, 1, null);
        awaitContent(cacheFile("PLUGIN_COUNT_LOG"), "\\{.*\"pluginAction\":\"camera\".*\\}~~~");
        assertNull(receiveText(300));
    }

    @Test
    public void connectivityBroadcastFlushesOnlyWhenOnline() throws Exception {
        IpuCount.setCountService(null);
        IpuCount.init(app);
        IpuCount.sendHeartBeat(5);
        File file = cacheFile("HEARTBEAT_COUNT_LOG");
        String cached = read(file);
        pointAtCountService();

        // Offline first: the broadcast must neither send nor change the file; up keeps the earlier
        // network to restore later.
        NetworkInfo up = setNetwork(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(receiveText(300));
        assertEquals(cached, read(file));

        setNetwork(up);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        String flushed = receiveText(5000);
        assertTrue(flushed, flushed.matches("\\{.*\"interval\":5.*\\}###\\d{13}"));
        awaitContent(file, "");
    }

    @Test
    public void limitParamsKeepsShortTextAndNeverSplitsCharacters() throws Exception {
        assertNull(StringUtil.getLimitParams(null, 3.0F, 2.5F));
        assertEquals("short", StringUtil.getLimitParams("short", 3.0F, 2.5F));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 1000; i++) {
            // Each group is é (2 UTF-8 bytes) and one surrogate pair (4 bytes), so 1000 groups
            // give 6000 bytes, over the 3072-byte limit.
            text.append("\u00E9\uD83D\uDE00");
        }
        String cut = StringUtil.getLimitParams(text.toString(), 3.0F, 2.5F);
        int size = cut.getBytes(StandardCharsets.UTF_8).length;
        // Keeping 2.5 KB means 2560 bytes. 426 groups fill 2556 bytes and é reaches 2558. The next
        // 4-byte character would end at 2562, so the cut backs up to 2558.
        assertTrue(size <= 2560 && size > 2550);
        assertTrue(text.toString().startsWith(cut));
        // Cutting at a lead byte keeps surrogate pairs whole.
        assertFalse(Character.isHighSurrogate(cut.charAt(cut.length() - 1)));
    }
}
