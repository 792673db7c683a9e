/*
 * Holds one count-config.xml delegate entry: the aspect name and the monitored method names, kept
 * and returned as the same list instance passed in.
 */
package com.ai.ipu.count.proxy;

import java.util.ArrayList;

/**
 * count-config.xml中一个被监控类的配置：监控类名与被监控的方法
 * 
 */
public class Delegate {

	private String aspectName;

	private ArrayList<String> methods;

	public Delegate(String aspectName, ArrayList<String> methods) {
		this.aspectName = aspectName;
		this.methods = methods;
	}

	public String getAspectName() {
		return aspectName;
	}

	public ArrayList<String> getMethods() {
		return methods;
	}
}
