package com.zalneria.jmx;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

/**
 * DynamicMBean资源查找接口
 * <p/>
 * 为此类提供Managed资源的查找服务，这些资源包括：
 * <ul>
 * <li>Attribute资源</li>
 * <li>Operation资源</li>
 * <li>Notification资源</li>
 * </ul>
 */

public interface DynamicMBeanResourceFinder {

    /**
     * 指定类是否可作为MBean资源发现
     *
     * @param beanClass 待发现的类
     * @return 如果此类可被作为资源发现，则返回true，否则返回false
     */
    boolean isDetectible(Class beanClass);

    /**
     * 根据传入的Class，返回此class受管部分的描述信息
     *
     * @param beanClass 对应的Class
     * @return 描述字符串
     */
    String getMBeanDescription(Class beanClass);

    /**
     * 根据传入的Class，返回受管属性的描述集合
     *
     * @param beanClass 对应的class
     * @return 属性描述集合
     */
    MBeanAttributeInfo[] findManagedAttributes(Class beanClass);

    /**
     * 根据传入的Class，返回受管操作的描述集合
     *
     * @param beanClass 对应的class
     * @return 操作描述集合
     */
    MBeanOperationInfo[] findManagedOperations(Class beanClass);

    /**
     * 根据传入的Class，返回此class托管的通知描述
     *
     * @param beanClass 对应的class
     * @return 通知描述集合
     */
    MBeanNotificationInfo[] findNotifications(Class beanClass);
}
