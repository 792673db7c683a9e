/*
 * Keeps the last known device location in a singleton. locate fills it from the first enabled
 * provider that has one and then calls back. addLocationInfo writes that stored longitude and
 * latitude into report JSON, so locate must run first for a current value.
 */
package com.ai.ipu.count.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.ai.ipu.count.IpuCount;
import com.ai.ipu.mobile.util.IpuMobileLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 位置信息
 */
public class LocateInfoUtil {

    private static final String TAG = "LocateInfoUtil";
    private static LocateInfoUtil instance = new LocateInfoUtil();

    private Location location;

    /**
     * 定位完成回调
     */
    public interface ILocateCompleted {
        void onLocateCompleted();
    }

    private LocateInfoUtil() {
    }

    public static LocateInfoUtil getInstance() {
        return instance;
    }

    /**
     * 取最近一次已知位置，无论有无位置或权限都回调一次
     */
    public void locate(ILocateCompleted callback) {
        Location last = null;
        try {
            LocationManager manager = (LocationManager) IpuCount.getContext().getSystemService(Context.LOCATION_SERVICE);
            // getProviders(true) lists only enabled providers; the first non-null last known
            // location wins.
            for (String provider : manager.getProviders(true)) {
                last = manager.getLastKnownLocation(provider);
                if (last != null) {
                    break;
                }
            }
        }
        catch (SecurityException e) {
            // Without location permission the search ends, location becomes null, and the callback
            // still runs.
            IpuMobileLog.w(TAG, e.getMessage());
        }
        location = last;
        callback.onLocateCompleted();
    }

    /**
     * @param json json对象
     * @return 添加了经纬度的json对象，位置未知时为JSON null
     */
    public JSONObject addLocationInfo(JSONObject json) {
        try {
            // Both keys are always written; JSONObject.NULL keeps them present as JSON null when
            // there is no fix.
            json.put("longitude", location == null ? JSONObject.NULL : location.getLongitude());
            json.put("latitude", location == null ? JSONObject.NULL : location.getLatitude());
        }
        catch (JSONException e) {
            IpuMobileLog.e(TAG, e.getMessage(), e);
        }
        return json;
    }
}
