/*
 * Registers objects with a JMX MBeanServer and keeps the names it registered, so they can all be
 * unregistered together at shutdown. Objects that already follow an MBean convention are
 * registered as they are. Any other object is wrapped in a dynamic MBean built by
 * DynamicMBeanDirector with a finder of the configured class. Under Spring, afterPropertiesSet
 * registers the configured name-to-bean map and destroy unregisters everything. The server must be
 * set before any register or unregister call, since those methods lock on it.
 */
package com.zalneria.jmx;

import com.zalneria.common.ReflectUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.management.DynamicMBean;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.openmbean.OpenMBeanInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * MBean暴露检测类
 * <p/>
 * 提供的监控服务暴露类，在spring容器中，向MBeanServer注册对象，同时在容器关闭的时候，注销对应服务。
 * <p/>
 */
public class MBeanExporter implements InitializingBean, DisposableBean {

    // 日志记录器
    private static final Log logger = LogFactory.getLog(MBeanExporter.class);

    // 单例MBeanExporter
    private static MBeanExporter instance = new MBeanExporter();

    // 系统级MBeanServer
    private MBeanServer mbeanServer;

    // 记录针对每个class, 最大序号已使用的数字
    private Map<Class, Integer> objectCountMap = new HashMap<Class, Integer>();

    // 注册过的ObjectName
    private List<ObjectName> registeredBeans = new LinkedList<ObjectName>();

    // 应用到MBean资源发现的DynamicMBeanResourceFinder类
    private Class<? extends DynamicMBeanResourceFinder> dynamicMBeanResourceFinderClass;

    /**
     * 需要在spring初始化完毕后，注册到mbeanServer的beanMap, key = objectName
     */
    private Map<String, Object> initializingExportBeans;

    /**
     * 单例获取方法
     *
     * @return MBeanExporter instance
     */
    public static MBeanExporter getInstance() {
        return instance;
    }

    private MBeanExporter() {
        // The XML finder is the default until exportAllMethodProperty or
        // setDynamicMBeanResourceFinderClass changes it.
        this.dynamicMBeanResourceFinderClass = XmlDynamicMBeanResourceFinder.class;
    }

    /**
     * 向mbeanServer注册对象
     *
     * @param bean 注册的对象
     * @param name ObjectName is valid string
     * @return ObjectName
     */
    public ObjectName registerBean(Object bean, String name) {
        // A malformed string leaves objectName null. The overload below then replaces it with a
        // generated default name instead of failing.
        ObjectName objectName = null;
        try {
            objectName = new ObjectName(name);
        } catch (MalformedObjectNameException e) {
            // 忽略，因为随后registerBean中会处理objectName为空的情况
        }
        return registerBean(bean, objectName);
    }

    /**
     * 向mbeanServer注册对象
     *
     * @param bean       注册的对象
     * @param objectName ObjectName 对象
     * @return objectName 对象
     */
    public ObjectName registerBean(Object bean, ObjectName objectName) {
        if (bean == null) {
            throw new IllegalArgumentException("要注册成Jmx的MBean不能为null");
        }
        Class beanClass = bean.getClass();

        // A generated name is drawn even when the name later turns out to be taken or registration
        // fails, so the per-class counter still advances.
        if (objectName == null) {
            objectName = getDefaultObjectName(beanClass);
        }

        // Locking on the server makes the registered check and the registration one step for other
        // callers that lock the same way; a null server throws NullPointerException here.
        synchronized (this.mbeanServer) {
            if (this.mbeanServer.isRegistered(objectName)) {
                if (logger.isErrorEnabled()) {
                    logger.error(new StringBuilder("ObjectName[")
                            .append(objectName).append("] already registed").toString());
                }
                // An existing name is logged and returned without touching the server or the list.
                return objectName;
            }

            try {
                // Standard, dynamic and open MBeans go in as they are; other objects are adapted
                // first.
                if (isMBean(beanClass)) {
                    this.mbeanServer.registerMBean(bean, objectName);
                } else {
                    DynamicMBean mbean = adaptDynamicMBean(bean);
                    this.mbeanServer.registerMBean(mbean, objectName);
                }

                // Reached only after registerMBean succeeds, so the list holds only names this
                // exporter registered.
                this.registeredBeans.add(objectName);

                if (logger.isDebugEnabled()) {
                    logger.debug(new StringBuilder("registerBean completed! objectName = ")
                            .append(objectName).toString());
                }
            } catch (Exception e) {
                // Registration errors are logged, not thrown, and the name is still returned, so
                // the return value alone does not show success.
                if (logger.isErrorEnabled()) {
                    logger.error("registerBean error", e);
                }
            }
            return objectName;
        }
    }

    /**
     * 注销JMX标识的MBean
     *
     * @param objectName JMX MBean对象的Key
     */
    public void unregisterMBean(ObjectName objectName) {
        synchronized (this.mbeanServer) {
            // Unregistering a name that is not registered does nothing; a name unregistered here
            // stays in registeredBeans.
            if (this.mbeanServer.isRegistered(objectName)) {
                try {
                    this.mbeanServer.unregisterMBean(objectName);
                } catch (Exception e) {
                    if (logger.isWarnEnabled()) {
                        logger.warn(new StringBuilder("unregisterMBean[").append(objectName)
                                .append("] error!").toString(), e);
                    }
                }
            }
        }

    }

    /**
     * 注销全部注册过的JMX标识类
     *
     */
    public void unregisterAllMBean() {
        synchronized (mbeanServer) {
            for (ObjectName objectName : this.registeredBeans) {
                // Names already unregistered elsewhere are skipped. The list itself is not
                // cleared, so a second call finds nothing left to remove.
                if (this.mbeanServer.isRegistered(objectName)) {
                    try {
                        mbeanServer.unregisterMBean(objectName);
                    } catch (Exception e) {
                        if (logger.isWarnEnabled()) {
                            logger.warn(new StringBuilder("unregisterMBean[").append(
                                    objectName).append("] error!").append(e.getMessage()).toString());
                        }
                    }
                }
            }
        }
    }

    /* 注册spring中指定的beanmap到JMX里面的MBeanServer上
     * @throws Exception 可能发生的异常信息 
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    public void afterPropertiesSet() throws Exception {
        if (this.initializingExportBeans != null) {
            // Keys are ObjectName strings; a malformed key falls back to a generated name through
            // registerBean(Object, String).
            for (Map.Entry<String, Object> entry : this.initializingExportBeans.entrySet()) {
                String name = entry.getKey();
                Object bean = entry.getValue();
                registerBean(bean, name);
            }
        }

    }

    /**
     * 停止服务时需要销毁的MBean
     *
     * @throws Exception 可能会发生的所有异常
     *
     * @see org.springframework.beans.factory.DisposableBean#destroy()
     */
    public void destroy() throws Exception {
        unregisterAllMBean();
    }

    /**
     * 根据Class返回对于的ObjectName对象名称
     *
     * @param clazz 对于的class
     * @return ObjectName 构建的JMX ObjectName
     */
    private ObjectName getDefaultObjectName(Class clazz) {
        Integer count = null;
        synchronized (objectCountMap) {
            // The first name generated for a class uses 0 and each later one the next number. For
            // example, a.b.Counter gives "a.b:name=Counter[0]" and then "a.b:name=Counter[1]".
            count = this.objectCountMap.get(clazz);
            if (count == null) {
                count = 0;
            } else {
                count++;
            }
            this.objectCountMap.put(clazz, count);
        }

        // The package name becomes the JMX domain, so the class must belong to a named package.
        String domain = clazz.getPackage().getName();
        String name = String.format("%s[%d]", clazz.getSimpleName(), count);
        try {
            return new ObjectName(domain + ":name=" + name);
        } catch (MalformedObjectNameException e) {
            if (logger.isErrorEnabled()) {
                logger.error("create ObjectName error", e);
            }
            throw new RuntimeException(e);
        }

    }

    /**
     * 应用MBeanInfo到MBean
     *
     * @param bean 要托管的业务对象类
     * @return DynamicMBean 创建的DynamicMBean对象
     */
    private DynamicMBean adaptDynamicMBean(Object bean) {
        // Each call makes a new director and a new finder instance, so a changed finder class
        // affects only later registrations.
        return new DynamicMBeanDirector().buildDynamicMBeanInfo(bean,
                ReflectUtils.newInstance(this.dynamicMBeanResourceFinderClass));
    }

    /**
     * 检查是否可以被JMX进行托管操作
     *
     * @param beanClass 托管所对于的bean实现类
     * @return 真为可以托管，假则为不能托管
     */
    public static boolean isMBean(Class beanClass) {
        // Null yields false. Otherwise the class qualifies if it implements DynamicMBean,
        // implements OpenMBeanInfo, or implements an interface named after the class plus "MBean",
        // for example a.b.Counter with a.b.CounterMBean.
        if (beanClass == null) {
            return false;
        }

        // 是DynamicMBean
        if (ReflectUtils.findImplementedInterface(beanClass, DynamicMBean.class) != null) {
            return true;
        }

        // 是OpenMBean
        if (ReflectUtils.findImplementedInterface(beanClass, OpenMBeanInfo.class) != null) {
            return true;
        }

        // 按照StandardMBean命名约束检查
        String standardMBeanInterfaceName = new StringBuilder(beanClass.getName()).append(
                "MBean").toString();
        if (ReflectUtils.findImplementedInterface(beanClass, standardMBeanInterfaceName) != null) {
            return true;
        }
        // 前面都不符合的情况
        return false;
    }

    // setter and getter method

    public synchronized Class<? extends DynamicMBeanResourceFinder> getDynamicMBeanResourceFinderClass() {
        return this.dynamicMBeanResourceFinderClass;
    }

    public synchronized void setDynamicMBeanResourceFinderClass(
                                                                Class<? extends DynamicMBeanResourceFinder> dynamicMBeanResourceFinderClass) {
        this.dynamicMBeanResourceFinderClass = dynamicMBeanResourceFinderClass;
    }

    public void setInitializingExportBeans(Map<String, Object> initializingExportBeans) {
        this.initializingExportBeans = initializingExportBeans;
    }

    /**
     * This and exportXmlDescriptor only change the finder class, so they affect objects registered
     * afterwards.
     */
    public void exportAllMethodProperty() {
        this.setDynamicMBeanResourceFinderClass(WholeDynamicMBeanResourceFinder.class);
    }

    public void exportXmlDescriptor() {
        this.setDynamicMBeanResourceFinderClass(XmlDynamicMBeanResourceFinder.class);
    }

    public MBeanServer getMbeanServer() {
        return mbeanServer;
    }

    public void setMbeanServer(MBeanServer mbeanServer) {
        this.mbeanServer = mbeanServer;
    }

    public Map<Class, Integer> getObjectCountMap() {
        // Returns the live map, not a copy, so a caller's changes alter the numbers in future
        // generated names.
        return objectCountMap;
    }

    public List<ObjectName> getRegisteredBeans() {
        // Also the live list, which still includes names that have since been unregistered.
        return registeredBeans;
    }

}
