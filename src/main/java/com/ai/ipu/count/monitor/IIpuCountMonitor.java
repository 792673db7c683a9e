package com.ai.ipu.count.monitor;

import java.lang.reflect.Method;

/**
 * 埋点监控接口类
 * 
 * <p>需要对某个方法进行埋点时,可进行本接口的实现,来进行相关埋点操作
 * 
 */
public interface IIpuCountMonitor {

	/**
	 * These names are looked up by reflection in IpuCountDynaProxy, so each must match its method
	 * name below exactly. Renaming one side alone breaks the advice lookup.
	 */
	String BEFORE_ADVICE = "beforeAdvice";
	String AFTER_RETURN_ADVICE = "afterReturnAdvice";
	String AFTER_THROW_ADVICE = "afterThrowAdvice";
	String AFTER_ADVICE = "afterAdvice";

	/**
	 * 方法执行之前
	 * @param method	当前正在执行的方法
	 * @param args	当前方法的入参
	 */
	void beforeAdvice(Method method, Object[] args);
	/**
	 * 方法正常执行结束时
	 * @param method	当前正在执行的方法
	 * @param args	当前方法的入参
	 */
	void afterReturnAdvice(Method method, Object[] args);
	/**
	 * 方法执行异常时
	 * @param method	当前正在执行的方法
	 * @param args	当前方法的入参
	 * @param e	出现的异常
	 */
	void afterThrowAdvice(Method method, Object[] args, Throwable e);
	/**
	 * 方法执行后
	 * @param method	当前正在执行的方法
	 * @param args	当前方法的入参
	 */
	void afterAdvice(Method method, Object[] args);

}
