/*
 * Spring factory bean that exposes an MBeanServer. afterPropertiesSet fetches it through a
 * reflective static call; if that throws, it logs an error and lets JmxUtils locate one instead.
 * getObject returns the cached server, which is null until initialization has run.
 */
package com.zalneria.jmx;

import com.zalneria.common.ReflectUtils;

import javax.management.MBeanServer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.jmx.support.JmxUtils;

public class ResinMBeanServerFactoryBean implements FactoryBean, InitializingBean {
	
	private static final Log logger = LogFactory.getLog(ResinMBeanServerFactoryBean.class);
	
	private static final String getMBeanServerMethodName = "com.caucho.jmx.Jmx.getContextMBeanServer()";
	
	private MBeanServer server;

	public void afterPropertiesSet() {
		this.server = locateMBeanServer();
	}

	protected MBeanServer locateMBeanServer() {
		try {
			return (MBeanServer)ReflectUtils.invokeMethod(
					null, getMBeanServerMethodName);
		}
		catch(Exception e) {}
		
		if (logger.isErrorEnabled()) {
			logger.error("can not find Resin MBeanServer! ");
		}
		
		return JmxUtils.locateMBeanServer();
	}

	public Object getObject() {
		return this.server;
	}

	public Class getObjectType() {
		// Reports the concrete server class once a server is located, and the MBeanServer
		// interface before that.
		return (this.server != null ? this.server.getClass() : MBeanServer.class);
	}

	public boolean isSingleton() {
		return true;
	}

}
