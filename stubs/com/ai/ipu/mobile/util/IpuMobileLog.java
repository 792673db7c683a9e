/*
 * Stand-in for IpuMobileLog of the maker's mobile library, which may not be used here: only the
 * members that this project calls, writing to android.util.Log.
 */
package com.ai.ipu.mobile.util;

import android.util.Log;

public class IpuMobileLog {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
