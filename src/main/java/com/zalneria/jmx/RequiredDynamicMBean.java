/*
 * Base class for dynamic MBeans that wrap a target object. Subclasses fill mBeanInfo and the
 * attribute, operation and notification maps and provide single getAttribute and setAttribute.
 * This class supplies bulk attribute access and sends notifications through
 * NotificationBroadcasterSupport, finding them by keys of the form "type.name", where type is
 * BEFORE, AFTER or SET.
 */
package com.zalneria.jmx;

import java.util.Iterator;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class RequiredDynamicMBean extends NotificationBroadcasterSupport implements DynamicMBean {
	
	protected final Log logger = LogFactory.getLog(getClass());
	
	public static final String BEFORE = "before";
	public static final String AFTER = "after";
	public static final String SET = "set";
	
	/**
	 * Returned as-is by getMBeanInfo, so it is null until a subclass sets it.
	 */
	protected MBeanInfo mBeanInfo;
	
	protected Map<String, MBeanAttributeInfo> attributeMap;
	
	protected Map<String, MBeanOperationInfo> operationMap;
	
	/**
	 * Must be set before either send method runs; keys look like "after.stop" or "set.Size".
	 */
	protected Map<String, MBeanNotificationInfo> notificationMap;
	
	protected Object targetRef;
	
	protected Class targetClass;

	public RequiredDynamicMBean(Object serviceRef, Class targetClass) {
		this.targetRef = serviceRef;
		this.targetClass = targetClass;
	}
	
	public MBeanInfo getMBeanInfo() {
		return mBeanInfo;
	}
	
	@SuppressWarnings("unchecked")
	public AttributeList getAttributes(String[] attributeNames) {
		AttributeList resultList = new AttributeList();
		
		for (String name : attributeNames) {
			try {
				Object value = getAttribute(name);
				Attribute attr = new Attribute(name, value);
				resultList.add(attr);
			}
			catch(Exception e) {
				// an attribute that cannot be read is left out of the result
			}
		}

		return resultList;
	}

	@SuppressWarnings("unchecked")
	public AttributeList setAttributes(AttributeList attributes) {
		AttributeList resultList = new AttributeList();
		
		Iterator iter = attributes.iterator();
		while(iter.hasNext()) {
			Attribute attr = (Attribute)iter.next();
			try {
				setAttribute(attr);
				resultList.add(attr);
			}
			catch(Exception e) {
				if (logger.isErrorEnabled()) {
					String message = String.format("set value [%s] to " +
							"attribute [%s] error!", attr.getValue(), attr.getName());
					logger.error(message, e);
				}
			}
		}
		
		return resultList;
	}
	
	protected void sendMethodNotification(String type, String methodName) {
		// For example, type AFTER and method "stop" give key "after.stop"; with no entry for it
		// nothing is sent. The timestamp also serves as the sequence number.
		String key = String.format("%s.%s", type, methodName);
		MBeanNotificationInfo notifyInfo = notificationMap.get(key);
		if (notifyInfo != null) {
			
			String name = matchType(notifyInfo, key);
			
			long timeStamp = System.currentTimeMillis();
			
			Notification notification = new Notification(name, this, timeStamp, 
					timeStamp, notifyInfo.getDescription());
			
			sendNotification(notification);
		}
	}
	
	protected void sendAttributeNotification(String attributeName, 
			Object oldValue, Object newValue) {
		
		String key = String.format("%s.%s", SET, attributeName);
		MBeanNotificationInfo notifyInfo = notificationMap.get(key);
			
		if (notifyInfo != null) {
			
			// An attribute with a "set." notification entry must also be in attributeMap, or this
			// dereference throws.
			String attributeType = attributeMap.get(attributeName).getType();
			
			long timeStamp = System.currentTimeMillis();
			String messageText = String.format("the value of attribute[%s] was changed!\n" +
					" oldValue = [%s],\n newValue = [%s]", 
					attributeName, String.valueOf(oldValue), String.valueOf(newValue));
			
			Notification notification = new AttributeChangeNotification(this,
					timeStamp, timeStamp, messageText, attributeName,
					attributeType, oldValue, newValue);

			sendNotification(notification);
		}
	}
	
	/**
	 * Returns the first declared type that ends with the key, for example "app.after.stop" for key
	 * "after.stop", and otherwise the first type; the info must declare at least one type.
	 */
	private static String matchType(MBeanNotificationInfo info, String match) {
		String[] types = info.getNotifTypes();
		for (String type : types) {
			if (type.endsWith(match)) {
				return type;
			}
		}
		return types[0];
	}

}
