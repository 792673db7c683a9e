/*
 * Collects app usage reports (startup, heartbeat, plugin, data request, page, crash and custom
 * events) and sends each one as a UDP packet to the address from CountServiceManager. When no
 * address is known or the device is offline, each report is appended to a per-type cache file,
 * with "~~~" after each record. The first report sent while the network is up triggers
 * sendAllCaches, which reads each cache file, sends its records one by one and then empties it.
 * Call init, or getInstance or initWithOpenInfo, before sending: it sets the shared Application
 * context that the send paths use.
 */
package com.ai.ipu.count;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.ai.ipu.basic.file.FileUtil;
import com.ai.ipu.basic.thread.IpuThread;
import com.ai.ipu.count.broadercast.CountBroaderCastReceiver;
import com.ai.ipu.count.crash.IpuCrashHandler;
import com.ai.ipu.count.info.AppInfo;
import com.ai.ipu.count.info.DeviceInfo;
import com.ai.ipu.count.info.IpuCountReport;
import com.ai.ipu.count.info.IpuCountReport.ReportType;
import com.ai.ipu.count.service.HeartBeatService;
import com.ai.ipu.count.udp.UdpUtil;
import com.ai.ipu.count.util.CountServiceManager;
import com.ai.ipu.count.util.IpuCountConstant;
import com.ai.ipu.count.util.LocateInfoUtil;
import com.ai.ipu.count.util.MobileFileUtil;
import com.ai.ipu.count.util.SerialNumProducer;
import com.ai.ipu.count.util.StringUtil;
import com.ai.ipu.mobile.util.IpuMobileLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IpuCount {

    private static String TAG = "IpuCount";

    private static IpuCount instance;
    /**
     * Single worker for live reports, so they are sent in the order the send methods were called.
     */
    private static ExecutorService countThreadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Separate single worker for flushing cache files, so a long flush does not hold up live
     * reports.
     */
    private static ExecutorService countFileThreadExecutor = Executors.newSingleThreadExecutor();
    private static Application context;
    private static boolean loggingEnable = false;

    private static boolean needLocation = true;
    private static boolean isInit = false;
    private static List<Map<String, Object>> count_address;
    /**
     * Heartbeat period in seconds; -1 until setHeartBeatPeriod is called.
     */
    private static int heart_beat_period = -1;

    /**
     * Every instance runs init, but init does its work only the first time it succeeds.
     */
    IpuCount(Application context) {
        init(context);
    }

    public static IpuCount getInstance(Application context) {
        if (null == instance) {
            synchronized (IpuCount.class) {
                // A null context creates no instance, so this returns null until a call with a
                // real context has been made.
                if (null == instance && context != null) {
                    instance = new IpuCount(context);
                }
            }
        }
        return instance;
    }

    /**
     * 设置统计服务地址
     */
    public static void setCountService(List<Map<String, Object>> count_address) {
        IpuCount.count_address = count_address;
    }

    /**
     * 获取统计服务地址
     */
    public static List<Map<String, Object>> getCountService() {
        return IpuCount.count_address;
    }

    /**
     * 初始化崩溃处理器、网络广播监听和心跳服务，只执行一次
     */
    public static synchronized void init(Application context) {
        // isInit is set only at the end, so if an earlier step throws (such as checkState with a
        // null context), a later call runs every step again.
        if (isInit) {
            return;
        }
        IpuCount.context = context;
        // Throws IllegalStateException when the argument was null, before any handler, receiver or
        // service is set up.
        checkState();

        //初始化崩溃信息记录
        IpuCrashHandler.getInstance().init(context);

        CountServiceManager.getServiceAddress();
        // 上报日志
        try {
            // Cached reports from earlier runs are flushed at startup only when the device is
            // online; a failure is logged and does not stop the receiver and heartbeat setup
            // below.
            if (DeviceInfo.getInstance().isNetworkConnected()) {
                sendAllCaches();
            }
        }
        catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }

        // 注册网络广播监听
        CountBroaderCastReceiver receiver = new CountBroaderCastReceiver(null);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the application context, so connectivity changes are received for the life
        // of the process.
        context.registerReceiver(receiver, intentFilter);

        //启动心跳服务
        try{
            Intent intent = new Intent();
            intent.setClass(context, HeartBeatService.class);
            context.startService(intent);
        }catch (Exception ex){
            Log.w(TAG, ex.getMessage(), ex);
        }
        isInit = true;
    }

    /**
     * 在子线程中初始化并上报启动操作
     */
    public static void initWithOpenInfo(final Application context) {
        // init and the startup report run off the calling thread; if either throws, error sends a
        // startup report with status 0 and the exception.
        new IpuThread("initWithBasicInfo") {

            @Override
            protected void execute() throws Exception {
                IpuCount.init(context);
                IpuCount.sendOper(1, null);
            }

            @Override
            protected void error(Exception e) {
                super.error(e);
                IpuCount.sendOper(0, e);
            }

        }.start();
    }

    /**
     * 检查context是否已设置
     */
    private static void checkState() {
        if (context == null) {
            throw new IllegalStateException("context has not been set");
        }
    }

    public static void sendOper(String operType, String operName, int status, Exception e) {
        sendOper(status, e);
    }

    /**
     * Status 1 means a successful start and 0 a failure, as passed by initWithOpenInfo.
     */
    public static void sendOper(final int status, final Exception e) {
        // With needLocation true, the startup report is built inside the locate callback, so it is
        // built only once locating completes.
        if (needLocation) {
            LocateInfoUtil.getInstance().locate(new LocateInfoUtil.ILocateCompleted() {

                @Override
                public void onLocateCompleted() {
                    send(IpuCountReport.getOperInfo(status, e),
                        ReportType.getReportFileName(ReportType.START));
                }
            });
        }
        else {
            // 发送数据
            send(IpuCountReport.getOperInfo(status, e), ReportType.getReportFileName(ReportType.START));
        }
    }

    public static void sendHeartBeat(int count) {
        // 发送数据
        send(IpuCountReport.getHeartBeatInfo(count), ReportType.getReportFileName(ReportType.HEARTBEAT));
    }

    /**
     * 插件操作方法
     * 
     * @param startTimestamp
     *            插件开始时的时间戳
     * @param duration
     *            插件执行时长 毫秒单位
     * @param curPlugin
     *            当前插件
     * @param lastPagePlugin
     *            上一插件
     * @param status
     *            状态 1=成功 0=失败
     * @param exception
     *            异常
     */
    public static void sendPlugin(long startTimestamp, long duration, String curPlugin,
        String lastPagePlugin, int status, Throwable exception) {
        // 发送数据
        send(
            IpuCountReport.getPluginInfo(startTimestamp, duration, curPlugin, lastPagePlugin, status,
                exception), ReportType.getReportFileName(ReportType.PLUGIN));
    }

    /**
     * 数据请求方法
     * 
     * @param startTimestamp
     *            请求开始时的时间戳
     * @param duration
     *            请求时长 毫秒单位
     * @param curAction
     *            当前响应(请求)
     * @param params
     *            响应(请求)参数
     * @param lastPageOrPlugin
     *            上一页面或插件,无要求
     * @param status
     *            状态 1=成功 0=失败
     * @param exception
     *            异常
     */
    public static void sendData(long startTimestamp, long duration, String curAction, String params,
        String lastPageOrPlugin, int status, Throwable exception) {
        try {
            // If the limit step throws, the untrimmed params are sent unchanged.
            params = StringUtil.getLimitParams(params, 3.0F, 2.5F);
        }
        catch (UnsupportedEncodingException e) {
            IpuMobileLog.e(TAG, e.toString());
        }
        // 发送数据
        send(IpuCountReport.getDataRequestInfo(startTimestamp, duration, curAction, params, lastPageOrPlugin, status,
            exception), ReportType.getReportFileName(ReportType.DATA));
    }

    /**
     * 页面操作方法
     * 
     * @param startTimestamp
     *            页面开始时的时间戳
     * @param duration
     *            页面停留时长 毫秒单位
     * @param curPage
     *            当前页面
     * @param params
     *            页面对应的参数
     * @param lastPage
     *            上一页面
     * @param status
     *            状态 1=成功 0=失败
     * @param exception
     *            异常
     */
    public static void sendPage(long startTimestamp, long duration, String curPage, String params,
        String lastPage, int status, Throwable exception) {
        try {
            params = StringUtil.getLimitParams(params, 3.0F, 2.5F);
        }
        catch (UnsupportedEncodingException e) {
            IpuMobileLog.e(TAG, e.toString());
        }
        // 发送数据
        send(
            IpuCountReport.getPageInfo(startTimestamp, duration, curPage, params, lastPage, status,
                exception), ReportType.getReportFileName(ReportType.PAGE));
    }

    public static void sendCrash(Throwable e, String exception) {
        try {
            // The text is limited like page and data params before being packed into the crash
            // report.
            exception = StringUtil.getLimitParams(exception, 3.0F, 2.5F);
        }
        catch (UnsupportedEncodingException uee) {
            IpuMobileLog.e(TAG, uee.toString());
        }
        // 发送数据
        send(IpuCountReport.getCrashInfo(e, exception), ReportType.getReportFileName(ReportType.CRASH));
    }

    public static void sendDefine(String target, String json) {
        // Same address lookup as the private send, so a custom event follows the same live or
        // cached path as the other reports.
        InetSocketAddress defineAddress = CountServiceManager.getServiceAddress();
        if (defineAddress != null) {
            send(defineAddress.getHostString(), defineAddress.getPort(),
                IpuCountReport.getCustomInfo(target, json), ReportType.getReportFileName(ReportType.CUSTOM));
        }
        else {
            // Cached like the other reports, and sent with the next flush.
            send(IpuCountReport.getCustomInfo(target, json), ReportType.getReportFileName(ReportType.CUSTOM));
        }
    }

    private static void send(final String json, final String behaviour) {
        // When an address is known, the report is queued for the live path; otherwise it is
        // written to its cache file on the caller's thread.
        InetSocketAddress defaultAddress = CountServiceManager.getServiceAddress();
        if (defaultAddress != null) {
            send(defaultAddress.getHostString(), defaultAddress.getPort(), json, behaviour);
        }
        else {
            try {
                String countFilePath =
                    MobileFileUtil.getInstance().getDirectionInSandbox(
                        "IpuCount" + File.separator + behaviour);
                File countFile = FileUtil.getFile(countFilePath);
                // Opened for appending; the "~~~" suffix is the record separator that
                // sendFromCountFile splits on.
                FileUtil.writeFile(json + "~~~", countFile.getCanonicalPath(), true);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void send(final String ip, final int port, final String json, final String behaviour) {
        countThreadExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    IpuMobileLog.w(TAG, json);
                    // The serial number is fetched before the send and setData runs only after the
                    // report has been sent or cached; an exception skips setData.
                    SerialNumProducer.getInstance(IpuCount.getContext()).getSerialNum();
                    boolean isNetwork = DeviceInfo.getInstance().isNetworkConnected();
                    // Connectivity is checked on the worker thread when the task runs, not when
                    // the report was queued.
                    if (isNetwork) {
                        UdpUtil.send(ip, port, json);

                        // 有网络时立即发送本地日志
                        IpuCount.sendAllCaches();
                    }
                    else {
                        String countFilePath =
                            MobileFileUtil.getInstance().getDirectionInSandbox(
                                "IpuCount" + File.separator + behaviour);
                        File countFile = FileUtil.getFile(countFilePath);
                        FileUtil.writeFile(json + "~~~", countFile.getCanonicalPath(), true);
                    }
                    SerialNumProducer.getInstance(context).setData();
                }
                catch (Exception e) {
                    // Failures are only logged; a report lost here is not written to the cache.
                    Log.e(TAG, "send日志发送失败..." + e.getMessage());
                }

            }
        });
    }

    /**
     * 发送本地全部缓存
     */
    public static void sendAllCaches() throws Exception {
        String[] countFileList = ReportType.getLogFiles();
        // No cache files means nothing to do.
        if (countFileList == null || countFileList.length <= 0) {
            return;
        }
        for (String countFileName : countFileList) {
            // The address is looked up again for each file; when it is null that file is left
            // untouched for a later flush.
            InetSocketAddress serviceAddress =
                CountServiceManager.getServiceAddress();
            if (serviceAddress != null) {
                sendFromCountFile(serviceAddress.getHostString(), serviceAddress.getPort(), countFileName);
            }
        }
    }

    /**
     * Cache files whose flush is queued or running. A file is read again only after its flush has
     * emptied it, so its records are not sent twice.
     */
    private static final Set<String> flushingFiles = Collections.synchronizedSet(new HashSet<String>());

    private static void sendFromCountFile(final String ip, final int port, final String behaviour) throws Exception {
        // add returns false when this file already has a flush queued or running, so the call
        // returns without reading it.
        if (!flushingFiles.add(behaviour)) {
            return;
        }
        BufferedReader buffIn = null;
        boolean queued = false;
        try {
            String countFilePath =
                MobileFileUtil.getInstance().getDirectionInSandbox(
                    "IpuCount" + File.separator + behaviour);
            final File countFile = FileUtil.getFile(countFilePath);
            buffIn =
                new BufferedReader(new FileReader(countFile));
            String tmp = null;
            StringBuilder buff = new StringBuilder();
            while ((tmp = buffIn.readLine()) != null) {
                buff.append(tmp).append(IpuCountConstant.LINE_SEPARATOR);
            }
            if (buff.length() > 0) {
                // Cuts one character from the end, where the loop left a separator after the last
                // line.
                buff.setLength(buff.length() - 1);
            }
            if ("".equals(buff.toString())) {
                // An empty file queues no task, so the finally block releases the flushingFiles
                // entry.
                return;
            }
            countFileThreadExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    // Records are split on the "~~~" marker; for example "a~~~b~~~" gives ["a",
                    // "b"], because split drops the trailing empty string.
                    String[] contentArr = buff.toString().split("~~~");
                    try {
                        for (String content : contentArr) {
                            // Each cached record gets "###" plus the send time in milliseconds, so
                            // "a" at 1234 ms goes out as "a###1234".
                            content += "###" + IpuCount.formatTime(IpuCount.currentTime());
                            UdpUtil.send(ip, port, content);
                            // A 20 ms pause between packets spaces out the burst of UDP sends.
                            Thread.sleep(20);
                        }

                        // The file is emptied only after every record was sent; if a send throws,
                        // the file keeps all its records and the next flush sends them again.
                        FileUtil.writeFile("", countFile.getCanonicalPath());
                    }
                    catch (Exception e) {
                        Log.w(TAG, e.getMessage(), e);
                    }
                    finally {
                        // Releasing the entry here, whether the flush succeeded or failed, lets
                        // the next sendAllCaches read this file again.
                        flushingFiles.remove(behaviour);
                    }

                }
            });
            // Once the task is queued, the task itself owns releasing the entry, so the finally
            // block must not remove it.
            queued = true;

        }
        finally {
            if (!queued)
                flushingFiles.remove(behaviour);
            if (buffIn != null)
                buffIn.close();
        }
    }

    public static Application getContext() {
        return context;
    }

    public static void setLoggingEnable(boolean enable) {
        IpuCount.loggingEnable = enable;
    }

    public static boolean isLoggingEnable() {
        return loggingEnable;
    }

    public static int currentTimestamp() {
        // Seconds since the epoch, truncated to int.
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static String formatTime(long time) {
        // The millisecond value as a decimal string, for example 1234 becomes "1234".
        return time + "";
    }

    /**
     * 设置用户ID
     */
    public static void setUserId(String userId) {
        AppInfo.getInstance().setUserId(userId);
    }

    /**
     * 设置心跳周期
     * 
     * @param heart_beat_period 心跳秒数
     */
    public static void setHeartBeatPeriod(int heart_beat_period) {
        IpuCount.heart_beat_period = heart_beat_period;
    }

    /**
     * 获取心跳周期
     * 
     * @return 心跳秒数
     */
    public static int getHeartBeatPeriod() {
        return IpuCount.heart_beat_period;
    }
}
