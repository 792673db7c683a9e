/*
 * Android service that, when IpuCount's heart-beat period is positive, runs a timer calling
 * IpuCount.sendHeartBeat(period) every period seconds, first after one full period. It cancels the
 * timer on destroy.
 */
package com.ai.ipu.count.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ai.ipu.count.IpuCount;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 心跳服务：心跳周期设置后，每个周期发送一次心跳
 */
public class HeartBeatService extends Service {

    private Timer timer;

    @Override
    public void onCreate() {
        super.onCreate();
        final int period = IpuCount.getHeartBeatPeriod();
        // 未设置周期(-1)时不发送心跳
        if (period > 0) {
            timer = new Timer("HeartBeatService");
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    IpuCount.sendHeartBeat(period);
                }
            }, period * 1000L, period * 1000L);
        }
    }

    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
