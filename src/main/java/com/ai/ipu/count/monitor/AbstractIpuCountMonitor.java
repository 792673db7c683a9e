/*
 * Base for count monitors that keeps the Activity passed at construction for subclasses to use.
 */
package com.ai.ipu.count.monitor;

import android.app.Activity;

/**
 * 埋点监控抽象类，保存监控所在的Activity
 * 
 */
public abstract class AbstractIpuCountMonitor implements IIpuCountMonitor {

	protected Activity context;

	public AbstractIpuCountMonitor(Activity context) {
		this.context = context;
	}
}
