/*
 * Follows the same timing and reporting flow as the data monitor, but through IpuCount.sendPage. A
 * start time is stored per method name before the call, and after it returns or throws, the
 * elapsed milliseconds are sent with the JSONArray argument's first two elements, status 1 or 0,
 * and the previously reported page.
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
 * Page页面埋点监控实现
 * 
 */
public class IpuPageMonitor extends AbstractIpuCountMonitor {

	private static final String TAG = IpuPageMonitor.class.getSimpleName();
	/**
	 * Static and shared by all instances; holds the first array element of the last report, null
	 * before any.
	 */
	private static String lastPage = null;

	private Map<String, Long> startTimeMap = new HashMap<String, Long>();
	private long endTime;
	private long duration;

	public IpuPageMonitor(Activity context) {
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
		this.duration = this.endTime - startTime;
		// Any other argument shape (not exactly one JSONArray) is timed but not reported.
		if (args.length == 1 && args[0] instanceof JSONArray) {
			try {
				JSONArray arr = (JSONArray) args[0];
				// 入参是一个JSONArray对象,保存入库
				IpuCount.sendPage(startTime, duration, arr.get(0).toString(),
						arr.get(1).toString(), lastPage, 1, null);
				// Updated only after sendPage, so the report just sent carries the page before it,
				// not itself.
				lastPage = arr.get(0).toString();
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
				IpuCount.sendPage(startTime, duration, arr.get(0).toString(),
						arr.get(1).toString(), lastPage, 0, e);
				lastPage = arr.get(0).toString();
			} catch (Exception ex) {
				Log.w(TAG, ex.getMessage(), ex);
			}
		}
	}

	@Override
	public void afterAdvice(Method method, Object[] args) {
	}

}
