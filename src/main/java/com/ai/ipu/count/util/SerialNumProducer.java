/*
 * Hands out per-install report serial numbers stored in private SharedPreferences. getSerialNum
 * returns the stored value plus one without saving it, and setData persists the last value
 * returned, so the two are used as a pair.
 */
package com.ai.ipu.count.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本安装发送报文的序号，保存在SharedPreferences中
 */
public class SerialNumProducer {

    private static final String PREFERENCES_NAME = "IpuCountSerialNum";
    private static final String KEY = "serialNum";
    private static SerialNumProducer instance = new SerialNumProducer();

    private SharedPreferences preferences;
    private long serialNum;

    private SerialNumProducer() {
    }

    public static SerialNumProducer getInstance(Context context) {
        instance.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return instance;
    }

    /**
     * @return 下一个序号
     */
    public synchronized long getSerialNum() {
        // Repeated calls without setData return the same number, e.g. a stored 4 gives 5 each
        // time.
        serialNum = preferences.getLong(KEY, 0) + 1;
        return serialNum;
    }

    /**
     * 保存当前序号
     */
    public synchronized void setData() {
        preferences.edit().putLong(KEY, serialNum).apply();
    }
}
