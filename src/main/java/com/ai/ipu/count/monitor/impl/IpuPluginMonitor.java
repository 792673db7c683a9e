/*
 * Times each monitored call by method name and reports it through IpuCount.sendPlugin. Each report
 * uses the string form of the first argument, status 1 on return or 0 with the exception on throw,
 * and the previously reported action.
 */
package com.ai.ipu.count.monitor.impl;

import android.app.Activity;

import com.ai.ipu.count.IpuCount;
import com.ai.ipu.count.monitor.AbstractIpuCountMonitor;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Plugin事件埋点监控实现
 * 
 */
public class IpuPluginMonitor extends AbstractIpuCountMonitor {

	/**
	 * Shared across instances and written through the synchronized setter; holds the first
	 * argument's string from the last report, null before any.
	 */
	private static String last_action = null;

	private Map<String, Long> startTimeMap = new HashMap<String, Long>();
	private long endTime;
	private long duration;

	private synchronized static void setLastAction(String value) {
		last_action = value;
	}

	public IpuPluginMonitor(Activity context) {
		super(context);
	}

	@Override
	public void beforeAdvice(Method method, Object[] args) {
		startTimeMap.put(method.getName(), System.currentTimeMillis());
	}

	@Override
	public void afterReturnAdvice(Method method, Object[] args) {
		// Needs a prior beforeAdvice for this name and a non-empty args. There is no catch here;
		// the proxy logs a failure and keeps the call's result.
		long startTime = startTimeMap.get(method.getName());
		this.endTime = System.currentTimeMillis();
		this.duration = this.endTime - startTime;
		// 系统只记录string对象
		IpuCount.sendPlugin(startTime, duration, args[0].toString(),
				last_action, 1, null);
		setLastAction(args[0].toString());
	}

	@Override
	public void afterThrowAdvice(Method method, Object[] args, Throwable e) {
		// Unlike the data monitor, there is no argument type check and no catch: an empty args or
		// a missing start time throws out of this advice.
		long startTime = startTimeMap.get(method.getName());
		this.endTime = System.currentTimeMillis();
		this.duration = this.endTime - startTime;
		IpuCount.sendPlugin(startTime, duration, args[0].toString(),
				last_action, 0, e);
		setLastAction(args[0].toString());
	}

	@Override
	public void afterAdvice(Method method, Object[] args) {
	}

}
