/*
 * Serves as the invocation handler for a dexmaker ProxyBuilder subclass: each intercepted call
 * runs the superclass implementation through callSuper. If the call's name is in the sorted
 * monitored list, it is wrapped with the advice object's beforeAdvice, then afterReturnAdvice or
 * afterThrowAdvice, then afterAdvice. The advice methods are found by name through reflection on
 * the advice's class and its superclasses, and cached in a static map shared by all handlers.
 * Exceptions from the call are reported to afterThrowAdvice and rethrown unwrapped.
 */
package com.ai.ipu.count.proxy;

import android.util.Log;

import com.ai.ipu.count.IpuCount;
import com.ai.ipu.count.monitor.IIpuCountMonitor;
import com.android.dx.stock.ProxyBuilder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 动态代理类
 * 
 */
public class IpuCountDynaProxy implements InvocationHandler {

	protected final String TAG = this.getClass().getSimpleName();

	/**
	 * 被监控的对象
	 */
	private Object mDelegate;

	/**
	 * 切面
	 */
	private Object mAdvice;

	/**
	 * 进行监控的方法
	 */
	private String[] mMethodName;

	/**
	 * The key is the class's canonical name joined to the advice name, without parameter types;
	 * the four advice names differ, so each maps to one method per class.
	 */
	private static Map<String, Method> cacheMethods = new HashMap<String, Method>(
			3);

	public IpuCountDynaProxy(Object advice, String[] methodName) {
		this.mAdvice = advice;
		this.mMethodName = methodName;
		// Sorts the caller's array in place, which the binary search in filterMethod relies on; a
		// null list leaves every method unmonitored.
		if (methodName != null) Arrays.sort(methodName);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		// Set before filterMethod, whose error log reads the proxy's class name from it.
		mDelegate = proxy;
		// 判断当前方法是否执行监控
		boolean isExecuteMethod = filterMethod(method);
		Object result = null;
		Class<? extends Object> clazz = null;
		if (mAdvice != null) {
			clazz = mAdvice.getClass();
		}
		try {
			if (clazz != null && isExecuteMethod) {
				Method beforeAdvice = getMethod(clazz,
						IIpuCountMonitor.BEFORE_ADVICE, Method.class,
						Object[].class);
				beforeAdvice.invoke(mAdvice, method, args);
			}
			// Runs the proxied class's own implementation rather than re-entering this handler.
			result = ProxyBuilder.callSuper(proxy, method, args);
			if (clazz != null && isExecuteMethod) {
				Method afterReturnAdvice = getMethod(clazz,
						IIpuCountMonitor.AFTER_RETURN_ADVICE, Method.class,
						Object[].class);
				// A failing advice is logged; the call has succeeded and keeps its result.
				try {
					afterReturnAdvice.invoke(mAdvice, method, args);
				} catch (Exception adviceException) {
					Log.w(TAG, IIpuCountMonitor.AFTER_RETURN_ADVICE + " failed", adviceException);
				}
			}
		} catch (Exception e) {
			// Reflective calls (the advices) wrap exceptions in InvocationTargetException;
			// callSuper throws the method's own. Unwrapping only the wrapper gives afterThrowAdvice
			// and the caller the original exception. This also catches exceptions from
			// beforeAdvice itself.
			Throwable throwable = e;
			if (e instanceof InvocationTargetException && e.getCause() != null) {
				throwable = e.getCause();
			}
			if (clazz != null && isExecuteMethod) {
				Method afterThrowAdvice = getMethod(clazz,
						IIpuCountMonitor.AFTER_THROW_ADVICE, Method.class,
						Object[].class, Throwable.class);
				afterThrowAdvice.invoke(mAdvice, method, args, throwable);
			}
			throw throwable;
		} finally {
			// Runs after afterReturnAdvice or afterThrowAdvice on both paths, since it sits in
			// finally.
			if (clazz != null && isExecuteMethod) {
				Method afterAdvice = getMethod(clazz,
						IIpuCountMonitor.AFTER_ADVICE, Method.class,
						Object[].class);
				afterAdvice.invoke(mAdvice, method, args);
			}
		}
		return result;
	}

	/**
	 * 判断当前方法是否在监控列表中，如果在，则执行监控
	 * 
	 * @param method
	 * @return
	 */
	private boolean filterMethod(Method method) {
		// An empty or null list disables monitoring for every call, logging an error on each call
		// when logging is enabled.
		if (mMethodName == null || mMethodName.length == 0) {
			if (IpuCount.isLoggingEnable()) {
				Log.e(TAG,
						"Can't find the method of \"" + method.getName()
								+ "\" in class >> "
								+ mDelegate.getClass().getCanonicalName()
								+ " ,please check your configuration in count-config.xml.");
			}
			return false;
		}
		String currMethod = method.getName();
		// binarySearch needs mMethodName sorted in ascending order, which the constructor does.
		int exist = Arrays.binarySearch(mMethodName, currMethod);
		return exist >= 0;
	}

	/**
	 * 寻找当前类或其父类中的方法（包含自定义）
	 * 
	 * @param clazz
	 * @param methodName
	 * @param parameterTypes
	 * @return
	 */
	private Method getMethod(Class<? extends Object> clazz,
			String methodName, Class<?>... parameterTypes) {
		String key = clazz.getCanonicalName() + methodName;
		Method method = cacheMethods.get(key);
		if (method == null) {
			try {
				method = clazz.getDeclaredMethod(methodName, parameterTypes);
			} catch (NoSuchMethodException e) {
				// Walks up the superclass chain until the method is found; reaching a class with
				// no superclass yields null.
				if (clazz.getSuperclass() == null) {
					return null;
				} else {
					method = getMethod(clazz.getSuperclass(), methodName,
							parameterTypes);
				}
			}
			cacheMethods.put(key, method);
		}
		return method;
	}
}
