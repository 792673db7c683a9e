/*
 * Reports nothing and keeps no state; each advice only prints a trace line to standard output, and
 * beforeAdvice prints only when the sole argument is a JSONArray.
 */
package com.ai.ipu.count.monitor.impl;

import android.app.Activity;

import com.ai.ipu.count.monitor.AbstractIpuCountMonitor;

import java.lang.reflect.Method;

import org.json.JSONArray;

/**
 * 扫码埋点监控实现
 * 
 */
public class IpuScanMonitor extends AbstractIpuCountMonitor {

	public IpuScanMonitor(Activity context) {
		super(context);
	}

	@Override
	public void beforeAdvice(Method method, Object[] args) {
		// The other three advices print for any arguments, so a non-JSONArray call still shows
		// after-lines without a before-line.
		if (args.length == 1 && args[0] instanceof JSONArray) {
			System.out.println("IpuScanMonitor beforeAdvice()");
		}
	}

	@Override
	public void afterReturnAdvice(Method method, Object[] args) {
		System.out.println("IpuScanMonitor afterReturnAdvice()");
	}

	@Override
	public void afterThrowAdvice(Method method, Object[] args, Throwable e) {
		System.out.println("IpuScanMonitor afterThrowAdvice()");
	}

	@Override
	public void afterAdvice(Method method, Object[] args) {
		System.out.println("IpuScanMonitor afterAdvice()");
	}
}
