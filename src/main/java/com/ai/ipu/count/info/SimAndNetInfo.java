/*
 * Reads the SIM operator, the network operator, the phone number and the active network type from
 * the system TelephonyManager and ConnectivityManager, using the context IpuCount currently holds.
 */
package com.ai.ipu.count.info;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.ai.ipu.count.IpuCount;

/**
 * SIM卡与网络相关信息代理类
 *
 */
public class SimAndNetInfo {

    private Context context;

    private SimAndNetInfo() {
    }

    private static class InstanceHolder {
        private static SimAndNetInfo instance = new SimAndNetInfo();
    }

    /**
     * 获取单例，context取自IpuCount.getContext()
     *
     * @return 单例
     */
    public static SimAndNetInfo getInstance() {
        SimAndNetInfo simAndNetInfo = InstanceHolder.instance;
        // Each getInstance call rebinds the shared singleton to IpuCount's current context, so a
        // new application context is picked up on the next call.
        simAndNetInfo.context = IpuCount.getContext();
        return simAndNetInfo;
    }

    /**
     * Looked up on each call rather than cached, so it follows the rebound context.
     */
    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * 获取SIM卡运营商名称
     */
    public String getSimOperatorName() {
        return getTelephonyManager().getSimOperatorName();
    }

    /**
     * 获取网络运营商名称
     */
    public String getNetWorkOperatorName() {
        return getTelephonyManager().getNetworkOperatorName();
    }

    /**
     * 获取手机号码
     */
    @SuppressLint("MissingPermission")
    public String getTel() {
        return getTelephonyManager().getLine1Number();
    }

    /**
     * 获取当前网络类型名称，无网络时为null
     */
    public String getNetType() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Both a missing network and one that is not connected give null; otherwise the type name,
        // such as WIFI or MOBILE, is returned.
        return ni != null && ni.isConnected() ? ni.getTypeName() : null;
    }
}
