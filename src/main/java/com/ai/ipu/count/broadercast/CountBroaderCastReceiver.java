/*
 * Reacts to the broadcasts it is registered for by flushing the locally cached reports through
 * IpuCount.sendAllCaches, but only while DeviceInfo reports a connected network.
 */
package com.ai.ipu.count.broadercast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ai.ipu.count.IpuCount;
import com.ai.ipu.count.info.DeviceInfo;

/**
 * 网络变化广播接收器，网络恢复时上报本地缓存
 */
public class CountBroaderCastReceiver extends BroadcastReceiver {

    private static final String TAG = "CountBroaderCastReceiver";

    /**
     * @param owner 注册方，null表示无
     */
    public CountBroaderCastReceiver(Object owner) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DeviceInfo.getInstance().isNetworkConnected()) {
            try {
                // Failures while flushing are logged as warnings and swallowed, so the broadcast
                // callback itself does not throw.
                IpuCount.sendAllCaches();
            }
            catch (Exception e) {
                Log.w(TAG, e.getMessage(), e);
            }
        }
    }
}
