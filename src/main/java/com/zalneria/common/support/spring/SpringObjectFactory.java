/*
 * Holds one ApplicationContext in a static field shared by all callers; setAppContext must run
 * before getBean, whose assertions throw IllegalArgumentException for an unset context or a blank
 * name.
 */
package com.zalneria.common.support.spring;

import org.springframework.context.ApplicationContext;
import org.springframework.util.Assert;

/**
 * 静态持有Spring ApplicationContext，提供按名称获取BEAN的方法；
 *
 */
public class SpringObjectFactory {
	private static ApplicationContext appContext;
	
	/*
	 * 按名称从ApplicationContext中获取BEAN；ApplicationContext未设置或beanName为空时抛出异常
	 */
	public static <T> T getBean(String beanName) {
		Assert.notNull(appContext, "BeanObjectFactory未初始化");
		Assert.hasText(beanName, "传入BeanName不能为空!");
		// The cast is unchecked, so a bean of the wrong type fails with ClassCastException where
		// the caller uses the result.
		return (T) appContext.getBean(beanName);
	}
	
	public static ApplicationContext getAppContext() {
		return appContext;
	}
	
	public static void setAppContext(ApplicationContext appContext) {
		SpringObjectFactory.appContext = appContext;
	}
	
}
