/*
 * Gathers device facts for counting reports: identifiers from the telephony and settings services,
 * build fields, network addresses, screen metrics, memory, disk, battery, root markers and time
 * elapsed since the instance was made. One shared instance holds the context used by every
 * system-service call, so a context must be set before the context-dependent getters run.
 * getDeviceInfo and getCrashData call the getters in a fixed order and join the results with
 * "###", so a field's meaning comes only from its position. Total RAM is read from /proc/meminfo
 * and kept in a static cache.
 */
package com.ai.ipu.count.info;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.ai.ipu.count.IpuCount;
import com.ai.ipu.mobile.device.DeviceInfoUtil;
import com.ai.ipu.mobile.util.IpuMobileLog;
import com.mashape.relocation.conn.util.InetAddressUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 设备相关信息代理类
 *
 */
public class DeviceInfo {

    protected static final String TAG = "DeviceInfo";
    private Context context;
    /**
     * Fixed platform code returned by getPlatForm and written first in getDeviceInfo.
     */
    private String platform = "A";
    /**
     * Set once in the constructor, on the first getInstance or setContext call; getRunningTime
     * measures from it in IpuCount.currentTimestamp units.
     */
    private int startTime;

    private DeviceInfo() {
        startTime = IpuCount.currentTimestamp();
    }

    private static class InstanceHolder {
        private static DeviceInfo instance = new DeviceInfo();
    }

    /**
     * 获取单利模式的单例
     *
     * @return 单例
     */
    public static DeviceInfo getInstance() {
        DeviceInfo deviceInfo = InstanceHolder.instance;
        // Once IpuCount holds a context, every call replaces context with it; until then a context
        // given to setContext stays.
        if (IpuCount.getContext() != null) deviceInfo.context = IpuCount.getContext();
        return deviceInfo;
    }

    public static void setContext(Context context) {
        getInstance().context = context;
    }

    /**
     * 获取imei
     *
     * @return String
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("MissingPermission")
    public String getImei() {
        TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Below API 26 the older getDeviceId call is used. From API 26 getImei is used. From API 29
        // ordinary apps are refused, and the IMEI is then null.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return mTelephonyMgr.getDeviceId();
            } else {
                return mTelephonyMgr.getImei();
            }
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * 获取imsi
     *
     * @return String
     */
    @SuppressLint("MissingPermission")
    public String getImsi() {
        TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // From API 29 ordinary apps are refused, as for the IMEI, and the IMSI is then null.
        try {
            return mTelephonyMgr.getSubscriberId();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * 获取当前机型的model
     *
     * @return model
     */
    public String getModel() {
        return Build.MODEL;
    }

    /**
     * 获取UUID
     *
     * @return uuid
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public String getUUID() {
        // Returns the Settings.Secure.ANDROID_ID value as the platform gives it; nothing is
        // generated here.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 获取手机生产商
     *
     * @return
     */
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * 获取手机品牌
     *
     * @return
     */
    public String getBrand() {
        return Build.BRAND;
    }

    /**
     * 获取手机
     *
     * @return
     */
    public String getProductName() {
        return Build.PRODUCT;
    }

    /**
     * 获取系统版本
     *
     * @return
     */
    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取系统版本
     *
     * @return
     */
    public String getSdkVersion() {
        // The API level as text, e.g. "29", unlike getOSVersion, which gives the release name such
        // as "10".
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * 获取平台名称
     *
     * @return
     */
    public String getPlatForm() {
        return this.platform;
    }

    /**
     * 获取MAC地址
     *
     * @return
     */
    public String getMAC() {
        // Reads the MAC from the current Wi-Fi connection info and returns the string as WifiInfo
        // reports it.
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }

    /**
     * 获取IP地址
     *
     * @return
     */
    public String getIPV4() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            IpuMobileLog.e(TAG, ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * 获取IPv6地址
     *
     * @return
     */
    public String getIPV6() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    String ipv6 = inetAddress.getHostAddress();
                    // Only scoped IPv6 strings holding both "::" and a "%" zone suffix are
                    // considered; the zone is cut off, so "fe80::1c2a%wlan0" becomes "fe80::1c2a"
                    // and is returned if it still parses as IPv6. An address with no "%" is never
                    // returned.
                    if (ipv6.contains("::") && ipv6.contains("%")) {
                        ipv6 = ipv6.substring(0, ipv6.indexOf("%"));
                    } else {
                        continue;
                    }
                    if (InetAddressUtils.isIPv6Address(ipv6)) {
                        return ipv6;
                    }
                }
            }
        } catch (SocketException ex) {
            IpuMobileLog.e(TAG, ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * 获取GPS信息
     *
     * @return
     */
    public String getGPS() {
        return null;
    }

    /**
     * 获取屏幕宽高
     *
     * @return width*height
     */
    public String getScreenSize() {

        // Pixel size of the default display as width*height, e.g. "1080*1920"; the order follows
        // the current rotation.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        return screenWidth + "*" + screenHeight;
    }

    /**
     * 获取屏幕dpi
     *
     * @return
     */
    public String getScreenDpi() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        // densityDpi is the density bucket in dots per inch, e.g. 480, returned as text.
        return String.valueOf(dm.densityDpi);
    }

    /**
     * 获取当前是否联网
     *
     * @return
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network yields null, which is reported as not connected.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * 获取CPU归属设备
     *
     * @return
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public String getCpu() {
        // Before API 21 the single CPU_ABI field is used; from API 21 the first entry of
        // SUPPORTED_ABIS, the most preferred ABI such as "arm64-v8a", is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return Build.CPU_ABI;
        } else {
            return Build.SUPPORTED_ABIS[0];
        }
    }

    /**
     * 获取openGL
     *
     * @return
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public String getOpenGL() {
        PackageManager packageManager = context.getPackageManager();
        FeatureInfo[] featureInfos = packageManager.getSystemAvailableFeatures();
        // Scans system features for the entry with a null name, which stands for OpenGL ES; its
        // reqGlEsVersion keeps the major version in the high 16 bits, so 0x00030002 gives "3". "1"
        // is returned when that entry is absent or its version is undefined.
        if (featureInfos != null && featureInfos.length > 0) {
            for (FeatureInfo featureInfo : featureInfos) {
                if (featureInfo.name == null) {
                    if (featureInfo.reqGlEsVersion != FeatureInfo.GL_ES_VERSION_UNDEFINED) {
                        return Integer.toString((featureInfo.reqGlEsVersion & 0xffff0000) >> 16);
                    } else {
                        return "1";
                    }
                }
            }
        }
        return "1";
    }

    /**
     * Cache for getTotalRAM in megabytes; 0 means not read yet, so a failed read leaves it 0 and
     * the file is read again on the next call.
     */
    private static long totalMemory = 0;

    private static long getTotalRAM() {
        long _totalMemory = 0;// 以M的形式
        RandomAccessFile reader = null;
        if (totalMemory == 0) {
            try {
                // Only the first line is read, expected to be MemTotal; the last run of digits is
                // taken, so "MemTotal: 3882012 kB" gives 3882012 / 1024 = 3791 MB. A line without
                // digits leaves value empty, parsing fails and 0 is stored.
                reader = new RandomAccessFile("/proc/meminfo", "r");
                String load = reader.readLine();
                Pattern p = Pattern.compile("(\\d+)");
                Matcher m = p.matcher(load);
                String value = "";
                while (m.find()) {
                    value = m.group(1);
                }
                try {
                    _totalMemory = Long.parseLong(value) / 1024;
                } catch (NumberFormatException ex) {
                    _totalMemory = 0;
                }
                totalMemory = _totalMemory;
            } catch (IOException ex) {
                Log.w(TAG, ex.getMessage(), ex);
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException ex) {
                    Log.w(TAG, ex.getMessage(), ex);
                }

            }
        }
        return totalMemory;
    }

    /**
     * 获取当当前RAM
     *
     * @return
     */
    public double getRamCurrent() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // Used memory in MB: availMem is in bytes and >> 20 divides by 1,048,576, so 3791 MB total
        // with 1,610,612,736 bytes available (1536 MB) gives 2255.0.
        return getTotalRAM() - (mi.availMem >> 20);
    }

    /**
     * 获取RAM大小
     *
     * @return
     */
    public double getRamTotal() {
        // The cached megabyte figure widened to double, so it prints as e.g. "3791.0" in
        // getCrashData.
        return getTotalRAM();
    }

    /**
     * 获取当前磁盘信息
     *
     * @return
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public String getDiskCurrent() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Measures the partition holding Environment.getRootDirectory(). Before API 18 the int
            // block counts are cast to long before multiplying so the byte product does not
            // overflow int; used size is total minus available in whole MiB, e.g. 1,000,000 blocks
            // of 4096 bytes with 250,000 free gives 3,072,000,000 / 1,048,576 = 2929.
            StatFs statFs = new StatFs(Environment.getRootDirectory().getAbsolutePath());
            @SuppressWarnings("deprecation")
            long totalSize = (long) statFs.getBlockCount() * statFs.getBlockSize();
            @SuppressWarnings("deprecation")
            long availSize = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
            return Long.toString((totalSize - availSize) / (1024 * 1024));
        } else {
            StatFs statFs = new StatFs(Environment.getRootDirectory().getAbsolutePath());
            long totalSize = statFs.getBlockCountLong() * statFs.getBlockSizeLong();
            long availSize = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
            return Long.toString((totalSize - availSize) / (1024 * 1024));
        }
    }

    /**
     * 获取磁盘大小
     *
     * @return
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public String getDiskTotal() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            StatFs statFs = new StatFs(Environment.getRootDirectory().getAbsolutePath());
            @SuppressWarnings("deprecation")
            long totalSize = (long) statFs.getBlockCount() * statFs.getBlockSize();
            // Same partition as getDiskCurrent; the full byte size is truncated to whole MiB, so
            // the example there gives 3906.
            return Long.toString(totalSize / (1024 * 1024));
        } else {
            StatFs statFs = new StatFs(Environment.getRootDirectory().getAbsolutePath());
            long totalSize = statFs.getBlockCountLong() * statFs.getBlockSizeLong();
            return Long.toString(totalSize / (1024 * 1024));
        }
    }

    /**
     * 电池状态百分比
     *
     * @return
     */
    public double getBatteryLevel() {
        float level = 0.0f;
        try {
            // Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky
            // battery broadcast without subscribing.
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(
                    Intent.ACTION_BATTERY_CHANGED));
            if (batteryIntent != null) {
                int rawlevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Missing extras (-1) or a non-positive scale would give a meaningless percentage,
                // so 0 is returned; otherwise level 45 on scale 100 gives 45.0.
                if (rawlevel <= -1 || scale <= 0) {
                    return level;
                }
                level = ((float) rawlevel / scale) * 100.0f;
            }
            return level;
        } catch (Exception e) {
            // Any failure here falls back to 0.0 and is logged only when IpuCount logging is on.
            if (IpuCount.isLoggingEnable()) Log.i(TAG, "Can't get batter level");
            return level;
        }
    }

    /**
     * 获取当前启动时间
     *
     * @return
     */
    public String getRunningTime() {
        // Elapsed time since this instance was constructed, as a decimal string.
        return Integer.toString(IpuCount.currentTimestamp() - startTime);
    }

    /**
     * 时区
     *
     * @return
     */
    public String getTimezone() {
        // Timezone ID such as "Asia/Shanghai", read from the JVM default at call time.
        return TimeZone.getDefault().getID();
    }

    /**
     * 获取当前屏幕是横屏还是竖屏
     *
     * @param context
     * @return String
     */
    static String getOrientation(Context context) {
        // Maps the Configuration orientation constant to a label and returns null for any other
        // value; unlike the other getters it uses the context passed in, not the instance's.
        int orientation = context.getResources().getConfiguration().orientation;
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                return "Landscape";
            case Configuration.ORIENTATION_PORTRAIT:
                return "Portrait";
            case Configuration.ORIENTATION_SQUARE:
                return "Square";
            case Configuration.ORIENTATION_UNDEFINED:
                return "Unknown";
        }
        return null;
    }

    /**
     * 获取设备的名称
     *
     * @return String
     */
    @SuppressLint("MissingPermission")
    public String getDeviceName() {
        // From API 23 the BLUETOOTH permission is checked at runtime, and a denial returns null
        // before the adapter is asked.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            int permission = context.checkSelfPermission(Manifest.permission.BLUETOOTH);
            if (permission == PackageManager.PERMISSION_DENIED) {
                return null;
            }
        }
        // A device without Bluetooth has no default adapter, and no name.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter == null ? null : bluetoothAdapter.getName();
    }

    /**
     * Fixed locations of an su binary checked by isRooted.
     */
    private static final String[] paths = new String[]{
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su"
    };

    /**
     * 判断是否root
     *
     * @return 1表示root,0表示未root
     */
    public int isRooted() {
        // Returns 1 at the first listed path that exists and 0 if none does; getCrashData writes
        // it as that digit.
        for (String pathDir : paths) {
            File file = new File(pathDir);
            boolean fileExist = file.exists();
            if (fileExist) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * 获取设备基本信息
     *
     * @return
     */
    public String getDeviceInfo() {
        // Builds 16 fields separated by "###" in a fixed order; a null from any getter is written
        // as the text "null", keeping every later field in its place. The twelfth slot always
        // holds the literal "重复topic", and the two addresses at the end come from DeviceInfoUtil,
        // not from getIPV4 or getIPV6.
        StringBuilder sb = new StringBuilder();
        sb.append(getPlatForm()).append("###");
        sb.append(getImei()).append("###");
        sb.append(getUUID()).append("###");
        sb.append(SimAndNetInfo.getInstance().getTel()).append("###");
        sb.append(getImsi()).append("###");
        sb.append(getOSVersion()).append("###");
        sb.append(getSdkVersion()).append("###");
        sb.append(getTimezone()).append("###");
        sb.append(getModel()).append("###");
        sb.append(getManufacturer()).append("###");
        sb.append(getBrand()).append("###");
        sb.append("重复topic").append("###");
        sb.append(getScreenSize()).append("###");
        sb.append(getMAC()).append("###");
        sb.append(DeviceInfoUtil.getIP()).append("###");
        sb.append(DeviceInfoUtil.getIP6());
        return sb.toString();
    }

    /**
     * 获取设备的配置信息
     *
     * @return
     */
    public String getCrashData() {
        // Joins seven values with "###": CPU ABI, GL ES major version, used and total RAM as
        // doubles, battery percent, running time and the root flag, e.g.
        // "arm64-v8a###3###2255.0###3791.0###45.0###120###0".
        StringBuilder sb = new StringBuilder();
        sb.append(getCpu()).append("###");
        sb.append(getOpenGL()).append("###");
        sb.append(getRamCurrent()).append("###");
        sb.append(getRamTotal()).append("###");

        sb.append(getBatteryLevel()).append("###");
        sb.append(getRunningTime()).append("###");
        sb.append(isRooted());
        return sb.toString();
    }
}
