/*
 * Describes a bean class for a dynamic MBean using only reflection, with no outside configuration.
 * Every bean property becomes an attribute whose description is its own name. Every public method
 * not declared by Object becomes an operation, and no notifications are reported. Each method
 * works from the class argument alone, keeps no state between calls, and logs each entry it builds
 * at trace level.
 */
package com.zalneria.jmx;

import com.zalneria.common.BeanUtils;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WholeDynamicMBeanResourceFinder implements DynamicMBeanResourceFinder
{
    private static Log logger = LogFactory.getLog(WholeDynamicMBeanResourceFinder.class);

    /**
     * Accepts any class, so this finder never rejects a bean.
     */
    public boolean isDetectible(Class beanClass)
    {
        return true;
    }

    /**
     * The description is just the fully qualified class name, for example com.example.Cache for
     * that class.
     */
    public String getMBeanDescription(Class beanClass)
    {
        return beanClass.getName();
    }

    @SuppressWarnings("unchecked")
    public MBeanAttributeInfo[] findManagedAttributes(Class beanClass)
    {
        // Each map entry pairs a property name with its descriptor, and the attributes come out in
        // this map's iteration order.
        Map<String, PropertyDescriptor> allProperties = BeanUtils.getPropertyDescriptors(beanClass);
        Iterator<Map.Entry<String, PropertyDescriptor>> iter = allProperties.entrySet().iterator();
        List<MBeanAttributeInfo> result = new ArrayList<MBeanAttributeInfo>();
        while (iter.hasNext())
        {
            Map.Entry<String, PropertyDescriptor> entry = iter.next();
            String name = entry.getKey();
            PropertyDescriptor propDesc = entry.getValue();
            Class propType = propDesc.getPropertyType();
            String type = propType.getName();
            String description = name;
            Method getter = propDesc.getReadMethod();
            Method setter = propDesc.getWriteMethod();
            // Access comes only from which accessors exist, so a property with a setter but no
            // getter is exposed as write-only.
            boolean readable = getter != null;
            boolean writable = setter != null;
            // True only when the getter name starts with "is" and the type is boolean or Boolean:
            // isActive() returning boolean gives true, while getActive() returning boolean gives
            // false.
            boolean isIs = getter != null && getter.getName().startsWith("is") && (propType.equals(boolean.class) || propType.equals(Boolean.class));
            MBeanAttributeInfo attrInfo = new MBeanAttributeInfo(name, type, description, readable, writable, isIs);
            result.add(attrInfo);
            if (logger.isTraceEnabled())
            {
                StringBuilder sb = new StringBuilder();
                sb.append("find MBean attribute for Class [").append(beanClass)
                        .append("]: ");
                sb.append("name = ").append(name).append(", ");
                sb.append("type = ").append(type).append(", ");
                sb.append("description = ").append(description).append(", ");
                sb.append("readable = ").append(readable).append(", ");
                sb.append("writable = ").append(writable).append(", ");
                sb.append("is = ").append(isIs);
                logger.trace(sb.toString());
            }
        }
        return result.toArray(new MBeanAttributeInfo[result.size()]);
    }

    @SuppressWarnings("unchecked")
    public MBeanOperationInfo[] findManagedOperations(Class beanClass)
    {
        // getMethods returns public methods including inherited ones, so property getters and
        // setters are also listed here as operations, besides being attributes.
        Method[] methods = beanClass.getMethods();
        List<MBeanOperationInfo> result = new ArrayList<MBeanOperationInfo>();
        for (Method method : methods)
        {
            // Drops methods declared by Object such as hashCode or wait. An override of toString
            // declared in the bean class is kept, because its declaring class is then the bean
            // class.
            if (method.getDeclaringClass() == Object.class)
            {
                continue;
            }
            String name = method.getName();
            String description = name;
            // The operation's name, parameter types and return type all come from the Method
            // itself; the first argument is only its description, here equal to the name.
            MBeanOperationInfo opInfo = new MBeanOperationInfo(description, method);
            result.add(opInfo);
            if (logger.isTraceEnabled())
            {
                StringBuilder sb = new StringBuilder();
                sb.append("found MBean operation for Class [").append(beanClass).append("]: ");
                sb.append("name = ").append(name).append(", ");
                sb.append("description = ").append(description);
                logger.trace(sb.toString());
            }
        }
        return result.toArray(new MBeanOperationInfo[result.size()]);
    }

    @SuppressWarnings("unchecked")
    public MBeanNotificationInfo[] findNotifications(Class beanClass)
    {
        // Always an empty array, so this finder reports no notifications.
        return new MBeanNotificationInfo[0];
    }

}
