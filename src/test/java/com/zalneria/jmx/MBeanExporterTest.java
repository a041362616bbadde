/*
 * Exercises the singleton MBeanExporter against the platform MBean server. Beans are registered
 * under given names or generated names of the form com.zalneria.jmx:name=Class[n], where n grows
 * by one per registration, and a taken name keeps its first bean. Standard MBeans, export of an
 * initial map in afterPropertiesSet, and whole-bean export after exportAllMethodProperty are
 * covered. An XML descriptor narrows what can be read, written and invoked and declares
 * notifications. Because the exporter is shared, tearDown switches back to descriptor export and
 * unregisters everything, so one test's names and mode do not reach the next. MBean server lookup
 * is also checked with Resin or WebLogic named but not running.
 */
package com.zalneria.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.AttributeList;
import javax.management.JMException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Test;

public class MBeanExporterTest {

    /**
     * The MBean suffix on the interface makes SampleStandard a standard MBean, so its attribute is
     * exposed as "Level" from the getter name.
     */
    public interface SampleStandardMBean {
        int getLevel();
    }

    public static class SampleStandard implements SampleStandardMBean {
        public int getLevel() { return 4; }
    }

    /**
     * Has no descriptor, so in descriptor mode none of its properties are exposed.
     */
    public static class Plain {
        private int level = 2;
        public int getLevel() { return level; }
        public void setLevel(int level) { this.level = level; }
        public String ping() { return "pong"; }
    }

    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private final MBeanExporter exporter = MBeanExporter.getInstance();

    /**
     * JUnit builds a new instance for each test, so the shared exporter is pointed at the platform
     * server before each one.
     */
    public MBeanExporterTest() {
        exporter.setMbeanServer(server);
    }

    @After
    public void tearDown() {
        exporter.exportXmlDescriptor();
        exporter.unregisterAllMBean();
    }

    @Test
    public void registersUnderGivenAndGeneratedNamesAndUnregisters() throws Exception {
        ObjectName given = exporter.registerBean(new SampleService(), "test:name=given");
        assertTrue(server.isRegistered(given));
        // SampleService's count attribute starts at 0.
        assertEquals(0, server.getAttribute(given, "count"));

        Object first = new Plain();
        ObjectName generated = exporter.registerBean(first, (ObjectName) null);
        assertTrue(generated.toString(), generated.toString().matches("com\\.zalneria\\.jmx:name=Plain\\[\\d+\\]"));
        // Strips everything but digits to get the counter; if the first name is Plain[4], the next
        // registration must be Plain[5].
        int n = Integer.parseInt(generated.getKeyProperty("name").replaceAll("\\D", ""));
        ObjectName next = exporter.registerBean(new Plain(), (ObjectName) null);
        assertEquals("Plain[" + (n + 1) + "]", next.getKeyProperty("name"));

        // a taken name keeps the first bean
        exporter.registerBean(new SampleStandard(), "test:name=given");
        // The class name behind the given name is still SampleService, not SampleStandard.
        assertEquals(SampleService.class.getName(), server.getMBeanInfo(given).getClassName());

        ObjectName standard = exporter.registerBean(new SampleStandard(), "test:name=standard");
        assertEquals(4, server.getAttribute(standard, "Level"));

        exporter.unregisterMBean(given);
        assertFalse(server.isRegistered(given));
        exporter.unregisterAllMBean();
        // Removes every bean the exporter registered, including the generated names.
        assertFalse(server.isRegistered(generated) || server.isRegistered(next) || server.isRegistered(standard));
    }

    @Test
    public void afterPropertiesSetExportsInitializingBeans() throws Exception {
        exporter.setInitializingExportBeans(Collections.<String, Object>singletonMap("test:name=initial", new SampleService()));
        exporter.afterPropertiesSet();
        // Reset so the initial map is not exported again by a later afterPropertiesSet.
        exporter.setInitializingExportBeans(null);
        assertTrue(server.isRegistered(new ObjectName("test:name=initial")));
    }

    @Test
    public void exportAllMethodPropertyShowsEveryPropertyAndMethod() throws Exception {
        ObjectName described = exporter.registerBean(new Plain(), "test:name=plainByXml");
        // Still in descriptor mode, where a bean without a descriptor shows no attributes.
        assertEquals(0, server.getMBeanInfo(described).getAttributes().length);

        exporter.exportAllMethodProperty();
        ObjectName whole = exporter.registerBean(new Plain(), "test:name=plainWhole");
        // In whole-bean mode the attribute keeps the property name "level", unlike the standard
        // MBean's "Level".
        assertEquals(2, server.getAttribute(whole, "level"));
        server.setAttribute(whole, new Attribute("level", 7));
        assertEquals(7, server.getAttribute(whole, "level"));
        assertEquals("pong", server.invoke(whole, "ping", new Object[0], new String[0]));
    }

    @Test
    public void descriptorNarrowsAccessAndDeclaresNotifications() throws Exception {
        SampleService bean = new SampleService();
        ObjectName name = exporter.registerBean(bean, "test:name=described");
        MBeanInfo info = server.getMBeanInfo(name);
        assertEquals("a sample service", info.getDescription());
        // The descriptor declares three attributes: name, secret and count; "unknown" is not among
        // them.
        assertEquals(3, info.getAttributes().length);

        List<Notification> received = new ArrayList<Notification>();
        // Notifications are collected in the order they arrive, so indexes below follow the
        // sequence of calls.
        server.addNotificationListener(name, (notification, handback) -> received.add(notification), null, null);

        assertEquals("sample", server.getAttribute(name, "name"));
        // name is read-only, secret is write-only and unknown is undeclared; each access is
        // rejected with a JMException.
        refused(() -> server.setAttribute(name, new Attribute("name", "other")));
        refused(() -> server.getAttribute(name, "secret"));
        refused(() -> server.getAttribute(name, "unknown"));
        // getAttributes leaves out the refused names instead of failing the whole call.
        assertEquals(Arrays.asList(new Attribute("name", "sample")),
                server.getAttributes(name, new String[] { "name", "secret", "unknown" }).asList());

        server.setAttribute(name, new Attribute("secret", "written"));
        assertEquals("written", bean.getSecret());
        AttributeList set = server.setAttributes(name,
                new AttributeList(Arrays.asList(new Attribute("count", 5), new Attribute("name", "other"))));
        // The returned list holds only the attributes actually set; name is dropped because it is
        // read-only.
        assertEquals(Arrays.asList(new Attribute("count", 5)), set.asList());
        // count is 5 after setAttributes, and adding 3 returns 8.
        assertEquals(8, server.invoke(name, "add", new Object[] { 3 }, new String[] { "int" }));
        server.invoke(name, "reset", new Object[0], new String[0]);
        assertEquals(0, bean.getCount());
        // An operation missing from the descriptor cannot be invoked.
        refused(() -> server.invoke(name, "hidden", new Object[0], new String[0]));

        // Only three arrive: the count change from setAttributes and the pair around reset; the
        // secret write and the add call send none.
        assertEquals(3, received.size());
        AttributeChangeNotification change = (AttributeChangeNotification) received.get(0);
        assertEquals("count", change.getAttributeName());
        assertEquals("int", change.getAttributeType());
        assertEquals(0, change.getOldValue());
        assertEquals(5, change.getNewValue());
        assertEquals(Arrays.asList("before.reset", "after.reset"),
                Arrays.asList(received.get(1).getType(), received.get(2).getType()));
    }

    /**
     * Lets the lambdas throw checked JMX exceptions.
     */
    interface JmxCall {
        void run() throws Exception;
    }

    /**
     * Fails unless the call throws a JMException.
     */
    private static void refused(JmxCall call) throws Exception {
        try {
            call.run();
            fail();
        } catch (JMException expected) {
        }
    }

    @Test
    public void mbeanServerWithoutResinOrWeblogic() throws Exception {
        ResinMBeanServerFactoryBean factoryBean = new ResinMBeanServerFactoryBean();
        factoryBean.afterPropertiesSet();
        // Even outside Resin, the factory bean yields a working server with a default domain.
        assertNotNull(((MBeanServer) factoryBean.getObject()).getDefaultDomain());

        System.setProperty(Settings.SERVER_PLATFORM, "resin");
        try {
            // With the named platform's server unavailable, lookup falls back to the platform
            // MBean server.
            assertSame(server, MBeanServerFactory.findMBeanServer(new Settings()));
            System.setProperty(Settings.SERVER_PLATFORM, "weblogic");
            assertSame(server, MBeanServerFactory.findMBeanServer(new Settings()));
        } finally {
            // Cleared in finally so the platform setting cannot leak into other tests.
            System.clearProperty(Settings.SERVER_PLATFORM);
        }
    }
}
