/*
 * Builds a RequiredDynamicMBean for any object by asking a DynamicMBeanResourceFinder for its
 * class's description, attributes, operations and notifications. It also adds one constructor
 * entry for each constructor ReflectUtils finds. The resulting MBeanInfo and name-keyed lookup
 * maps are cached per class in this director. A later object of the same class then gets a new
 * wrapper that reuses them, and no finder is consulted.
 */
package com.zalneria.jmx;

import com.zalneria.common.ReflectUtils;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DynamicMBean实例构建Director
 */

public class DynamicMBeanDirector {
    // 日志记录器
    private static final Log logger = LogFactory.getLog(DynamicMBeanDirector.class);

    // MBeanInfo缓存
    private final Map<Class, RequiredDynamicMBean> mbeanCache = new WeakHashMap<Class, RequiredDynamicMBean>(5, 50);

    /**
     * 返回包装后的RequiredDynamicMBean对象
     *
     * @param targetRef 包装对象
     * @param finder    元信息资源查找器
     * @return 新的RequiredDynamicMBean对象
     */
    public RequiredDynamicMBean buildDynamicMBeanInfo(Object targetRef, DynamicMBeanResourceFinder finder) {
        if (targetRef == null) {
            throw new IllegalArgumentException("要包装成DynamicMBean的对象不能为空");
        }

        // 取出被包装类的Class
        Class targetClass = ReflectUtils.getTargetClass(targetRef);
        // The wrapper is created before the cache lookup, so both the cached and the fresh path
        // return a new object bound to this targetRef.
        RequiredDynamicMBean dynamicMBean = new DynamicMBeanSupport(targetRef, targetClass);

        // 如果已缓存
        RequiredDynamicMBean cached = mbeanCache.get(targetClass);
        // The cache is a WeakHashMap with capacity 5 (rounded up to 8) and load factor 50, so it
        // resizes only past 8 × 50 = 400 classes. On a hit, the MBeanInfo and maps are shared by
        // reference, not copied, so every wrapper of that class sees the same instances.
        if (cached != null) {
            dynamicMBean.mBeanInfo = cached.mBeanInfo;
            dynamicMBean.attributeMap = cached.attributeMap;
            dynamicMBean.operationMap = cached.operationMap;
            dynamicMBean.notificationMap = cached.notificationMap;
            if (logger.isTraceEnabled()) {
                logger.trace(new StringBuilder("use cached MBeanInfo for bean class[").append(targetClass).append("]").toString());
            }
            return dynamicMBean;
        }

        // 如果没有配置finder, 则采用默认的finder
        if (finder == null) {
            // A null finder means the XML-descriptor finder is used.
            finder = new XmlDynamicMBeanResourceFinder();
        }

        // 取出资源
        String description = finder.getMBeanDescription(targetClass);
        MBeanAttributeInfo[] attributes = finder.findManagedAttributes(targetClass);
        MBeanOperationInfo[] operations = finder.findManagedOperations(targetClass);
        MBeanNotificationInfo[] notifications = finder.findNotifications(targetClass);
        Constructor[] cons = ReflectUtils.findConstructors(targetClass);
        MBeanConstructorInfo[] constructors = new MBeanConstructorInfo[cons.length];
        for (int i = 0; i < cons.length; i++) {
            // The constructor's own name doubles as its description.
            constructors[i] = new MBeanConstructorInfo(cons[i].getName(), cons[i]);
        }

        // 构建MBeanInfo, 并放入DynamicMBean实例
        MBeanInfo mBeanInfo = new MBeanInfo(targetClass.getName(), description, attributes, constructors, operations, notifications);
        dynamicMBean.mBeanInfo = mBeanInfo;
        // Keys are names, so when two entries share a name the later one in the array replaces the
        // earlier. For example, two overloads of one operation leave a single map entry.
        Map<String, MBeanAttributeInfo> attributeMap = new HashMap<String, MBeanAttributeInfo>(attributes.length);
        for (MBeanAttributeInfo attr : attributes) {
            attributeMap.put(attr.getName(), attr);
        }
        dynamicMBean.attributeMap = attributeMap;
        Map<String, MBeanOperationInfo> operationMap = new HashMap<String, MBeanOperationInfo>(operations.length);
        for (MBeanOperationInfo op : operations) {
            operationMap.put(op.getName(), op);
        }
        dynamicMBean.operationMap = operationMap;
        Map<String, MBeanNotificationInfo> notificationMap = new HashMap<String, MBeanNotificationInfo>(notifications.length);
        for (MBeanNotificationInfo notif : notifications) {
            // 使用第一个NotifType作为MapKey
            String key = notif.getNotifTypes()[0];
            // Keyed by the first declared type, so each notification must declare at least one
            // type. If two notifications share a first type, only the later one is kept.
            notificationMap.put(key, notif);
        }
        dynamicMBean.notificationMap = notificationMap;

        // 将MBeanInfo加入缓存
        mbeanCache.put(targetClass, dynamicMBean);
        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder("put class[").append(targetClass).append("] MBeanInfo into cache!").toString());
        }

        return dynamicMBean;
    }

    /**
     * Runs only when the garbage collector finalizes this director, emptying the per-class cache.
     */
    @Override
    protected void finalize() throws Throwable {
        mbeanCache.clear();
    }

}
