/*
 * Builds a Spring bean name from a format and a value, then fetches that bean through
 * SpringObjectFactory.
 */
package com.zalneria.common.support.spring;

/**
 * 按惯例获取BEAN，BEAN名称由{@link #beanNameFormat}属性的格式与传入的值生成，
 * 再通过{@link SpringObjectFactory}获取；
 *
 */
public class ConventionRuntimeBeanLocator {
	/**
	 * With the default %s the value is the bean name itself; a format of %sService turns user into
	 * userService.
	 */
	private String beanNameFormat = "%s";
	
    public <T> T getBean(String value) {
		//以value替换beanNameFormat中的%s占位符，得到BEAN名称
    	String beanName = String.format(beanNameFormat, value);
    	return SpringObjectFactory.getBean(beanName);
    }

	public void setBeanNameFormat(String beanNameFormat) {
		this.beanNameFormat = beanNameFormat;
	}

}
