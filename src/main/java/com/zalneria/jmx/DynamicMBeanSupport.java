/*
 * Answers JMX calls on a wrapped object by reflection, using the attribute and operation maps that
 * DynamicMBeanDirector filled in. Each request is first checked against those maps, so only
 * configured attributes and operations are reachable. A name not in the maps fails before any
 * reflective lookup. Reflective failures are logged and rethrown as ReflectionException.
 * Successful operation calls and attribute writes send notifications through the base class.
 */
package com.zalneria.jmx;

import com.zalneria.common.ReflectUtils;
import com.zalneria.common.StringUtils;

import java.lang.reflect.Method;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

/**
 * DynamicMBeanSupport
 */

public class DynamicMBeanSupport extends RequiredDynamicMBean {

    /**
     * 创建包含被包装对象的RequiredDynamicMBean
     *
     * @param serviceRef 被包装对象的实例引用
     * @param targetClass 被包装对象的类型
     */
    public DynamicMBeanSupport(Object serviceRef, Class targetClass) {
        // Passes the instance and class to the base. DynamicMBeanDirector assigns the MBeanInfo
        // and the maps after construction, and invoke, getAttribute and setAttribute read them.
        super(serviceRef, targetClass);
    }

    @Override
    public Object invoke(String actionName, Object[] args, String[] signature)
            throws MBeanException, ReflectionException {
        // Used only in the error text when the operation is not configured.
        String fullActionName = String.format("%s.%s", this.targetRef, actionName);
        if (this.logger.isDebugEnabled()) {
            String message = String.format("begin invoke method [%s.%s(%s)]", this.targetRef,
                    actionName, StringUtils.toString(args));
            this.logger.debug(message);
        }

        // The lookup is by name alone, so the signature plays no part in this check; it only
        // selects the reflective method below.
        MBeanOperationInfo opInfo = this.operationMap.get(actionName);
        if (opInfo == null) {
            throw new MBeanException(new RuntimeException(new StringBuilder("mothod [")
                    .append(fullActionName).append("] not config！").toString()));
        }

        // Signature class names are resolved to Class objects so findMethod can pick the overload
        // matching those parameter types.
        Class[] parameterTypes = ReflectUtils.findClass(signature);
        try {
            Method method = ReflectUtils.findMethod(this.targetClass, actionName, parameterTypes);
            // BEFORE is sent only after the method is found, and AFTER only when the call returns
            // normally. A lookup failure sends neither, and an exception from the method itself
            // sends only BEFORE.
            sendMethodNotification(BEFORE, actionName);
            Object result = method.invoke(this.targetRef, args);
            sendMethodNotification(AFTER, actionName);
            return result;
        } catch (Exception e) {
            String message = String.format("invoke method [%s.%s(%s)] error!", this.targetRef,
                    actionName, StringUtils.toString(args));
            if (this.logger.isErrorEnabled()) {
                this.logger.error(message, e);
            }
            // Every failure in the block surfaces as ReflectionException, including an exception
            // thrown by the target method, which reflection wraps.
            throw new ReflectionException(e, message);
        }
    }

    @Override
    public Object getAttribute(String attributeName) throws AttributeNotFoundException,
            MBeanException, ReflectionException {
        String fullAttributeName = String.format("%s.%s", this.targetRef, attributeName);
        if (this.logger.isDebugEnabled()) {
            this.logger.debug(new StringBuilder("invoke getAttribute [").append(fullAttributeName)
                    .append("]").toString());
        }

        // An unknown name raises AttributeNotFoundException, while a known but write-only
        // attribute raises MBeanException.
        MBeanAttributeInfo attrInfo = this.attributeMap.get(attributeName);
        if (attrInfo == null) {
            throw new AttributeNotFoundException(new StringBuilder("Attribute [").append(
                    fullAttributeName).append("] not found").toString());
        }
        if (!attrInfo.isReadable()) {
            throw new MBeanException(new RuntimeException(new StringBuilder("Attribute [").append(
                    fullAttributeName).append("] is not readable").toString()));
        }

        String getterMethodName;
        // The getter name follows the convention recorded in the info. It is "is" plus
        // capitalFirstLetter(name) when isIs is set, otherwise "get" plus the same, and it is
        // looked up with no parameter types.
        if (attrInfo.isIs()) {
            getterMethodName = new StringBuilder("is").append(
                    StringUtils.capitalFirstLetter(attributeName)).toString();
        } else {
            getterMethodName = new StringBuilder("get").append(
                    StringUtils.capitalFirstLetter(attributeName)).toString();
        }

        try {
            Method getterMethod = ReflectUtils.findMethod(this.targetClass, getterMethodName);
            return getterMethod.invoke(this.targetRef);
        } catch (Exception e) {
            String message = new StringBuilder("getAttribute [").append(fullAttributeName).append(
                    "] error!").toString();
            if (this.logger.isErrorEnabled()) {
                this.logger.error(message, e);
            }
            throw new ReflectionException(e, message);
        }
    }

    @Override
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException,
            MBeanException, ReflectionException {
        String attributeName = attribute.getName();
        Object attributeValue = attribute.getValue();

        String fullAttributeName = String.format("%s.%s", this.targetRef, attributeName);

        if (this.logger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("invoke setAttribute [").append(fullAttributeName).append("]\t");
            sb.append("value = ").append(attributeValue);
            this.logger.debug(sb.toString());
        }

        MBeanAttributeInfo attrInfo = this.attributeMap.get(attributeName);
        if (attrInfo == null) {
            throw new AttributeNotFoundException(new StringBuilder("Attribute [").append(
                    fullAttributeName).append("] not found").toString());
        }
        if (!attrInfo.isWritable()) {
            throw new MBeanException(new RuntimeException(new StringBuilder("Attribute [").append(
                    fullAttributeName).append("] is not writable").toString()));
        }

        // The single setter parameter type is resolved from the type name stored in the attribute
        // info and passed to findMethod.
        Class parameterType = ReflectUtils.findClass(attrInfo.getType());

        try {
            // The old value, for the change notification, is read only from a readable attribute.
            Object oldValue = attrInfo.isReadable() ? getAttribute(attributeName) : null;
            // The old value is read before the setter runs, so an error while reading aborts the
            // write and is wrapped like a setter error.
            String setterMethodName = new StringBuilder("set").append(
                    StringUtils.capitalFirstLetter(attributeName)).toString();
            Method setterMethod = ReflectUtils.findMethod(this.targetClass, setterMethodName,
                    parameterType);
            setterMethod.invoke(this.targetRef, attributeValue);
            // The change notification carries the value read before the write (null for a
            // write-only attribute) and the value passed in.
            sendAttributeNotification(attributeName, oldValue, attributeValue);
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                this.logger.error(new StringBuilder("setAttribute [").append(fullAttributeName)
                        .append("] error!").toString(), e);
            }
            // Unlike getAttribute, this ReflectionException is thrown without a message of its
            // own.
            throw new ReflectionException(e);
        }
    }

}
