/*
 * Lazily builds, once per process, a map from monitored class names to Delegate entries read from
 * count-config.xml on the class path. Each delegate element is keyed by its class attribute and
 * holds its aspect attribute plus the name attributes of its nested method elements.
 */
package com.ai.ipu.count.config;

import com.ai.ipu.count.proxy.Delegate;
import com.ai.ipu.mobile.util.IpuMobileLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 埋点配置：读取类路径根目录下的count-config.xml
 * 
 */
public class IpuCountConfig {

	private static final String CONFIG_FILE = "count-config.xml";

	private static Map<String, Object> countConfigMap;

	/**
	 * @return 被监控类的全名到其Delegate的映射，无配置文件时为空
	 */
	public static synchronized Map<String, Object> getCountConfigMap() {
		// The map is created before parsing, so a missing file or a parse error still leaves an
		// empty or partly filled map. That map is cached and never reread.
		if (countConfigMap == null) {
			countConfigMap = new HashMap<String, Object>();
			try (InputStream in = IpuCountConfig.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
				if (in != null) {
					NodeList delegates = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
							.getElementsByTagName("delegate");
					for (int i = 0; i < delegates.getLength(); i++) {
						Element delegate = (Element) delegates.item(i);
						NodeList methodNodes = delegate.getElementsByTagName("method");
						ArrayList<String> methods = new ArrayList<String>();
						for (int j = 0; j < methodNodes.getLength(); j++) {
							methods.add(((Element) methodNodes.item(j)).getAttribute("name"));
						}
						countConfigMap.put(delegate.getAttribute("class"),
								new Delegate(delegate.getAttribute("aspect"), methods));
					}
				}
			} catch (Exception e) {
				IpuMobileLog.e(IpuCountConfig.class.getSimpleName(), e.getMessage(), e);
			}
		}
		return countConfigMap;
	}
}
