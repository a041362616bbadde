/*
 * Tests that MBeanServerConnectionFactory starts remote JMX access from settings given either as
 * system properties or in a properties file named by com.sun.management.config.file. Each test
 * picks free ports, sets the settings and calls start, then reaches the servers the way a client
 * would: through a JMXMP or RMI connector URL, or over HTTP to the HTML adaptor. Because the
 * servers come up and go down on their own threads, every check goes through retry. tearDown stops
 * the factory and clears the settings and MBeans, so tests do not depend on their order.
 */
package com.zalneria.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Base64;
import java.util.concurrent.Callable;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.After;
import org.junit.Test;

public class MBeanServerConnectionFactoryTest {

    private final MBeanServerConnectionFactory factory = new MBeanServerConnectionFactory();

    @After
    public void tearDown() {
        // Stopping first frees the ports. Clearing the properties and unregistering every MBean
        // lets the next test start fresh and register test:name=remote again without a name clash.
        factory.stop();
        for (String key : new String[] { Settings.SERVER_PROTOCOL, Settings.SERVER_HOST, Settings.SERVER_PORT,
                Settings.SERVER_NAMINGPORT, Settings.SERVER_HTTP_PORT, Settings.REMOTE_AUTHENTICATE,
                Settings.REMOTE_PASSWORDFILE, "com.sun.management.config.file" }) {
            System.clearProperty(key);
        }
        MBeanExporter.getInstance().unregisterAllMBean();
    }

    public static int freePort() throws Exception {
        // Binding to port 0 lets the system pick an unused port, which is closed again so the
        // factory can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The servers start and stop on threads of their own, so each check is tried for a while. */
    private static <T> T retry(Callable<T> check) throws Exception {
        // Makes 51 attempts with 50 pauses of 100 ms between them, so a check has about five
        // seconds to pass before the last exception is rethrown.
        for (int i = 0; ; i++) {
            try {
                return check.call();
            } catch (Exception e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private static JMXConnector connect(String url) throws Exception {
        return retry(() -> JMXConnectorFactory.connect(new JMXServiceURL(url)));
    }

    private static void assertPortFree(int port) throws Exception {
        retry(() -> {
            // Binding only succeeds once the server has let go of the port.
            new ServerSocket(port).close();
            return null;
        });
    }

    private static void assertServes(JMXConnector connector) throws Exception {
        MBeanServerConnection connection = connector.getMBeanServerConnection();
        assertTrue(connection.isRegistered(new ObjectName("javax.management:name=Timer")));
        assertTrue(connection.isRegistered(new ObjectName("javax.management:name=JMXConnectorServer")));
        assertEquals("DefaultDomain",
                connection.getAttribute(new ObjectName("javax.management:name=MBeanServer"), "defaultDomain"));
        // A new SampleService starts with count 0, so reading 0 shows the bean registered after
        // start is visible through the remote connection.
        assertEquals(0, connection.getAttribute(new ObjectName("test:name=remote"), "count"));
        connector.close();
    }

    @Test
    public void jmxmpConnectorFromSettingsFileWithHtmlAdaptor() throws Exception {
        int port = freePort();
        int httpPort = freePort();
        File file = File.createTempFile("jmx", ".properties");
        file.deleteOnExit();
        try (Writer writer = new FileWriter(file)) {
            writer.write(Settings.SERVER_HOST + "=localhost\n" + Settings.SERVER_PORT + "=" + port + "\n"
                    + Settings.SERVER_HTTP_PORT + "=" + httpPort + "\n");
        }
        System.setProperty("com.sun.management.config.file", file.getPath());

        factory.start();
        MBeanExporter.getInstance().registerBean(new SampleService(), "test:name=remote");
        assertServes(connect("service:jmx:jmxmp://localhost:" + port));

        // With no authenticate setting, the adaptor answers without credentials.
        assertEquals(200, httpStatus(httpPort, null));

        factory.stop();
        assertPortFree(port);
        assertPortFree(httpPort);
    }

    private static int httpStatus(int port, String user) throws Exception {
        return retry(() -> {
            // A 401 is returned as a status code, not thrown, so retry only repeats while the
            // connection itself fails.
            HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:" + port + "/").openConnection();
            if (user != null) {
                // user is "name:password", sent Base64-encoded as HTTP Basic credentials.
                http.setRequestProperty("Authorization",
                        "Basic " + Base64.getEncoder().encodeToString(user.getBytes("UTF-8")));
            }
            return http.getResponseCode();
        });
    }

    @Test
    public void htmlAdaptorAsksForTheRemotePasswordFilesUsers() throws Exception {
        File passwords = File.createTempFile("jmx", ".password");
        passwords.deleteOnExit();
        try (Writer writer = new FileWriter(passwords)) {
            writer.write("admin secret\n");
        }
        int httpPort = freePort();
        System.setProperty(Settings.SERVER_HOST, "localhost");
        System.setProperty(Settings.SERVER_PORT, String.valueOf(freePort()));
        System.setProperty(Settings.SERVER_HTTP_PORT, String.valueOf(httpPort));
        System.setProperty(Settings.REMOTE_AUTHENTICATE, "true");
        System.setProperty(Settings.REMOTE_PASSWORDFILE, passwords.getPath());

        factory.start();
        // With authentication on, the adaptor refuses a missing password and a wrong one, and
        // accepts only the pair written in the password file.
        assertEquals(401, httpStatus(httpPort, null));
        assertEquals(401, httpStatus(httpPort, "admin:wrong"));
        assertEquals(200, httpStatus(httpPort, "admin:secret"));
    }

    @Test
    public void rmiConnectorFromSystemProperties() throws Exception {
        int port = freePort();
        int namingPort = freePort();
        System.setProperty(Settings.SERVER_PROTOCOL, "rmi");
        System.setProperty(Settings.SERVER_HOST, "localhost");
        System.setProperty(Settings.SERVER_PORT, String.valueOf(port));
        System.setProperty(Settings.SERVER_NAMINGPORT, String.valueOf(namingPort));

        factory.start();
        MBeanExporter.getInstance().registerBean(new SampleService(), "test:name=remote");
        // The connector URL points at the server port and names the object bound as JMX in the
        // registry on the naming port.
        assertServes(connect("service:jmx:rmi://localhost:" + port + "/jndi/rmi://localhost:" + namingPort + "/JMX"));

        factory.stop();
        // Only the naming port is checked here to confirm that stop releases it.
        assertPortFree(namingPort);
    }
}
