/*
 * Base for serializable message objects. It gives map-style property access, bean copying and JSON
 * output through BeanUtils. Single-property reads and writes go through one bean map that is built
 * lazily and bound to this instance.
 */
package com.zalneria.command.vo;

import com.zalneria.common.BeanUtils;
import com.zalneria.common.StringUtils;
import com.zalneria.common.support.json.JSON;

import java.io.Serializable;
import java.util.Map;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Message")
public abstract class Message implements Serializable {

	private static final long serialVersionUID = -7717743011831761548L;
	
	/**
	 * The field is transient, so a deserialized or deep-cloned message starts with null here and
	 * rebuilds the map on first use.
	 */
	private transient Map beanMap;
	
	public void writeProperty(String propertyName, Object propertyValue) {
		createBeanMap().put(propertyName, propertyValue);
	}
	
	/**
	 * Goes through BeanUtils.setProperties, which builds its own bean map, skips keys that map
	 * does not contain and swallows write failures.
	 */
	public void writeProperties(Map<String, Object> properties) {
		BeanUtils.setProperties(this, properties);
	}
	
	public Object readProperty(String propertyName) {
		return createBeanMap().get(propertyName);
	}
	
	public void copyFrom(Object source, boolean convert){
		BeanUtils.copy(source, this, convert);
	}
	
	public void copyTo(Object target, boolean convert){
		BeanUtils.copy(this, target, convert);
	}
	
	/**
	 * Synchronized so that concurrent first calls build only one map. The map is keyed to the
	 * runtime class from getClass, not to the class ReflectUtils.getTargetClass reports.
	 */
	public synchronized Map createBeanMap() {
		if (beanMap == null){
			beanMap = BeanUtils.getBeanMap(this, this.getClass());
		}
		
		return beanMap;
	}
	
	public String toJSON(){
		return JSON.toJSON(this);
	}
	
	public String toString() {
		return StringUtils.toString(createBeanMap());
	}

}
