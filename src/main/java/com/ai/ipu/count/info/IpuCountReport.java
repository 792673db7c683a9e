/*
 * Builds the JSON report strings for the mobile counting module: one public builder per event type
 * (start, heartbeat, plugin, data request, page, crash, custom) creates a fresh JSONObject and
 * tags it with eventType. Each builder then passes it through the shared add* helpers, which put
 * fields and return the same object, and returns the final toString(). Every field that would be
 * null, empty or the text "null" is written as JSONObject.NULL, so the key is still present in the
 * output. The only state shared between calls is the lazily created start id, so all reports from
 * one process run carry the same startId.
 */
package com.ai.ipu.count.info;

import com.ai.ipu.basic.file.FileUtil;
import com.ai.ipu.count.IpuCount;
import com.ai.ipu.count.util.LocateInfoUtil;
import com.ai.ipu.count.util.MobileFileUtil;
import com.ai.ipu.mobile.util.IpuMobileLog;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 移动客户端统计报文拼接类，属于统计模块内部实现
 */

public class IpuCountReport {
	/**
	 * Start id shared by every report built while this class stays loaded; it stays null until
	 * getStartId first runs.
	 */
	private static String startId = null;

	/**
	 * Throws even when reached through reflection, so the class is only ever used through its
	 * static methods.
	 */
	private IpuCountReport() {
		throw new IllegalStateException("IpuCountReport class");
	}

	/**
	 * 所有默认数据类型的集合类
	 *
	 */
	static public class ReportType {

		/**
		 * App启动事件
		 */
		public static final String START = "AppStart";

		/**
		 * App插件事件
		 */
		public static final String PLUGIN = "AppPlugin";

		/**
		 * App 页面打开关闭事件
		 */
		public static final String PAGE = "AppPageView";

		/**
		 * App 数据请求event
		 */
		public static final String DATA = "AppData";

		/**
		 * App 崩溃event
		 */
		public static final String CRASH = "AppCrash";

		/**
		 * App 心跳event
		 */
		public static final String HEARTBEAT = "AppHeartBeat";

		/**
		 * APP 自定义类型event
		 */
		public static final String CUSTOM = "AppCustom";

		/**
		 * @return 日志文件数组
		 * @throws IOException 异常
		 */
		public static String[] getLogFiles() throws IOException {

			// Resolves the sandbox folder named "IpuCount", which is where the count log files are
			// listed from.
			String directionInSandbox = MobileFileUtil.getInstance().getDirectionInSandbox("IpuCount");

			File file = FileUtil.getFile(directionInSandbox);

			// Returns bare file names, not full paths; per java.io.File, the result is null when
			// the path is not a directory or cannot be read.
			return file.list();
		}

		/**
		 * @param type 日志类型
		 * @return 文件目录名称
		 */
		public static String getReportFileName(String type) {
			// The default covers CUSTOM, unknown types and null alike; the comparisons call equals
			// on the constants, so a null type gives "COUNT_LOG" rather than an exception.
			String res = "COUNT_LOG";
			if (ReportType.START.equals(type)) {
				res = "START_LOG";
			} else if (ReportType.HEARTBEAT.equals(type)) {
				res = "HEARTBEAT_COUNT_LOG";
			} else if (ReportType.PLUGIN.equals(type)) {
				res = "PLUGIN_COUNT_LOG";
			} else if (ReportType.DATA.equals(type)) {
				res = "DATA_COUNT_LOG";
			} else if (ReportType.PAGE.equals(type)) {
				res = "PAGE_COUNT_LOG";
			} else if (ReportType.CRASH.equals(type)) {
				res = "CRASH_COUNT_LOG";
			}
			return res;
		}
	}

	/**
	 * @return 应用启动ID
	 */
	private static String getStartId() {
		// Generated once and then reused; a UUID such as 123e4567-e89b-... becomes the
		// 32-character hex string 123e4567e89b... after the dashes are removed.
		if (isNull(startId)) {
			startId = UUID.randomUUID().toString();
			startId = startId.replaceAll("-", "");
		}
		return startId;
	}

	/**
	 * @param json 原有json对象
	 * @return 添加基本信息后的json 对象
	 */
	public static JSONObject addBaseInfo(JSONObject json) {
		// Device id and package name are read before the try block, so an exception thrown by
		// these getters is not caught here and reaches the caller.
		String deviceId = DeviceInfo.getInstance().getUUID();
		String appId = AppInfo.getInstance().getPackageName();
		try {
			json.put("startId", getStartId());
			// Using JSONObject.NULL keeps the key in the output with a JSON null value instead of
			// leaving it out, so receivers always see the same set of keys.
			json.put("deviceId", isNull(deviceId) ? JSONObject.NULL : deviceId);
			json.put("appId", isNull(appId) ? JSONObject.NULL : appId);
			// sendTime is the moment the report is assembled, not when the event happened; the
			// event builders keep that separately in startTime.
			json.put("sendTime", IpuCount.currentTime());
		} catch (JSONException e) {
			IpuMobileLog.e(IpuCountReport.class.getSimpleName(), e.getMessage(), e);
		}
		return json;
	}

	/**
	 * 添加设备信息，注：不添加设备网络信息，加速
	 *
	 * @param json json对象
	 * @return 添加不带设备/网络状态的设备信息json串 对象
	 */
	public static JSONObject addNoStatusDeviceInfo(JSONObject json) {
		// Each getter is called and stored in turn; if a put throws, the fields already added stay
		// in the object and the rest are skipped.
		try {
			String platform = DeviceInfo.getInstance().getPlatForm();
			json.put("platform", isNull(platform) ? JSONObject.NULL : platform);
			String imei = DeviceInfo.getInstance().getImei();
			json.put("imei", isNull(imei) ? JSONObject.NULL : imei);
			// simNumber is always sent as JSON null.
			json.put("simNumber", JSONObject.NULL);

			String imsi = DeviceInfo.getInstance().getImsi();
			json.put("imsi", isNull(imsi) ? JSONObject.NULL : imsi);
			String osVersion = DeviceInfo.getInstance().getOSVersion();
			json.put("osVersion", isNull(osVersion) ? JSONObject.NULL : osVersion);
			String timezone = DeviceInfo.getInstance().getTimezone();
			json.put("timeZoneId", isNull(timezone) ? JSONObject.NULL : timezone);
			String model = DeviceInfo.getInstance().getModel();
			json.put("model", isNull(model) ? JSONObject.NULL : model);
			String manufacturer = DeviceInfo.getInstance().getManufacturer();
			json.put("manufacturer", isNull(manufacturer) ? JSONObject.NULL : manufacturer);
			String brand = DeviceInfo.getInstance().getBrand();
			json.put("brand", isNull(brand) ? JSONObject.NULL : brand);
			String deviceName = DeviceInfo.getInstance().getDeviceName();
			json.put("deviceName", isNull(deviceName) ? JSONObject.NULL : deviceName);
			String screenSize = DeviceInfo.getInstance().getScreenSize();
			json.put("screenSize", isNull(screenSize) ? JSONObject.NULL : screenSize);
			String screenDpi = DeviceInfo.getInstance().getScreenDpi();
			json.put("screenDpi", isNull(screenDpi) ? JSONObject.NULL : screenDpi);
			// The SIM operator comes from SimAndNetInfo, not DeviceInfo, yet it is grouped here
			// with the fields that do not change while the app runs.
			String simOperator = SimAndNetInfo.getInstance().getSimOperatorName();
			json.put("simOperator", isNull(simOperator) ? JSONObject.NULL : simOperator);
			String mac = DeviceInfo.getInstance().getMAC();
			json.put("mac", isNull(mac) ? JSONObject.NULL : mac);
		} catch (JSONException e) {
			IpuMobileLog.e(IpuCountReport.class.getSimpleName(), e.getMessage(), e);
		}
		return json;
	}

	/**
	 * 添加设备信息，比@addNoStatusDeviceInfo方法多添加了网络状态，用于心跳之外的事件
	 *
	 * @param json json对象
	 * @return 添加设备/网络状态json串 对象
	 */
	public static JSONObject addDeviceInfo(JSONObject json) {
		try {
			// Adds network-dependent values on top of the fields from addNoStatusDeviceInfo;
			// callers that want full device data, such as getOperInfo and getCrashInfo, call both
			// helpers.
			String ipv4 = DeviceInfo.getInstance().getIPV4();
			json.put("ipv4", isNull(ipv4) ? JSONObject.NULL : ipv4);
			String ipv6 = DeviceInfo.getInstance().getIPV6();
			json.put("ipv6", isNull(ipv6) ? JSONObject.NULL : ipv6);
			String netType = SimAndNetInfo.getInstance().getNetType();
			json.put("netType", isNull(netType) ? JSONObject.NULL : netType);
			String netWorkOperatorName = SimAndNetInfo.getInstance().getNetWorkOperatorName();
			json.put("netOperator", isNull(netWorkOperatorName) ? JSONObject.NULL : netWorkOperatorName);
		} catch (JSONException e) {
			IpuMobileLog.e(IpuCountReport.class.getSimpleName(), e.getMessage(), e);
		}
		// Location is added outside the try block, and the json it returns replaces the local
		// reference, so callers must use the return value rather than their original object.
		json = LocateInfoUtil.getInstance().addLocationInfo(json);
		return json;
	}

	/**
	 * 添加个APP信息
	 *
	 * @param json json对象
	 * @return 添加了应用程序信息的json 串
	 */
	public static JSONObject addAppInfo(JSONObject json) {
		try {
			String appName = AppInfo.getInstance().getAppName();
			String appVersion = AppInfo.getInstance().getAppVersion();
			// The value sent as sdkVersion is the SDK version reported by AppInfo, not the app's
			// own version.
			String countVersion = AppInfo.getInstance().getSdkVersion(); // 获取sdk的版本
			json.put("appName", isNull(appName) ? JSONObject.NULL : appName);
			json.put("appVersion", isNull(appVersion) ? JSONObject.NULL : appVersion);
			json.put("sdkVersion", isNull(countVersion) ? JSONObject.NULL : countVersion);
		} catch (JSONException e) {
			IpuMobileLog.e(IpuCountReport.class.getSimpleName(), e.getMessage(), e);
		}
		return json;
	}

	/**
	 * 添加和crash捕获相关的数据打包方法
	 *
	 * @param json json对象
	 * @return 添加了崩溃捕获信息的json 对象
	 */
	public static JSONObject addCrashData(JSONObject json) {
		try {
			// Every value is read first and then put, so a getter failure puts none of the crash
			// fields, while a put failure keeps the fields put before it.
			String cpu = DeviceInfo.getInstance().getCpu();
			String openGL = DeviceInfo.getInstance().getOpenGL();
			double ramCurrent = DeviceInfo.getInstance().getRamCurrent();
			double ramTotal = DeviceInfo.getInstance().getRamTotal();
			double batteryLevel = DeviceInfo.getInstance().getBatteryLevel();
			String runningTime = DeviceInfo.getInstance().getRunningTime();
			int isRooted = DeviceInfo.getInstance().isRooted();
			json.put("cpu", isNull(cpu) ? JSONObject.NULL : cpu);
			json.put("openGl", isNull(openGL) ? JSONObject.NULL : openGL);
			// The numeric values are boxed before isNull is called; Double and Integer toString
			// never yield "" or "null", so these fields always go out as numbers. For example, 0.0
			// RAM is sent as 0.0.
			json.put("ramCurrent", isNull(ramCurrent) ? JSONObject.NULL : ramCurrent);
			json.put("ramTotal", isNull(ramTotal) ? JSONObject.NULL : ramTotal);
			json.put("batteryLevel", isNull(batteryLevel) ? JSONObject.NULL : batteryLevel);
			json.put("runTime", isNull(runningTime) ? JSONObject.NULL : runningTime);
			json.put("isRooted", isNull(isRooted) ? JSONObject.NULL : isRooted);
		} catch (JSONException e) {
			IpuMobileLog.e(IpuCountReport.class.getSimpleName(), e.getMessage(), e);
		}
		return json;
	}

	// ------------------- 后面的方法用于对事件进行打包的方法，其余方法都是为这个收尾的 ------------
	/**
	 * @param status 状态
	 * @param exception 异常
	 * @return 启动信息
	 */
	public static String getOperInfo(int status, Throwable exception) {
		// Start report: base info, then app info, then both device helpers, then status and
		// exception fields, giving the fullest packet next to the crash report.
		JSONObject json = new JSONObject();
		try {
			json.put("eventType", ReportType.START);
			json = addBaseInfo(json);
			json = addAppInfo(json);
			json = addNoStatusDeviceInfo(json);
			json = addDeviceInfo(json);
			json.put("status", status);
			// When exception is null, the three exception keys are still written, each as JSON
			// null.
			json = addExceptionInfo(json, exception);

		} catch (JSONException e) {
			IpuMobileLog.e(IpuCountReport.class.getSimpleName(), e.getMessage(), e);
		}
		// Returned even after a JSONException, so a caller may receive a packet with some fields
		// missing rather than an error.
		return json.toString();
	}

	/**
	 * 获取心跳数据
	 *
	 * @param time 心跳间隔
	 * @return 心跳时间串
	 */
	public static String getHeartBeatInfo(int time) {
		// Heartbeat carries only eventType, interval and the base fields, with no app or device
		// data, which keeps the periodic packet small.
		JSONObject json = new JSONObject();
		try {
			json.put("eventType", ReportType.HEARTBEAT);
			json.put("interval", time);
			json = addBaseInfo(json);
		} catch (JSONException e) {
			IpuMobileLog.e(IpuCountReport.class.getSimpleName(), e.getMessage(), e);
		}
		return json.toString();
	}

	/**
	 * 获取Plugin数据
	 *
	 * @param timestamp  开始时间
	 * @param duration   持续时间
	 * @param pluginName 插件名称
	 * @param lastName   上次的插件名称
	 * @param status     状态
	 * @param exception  异常
	 * @return 插件信息
	 */
	public static String getPluginInfo(long timestamp, long duration, String pluginName, String lastName, int status,
			Throwable exception) {
		// Plugin, data and page reports share one layout: base info, startTime and duration from
		// the caller, the current and previous action names, status and exception fields.
		JSONObject json = new JSONObject();
		try {
			json.put("eventType", ReportType.PLUGIN);
			json = addBaseInfo(json);
			// timestamp and duration are passed through unchanged, in whatever unit the caller
			// uses.
			json.put("startTime", timestamp);
			json.put("duration", duration);
			json.put("pluginAction", isNull(pluginName) ? JSONObject.NULL : pluginName);
			json.put("lastPluginAction", isNull(lastName) ? JSONObject.NULL : lastName);
			json.put("status", status);
			json = addExceptionInfo(json, exception);
		} catch (JSONException e) {
			IpuMobileLog.e(IpuCountReport.class.getSimpleName(), e.getMessage(), e);
		}
		return json.toString();
	}

	/**
	 * 获取DATA数据
	 *
	 * @param timestamp  开始时间
	 * @param duration   持续时间
	 * @param dataName   数据名称
	 * @param param      参数
	 * @param lastName   上次的数据请求名称
	 * @param status     状态
	 * @param exception  异常
	 * @return 数据请求信息
	 */
	public static String getDataRequestInfo(long timestamp, long duration, String dataName,
			String param, String lastName, int status, Throwable exception) {
		// Same as the plugin report, plus a param field; action keys are named dataAction and
		// lastDataAction.
		JSONObject json = new JSONObject();
		try {
			json.put("eventType", ReportType.DATA);
			json = addBaseInfo(json);
			json.put("startTime", timestamp);
			json.put("duration", duration);
			json.put("dataAction", isNull(dataName) ? JSONObject.NULL : dataName);
			json.put("param", isNull(param) ? JSONObject.NULL : param);
			json.put("lastDataAction", isNull(lastName) ? JSONObject.NULL : lastName);
			json.put("status", status);
			json = addExceptionInfo(json, exception);
		} catch (JSONException e) {
			IpuMobileLog.e(IpuCountReport.class.getSimpleName(), e.getMessage(), e);
		}
		return json.toString();
	}

	/**
	 * 获取PAGE统计数据
	 *
	 * @param timestamp   开始时间
	 * @param duration    持续时间
	 * @param pageName    页面名称
	 * @param param       参数
	 * @param lastName    上次的页面名称
	 * @param status      状态
	 * @param exception   异常
	 * @return 页面信息
	 */
	public static String getPageInfo(long timestamp, long duration, String pageName,
			String param, String lastName, int status, Throwable exception) {
		// Same layout as the data report, with pageAction and lastPageAction as the action keys.
		JSONObject json = new JSONObject();
		try {
			json.put("eventType", ReportType.PAGE);
			json = addBaseInfo(json);
			json.put("startTime", timestamp);
			json.put("duration", duration);
			json.put("pageAction", isNull(pageName) ? JSONObject.NULL : pageName);
			json.put("param", isNull(param) ? JSONObject.NULL : param);
			json.put("lastPageAction", isNull(lastName) ? JSONObject.NULL : lastName);
			json.put("status", status);
			json = addExceptionInfo(json, exception);
		} catch (JSONException e) {
			IpuMobileLog.e(IpuCountReport.class.getSimpleName(), e.getMessage(), e);
		}
		return json.toString();
	}

	/**
	 * 获取异常捕获数据
	 *
	 * @param exception   异常
	 * @param crashInfo   崩溃信息
	 * @return 崩溃信息
	 */
	public static String getCrashInfo(Throwable exception, String crashInfo) {
		JSONObject json = new JSONObject();
		try {
			// 本身的资源
			json.put("eventType", ReportType.CRASH);
			// Crash report chains every helper except addExceptionInfo; the exception is described
			// with its own crash* keys below instead.
			json = addBaseInfo(json);
			// 应用程序的资源
			json = IpuCountReport.addAppInfo(json);
			// 上传设备信息
			json = IpuCountReport.addNoStatusDeviceInfo(json);
			// 设备状态等
			json = IpuCountReport.addDeviceInfo(json);
			// 也就是需要上传崩溃的时候的一些相关的参数
			json = IpuCountReport.addCrashData(json);
			// 具体的异常信息
			String crashClass = exception == null ? null : exception.getClass().toString();
			// Only the method name of the top stack frame is kept; crashClass comes from
			// Class.toString, so it reads like "class java.lang.NullPointerException" with the
			// "class " prefix, unlike exceptionName.
			String crashMethod = exception == null ? null : exception.getStackTrace()[0].getMethodName();
			String crashMessage = exception == null ? null : exception.getMessage();
			json.put("crashClass", isNull(crashClass) ? JSONObject.NULL : crashClass);
			json.put("crashMethod", isNull(crashMethod) ? JSONObject.NULL : crashMethod);
			json.put("crashMessage", isNull(crashMessage) ? JSONObject.NULL : crashMessage);
			// crashInfo is stored as given, as one string value.
			json.put("crashInfo", isNull(crashInfo) ? JSONObject.NULL : crashInfo);

		} catch (JSONException e) {
			IpuMobileLog.e(IpuCountReport.class.getSimpleName(), e.getMessage(), e);
		}
		return json.toString();
	}

	/**
	 * 获取自定义事件报文
	 *
	 * @param type  自定义事件子类型
	 * @param param 自定义事件内容
	 * @return 自定义事件信息
	 */
	public static String getCustomInfo(String type, String param) {
		// Custom report: eventType, the caller's subType and content, and the base fields; no
		// device or app info is added.
		JSONObject json = new JSONObject();
		try {
			json.put("eventType", ReportType.CUSTOM);
			json.put("subType", isNull(type) ? JSONObject.NULL : type);
			json = addBaseInfo(json);
			json.put("content", isNull(param) ? JSONObject.NULL : param);
		} catch (JSONException e) {
			IpuMobileLog.e(IpuCountReport.class.getSimpleName(), e.getMessage(), e);
		}
		return json.toString();
	}  

	/**
	 * 打包异常信息
	 *
	 * @param json json对象
	 * @param exception 异常，可为空
	 * @return 添加了异常信息的json 对象
	 */
	private static JSONObject addExceptionInfo(JSONObject json, Throwable exception) {
		// All three values stay null for a missing exception and are then written as JSON null by
		// the isNull checks below.
		String exceptionName = null;
		String exceptionClass = null;
		String exceptionMethod = null;
		if (null != exception) {
			exceptionName = exception.getClass().getName();
			// Class and method come from the top stack frame, meaning where the exception was
			// created, while exceptionName is the exception's own fully qualified class name.
			StackTraceElement ste = exception.getStackTrace()[0];
			exceptionClass = ste.getClassName();
			exceptionMethod = ste.getMethodName();
		}
		try {
			json.put("exceptionName", isNull(exceptionName) ? JSONObject.NULL : exceptionName);
			json.put("exceptionClass", isNull(exceptionClass) ? JSONObject.NULL : exceptionClass);
			json.put("exceptionMethod", isNull(exceptionMethod) ? JSONObject.NULL : exceptionMethod);
		} catch (JSONException e) {
			// Unlike the other helpers, a failure here is printed to the standard error stream
			// instead of going through IpuMobileLog.
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Used by every builder to decide between the real value and JSONObject.NULL; it works on any
	 * object through toString.
	 */
	public static boolean isNull(Object str) {
		// True for null, the empty string and the literal text "null"; for example, a device name
		// of "null" is sent as JSON null, while " " (one space) is kept as is.
		if (null == str || "null".equals(str.toString()) || "".equals(str.toString())) {
			return true;
		} else {
			return false;
		}
	}

}
