/*
 * Times each monitored call by method name and, when its only argument is a JSONArray, reports it
 * through IpuCount.sendData with the array's first two elements, status 1 on return or 0 with the
 * exception on throw, and the previous action. beforeAdvice stores the start time that
 * afterReturnAdvice or afterThrowAdvice later reads, so one of them must follow it for the same
 * method name.
 */
package com.ai.ipu.count.monitor.impl;

import android.app.Activity;
import android.util.Log;

import com.ai.ipu.count.IpuCount;
import com.ai.ipu.count.monitor.AbstractIpuCountMonitor;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Data事件埋点监控实现
 * 
 */
public class IpuDataMonitor extends AbstractIpuCountMonitor {

	private static final String TAG = IpuDataMonitor.class.getSimpleName();
	/**
	 * Static and shared by every instance: the first array element from the last report, passed as
	 * the previous action on the next one; null until a report is sent.
	 */
	private static String last_action = null;

	/**
	 * Keyed by method name only, so a nested or concurrent call of the same name overwrites the
	 * earlier start time.
	 */
	private Map<String, Long> startTimeMap = new HashMap<String, Long>();
	private long endTime;
	private long duration;

	private synchronized static void setLastAction(String value) {
		last_action = value;
	}

	public IpuDataMonitor(Activity context) {
		super(context);

	}

	@Override
	public void beforeAdvice(Method method, Object[] args) {
		startTimeMap.put(method.getName(), System.currentTimeMillis());
	}

	@Override
	public void afterReturnAdvice(Method method, Object[] args) {
		long startTime = startTimeMap.get(method.getName());
		this.endTime = System.currentTimeMillis();
		// E.g. start 1000 ms and end 1250 ms give a duration of 250.
		this.duration = this.endTime - startTime;
		if (args.length == 1 && args[0] instanceof JSONArray) {
			try {
				JSONArray arr = (JSONArray) args[0];
				// 入参是一个JSONArray对象,保存入库
				IpuCount.sendData(startTime, duration, arr.get(0).toString(),
						arr.get(1).toString(), last_action, 1, null);
				setLastAction(arr.get(0).toString());
			} catch (Exception e) {
				Log.w(TAG, e.getMessage(), e);
			}
		}
	}

	@Override
	public void afterThrowAdvice(Method method, Object[] args, Throwable e) {
		long startTime = startTimeMap.get(method.getName());
		this.endTime = System.currentTimeMillis();
		this.duration = this.endTime - startTime;
		if (args.length == 1 && args[0] instanceof JSONArray) {
			try {
				JSONArray arr = (JSONArray) args[0];
				// 入参是一个JSONArray对象,保存入库
				IpuCount.sendData(startTime, duration, arr.get(0).toString(),
						arr.get(1).toString(), last_action, 0, e);
				setLastAction(arr.get(0).toString());
			} catch (Exception ex) {
				Log.w(TAG, ex.getMessage(), ex);
			}
		}
	}

	@Override
	public void afterAdvice(Method method, Object[] args) {
	}
}
