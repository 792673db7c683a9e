/*
 * Reports the host app's label, version name and package name, plus a fixed SDK version string and
 * a caller-set user id, through one lazily created shared instance. Every lookup goes through the
 * instance's context, which getInstance takes from IpuCount when that holds one, so a context must
 * be in place before any lookup runs; getAppInfo joins the three app values with "###".
 */
package com.ai.ipu.count.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ai.ipu.count.IpuCount;
import com.ai.ipu.mobile.util.IpuMobileLog;

/**
 * App相关信息代理类
 *
 */
public class AppInfo {

	protected final String TAG = getClass().getSimpleName();

	private Context context;

	private String sdk_version = "2.0";
    private String user_id;

	private AppInfo() {

	}

	/**
	 * The JVM creates the single instance once, when this holder is first loaded by the first
	 * getInstance or setContext call.
	 */
	private static class InstanceHolder {
		private static AppInfo instance = new AppInfo();
	}

	/**
	 * 获取单利模式的单例
	 *
	 * @return 单例
	 */
	public static AppInfo getInstance() {
		// Once IpuCount holds a context, every call rebinds context to it; until then a value passed
		// to setContext stays.
		AppInfo appInfo = InstanceHolder.instance;
		if (IpuCount.getContext() != null) appInfo.context = IpuCount.getContext();
		return appInfo;
	}

	public static void setContext(Context context) {
		getInstance().context = context;
	}

	/**
	 * 获取app名称
	 *
	 * @return
	 */
	public String getAppName() {
		PackageInfo packageInfo = null;
		String applicationName = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(getPackageName(), 0);
			applicationName = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
		} catch (PackageManager.NameNotFoundException e) {
			// A failed package lookup is logged and the method returns null instead of a label.
			IpuMobileLog.e(getClass().getSimpleName(), e.getMessage(), e);
		}
		return applicationName;
	}

	/**
	 * 获取包名
	 *
	 * @return
	 */
	public String getPackageName() {
		return this.context.getApplicationInfo().packageName;
	}

	/**
	 * 获取App信息
	 *
	 * @return
	 * @throws PackageManager.NameNotFoundException
	 */
	public String getAppInfo() throws PackageManager.NameNotFoundException {
		StringBuilder sb = new StringBuilder();
		// Yields name###version###package, for example "Demo###1.2.0###com.example.demo"; a null
		// name is appended as the text "null".
		sb.append(getAppName()).append("###");
		sb.append(getAppVersion()).append("###");
		sb.append(getPackageName());
		return sb.toString();
	}

	/**
	 * 获取App版本号
	 *
	 * @return
	 */
	public String getAppVersion() {
		// Returned unchanged when the package lookup fails.
		String app_version = "1.0";
		try {
			app_version = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			if (IpuCount.isLoggingEnable()) {
				Log.i(TAG, "No app version found");
			}
		}
		return app_version;
	}

	/**
	 * 获取SDK版本
	 * @return
	 */
	public String getSdkVersion() {
		return this.sdk_version;
	}

    public void setUserId(String user_id) {
        this.user_id = user_id;
    }

    public String getUserId() {
        return this.user_id;
    }
}
