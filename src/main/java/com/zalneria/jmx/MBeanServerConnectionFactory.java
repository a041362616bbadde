/*
 * Starts and stops a JMX remote management endpoint configured by Settings. start picks an
 * MBeanServer through MBeanServerFactory and hands it to the shared MBeanExporter. It then builds
 * a service URL, creating an RMI registry for the rmi protocol, and a connector environment, and
 * launches the connector server on its own thread. It then registers the server, the connector and
 * the standard monitor and timer beans, plus an HTML adaptor when an HTTP port is set. The
 * registry, connector and adaptor list are kept in fields so stop can shut them down in reverse
 * order of creation: adaptors, then connector, then registry.
 */
package com.zalneria.jmx;

import com.zalneria.common.ReflectUtils;
import com.zalneria.common.ResourceUtils;
import com.zalneria.common.StringUtils;
import com.zalneria.common.TypeConverter;
import com.sun.jdmk.comm.AuthInfo;
import com.sun.jdmk.comm.CommunicatorServer;
import com.sun.jdmk.comm.HtmlAdaptorServer;

import java.io.IOException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.monitor.CounterMonitor;
import javax.management.monitor.GaugeMonitor;
import javax.management.monitor.StringMonitor;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.timer.Timer;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import sun.rmi.transport.ObjectTable;

public class MBeanServerConnectionFactory {
	
	private static final Log logger = LogFactory.getLog(MBeanServerConnectionFactory.class);
	
    /**
     * Used only when building the configured URL throws; it is paired with DEFAULT_NAMING_PORT so
     * the registry is created on the port named in this URL's JNDI path.
     */
    private static final String DEFAULT_SERVICE_URL = "service:jmx:rmi:///jndi/rmi://localhost:9999/server";

    private static final int DEFAULT_NAMING_PORT = 9999;
    
	/**
	 * Set by start and read by the connector thread and by stop; stays null if start never reached
	 * the factory call, which stop checks for.
	 */
	private JMXConnectorServer connectorServer = null;
	
	/**
	 * Set only when a registry was created in this JVM, either for the rmi protocol or for the
	 * fallback URL; stop force-unexports it so the naming port is released.
	 */
	private Registry rmiRegistry = null;
	
	/**
	 * Stays null unless addAdapters got past its port check; holds only adaptors that both started
	 * and registered without an exception.
	 */
	private List<CommunicatorServer> communicatorServers;
	
	/**
	 * A new Settings is built on every call, so the properties file and system properties are read
	 * again each time start runs.
	 */
	public synchronized void start() {
		
		Settings setting = new Settings();
		
		MBeanServer mbeanServer = MBeanServerFactory.findMBeanServer(setting);
		MBeanExporter mbeanExporter = MBeanExporter.getInstance();
		mbeanExporter.setMbeanServer(mbeanServer);
		
		JMXServiceURL serviceUrl = createJMXServiceURL(setting);
		
		Map<String, Object> environment = createEnvironment(setting);
		
		try {
			connectorServer =  JMXConnectorServerFactory.newJMXConnectorServer(
					serviceUrl, environment, mbeanServer);
			
		    // The connector starts on a separate thread so this method returns without waiting for
		    // it to bind; an IOException there becomes a RuntimeException on that thread only and
		    // never reaches the caller.
		    Thread connectorThread = new Thread() {
		    	@Override
		    	public void run() {
		    		try {
						connectorServer.start();
					} catch (IOException ex) {
						throw new RuntimeException(
								"Could not start JMX connector server after delay", ex);
					}
		        }
		    };
        
		    if (logger.isInfoEnabled()) {
		    	logger.info(new StringBuilder("start JMXConnectorServer [")
		    		.append(serviceUrl).append("] ").toString());
		    }
		    
		    connectorThread.setName(new StringBuilder("JMX Connector Thread [")
		    	.append(serviceUrl).append("]").toString());
		    
		    // Non-daemon, so the JVM does not exit while the connector is still starting.
		    connectorThread.setDaemon(false);
		    connectorThread.start();

		    // Runs right after the thread is launched, so the connector is registered as an MBean
		    // whether or not it has finished starting.
		    registerInternalMBeans();
		    
		    // Adaptors come last; their failures are logged inside addAdapters and leave the
		    // launched connector untouched.
		    addAdapters(setting);
		    
		} catch (IOException e) {
			// On this path no internal MBeans or adaptors are registered, but a registry already
			// created while building the URL stays in rmiRegistry for stop.
			if (logger.isErrorEnabled()) {
				logger.error(new StringBuilder("start JMXConnectorServer [")
					.append(serviceUrl).append("] error !").toString(), e);
			}
		}
	}
	
	/**
	 * Each step checks its field for null, so stop can run when start never ran or ended early; an
	 * error stopping the connector is logged and the registry is still unexported.
	 */
	public synchronized void stop() {
		if (logger.isInfoEnabled()) {
			logger.info("Stopping JMX connector server");
		}
		
		if (communicatorServers != null) {
			for (CommunicatorServer adapter : communicatorServers) {
				adapter.stop();
			}
		}
		if (connectorServer != null) {
			try {
				connectorServer.stop();
			} catch (IOException e) {
				if (logger.isErrorEnabled()) {
					logger.error("stop JMXConnectorServer error !", e);
				}
			}
		}
		
		if (rmiRegistry != null) {
			try {
				// Passing true unexports the registry even if calls to it are still in progress.
				ObjectTable.unexportObject(rmiRegistry, true);
			} catch (Exception e) {
				if (logger.isErrorEnabled()) {
					logger.error("unexport rmi registry error !", e);
				}
			}
		}
		
	}
	
	private void addAdapters(Settings setting) {
		int httpAdapterPort = setting.getHttpPort();
		// Settings maps a missing or out-of-range HTTP port to 0, so 0 here means no HTML adaptor
		// is created.
		if (httpAdapterPort <= 0) return;
		
		try {
			communicatorServers = new ArrayList<CommunicatorServer>();
			MBeanExporter mbeanExporter = MBeanExporter.getInstance();

			HtmlAdaptorServer httpAdapter = new HtmlAdaptorServer();
			httpAdapter.setPort(httpAdapterPort);
			if (setting.isRemoteAuthenticate()) {
				// the console asks for the users of the remote password file
				Properties users = ResourceUtils.getResourceAsProperties(setting.getRemotePasswordFile());
				// Each property name becomes a user name and its value the password; a file with
				// no entries adds no users.
				for (String user : users.stringPropertyNames()) {
					httpAdapter.addUserAuthenticationInfo(new AuthInfo(user, users.getProperty(user)));
				}
			}
			httpAdapter.start();

			mbeanExporter.registerBean(httpAdapter, 
					"javax.management:name=HtmlAdaptorServer");

			// Added only after start and registration have both succeeded.
			communicatorServers.add(httpAdapter);
		}
		catch(Exception e) {
			if (logger.isErrorEnabled()) {
				// Any failure, such as an unreadable password file, a busy port or a registration
				// error, is logged and not rethrown.
				logger.error("add Adapters error!", e);
			}	
		}
	}
	
	private JMXServiceURL createJMXServiceURL(Settings setting) {
		String protocol = setting.getServerProtocol();
		String host = setting.getServerHost();
		int port = setting.getServerPort();
		int namingPort = setting.getServerNamingPort();
		String urlPath = setting.getServerUrlPath();
		
		JMXServiceURL serviceUrl = null;
		try {
			if ("rmi".equals(protocol)) {
				urlPath = new StringBuilder("/jndi/rmi://")
					.append(host).append(':').append(namingPort).append("/JMX").toString();
				// If the registry cannot be created on this port, the exception sends control to
				// the fallback below and the configured URL is not used.
				rmiRegistry = LocateRegistry.createRegistry(namingPort);
			}
			serviceUrl = new JMXServiceURL(protocol, host, port, urlPath);
		}
		catch (Exception e) {
			// fall back to a local RMI connector on the default naming port
			try {
				serviceUrl = new JMXServiceURL(DEFAULT_SERVICE_URL);
				// Everything here is swallowed: if the URL cannot be built the method returns
				// null, and if only the registry fails the fallback URL is still returned.
				rmiRegistry = LocateRegistry.createRegistry(DEFAULT_NAMING_PORT);
			}
			catch (Exception ex) {}
		}
		
		return serviceUrl;
	}
	
	/**
	 * Typed settings are put in first and recorded in addedKeys; the final loop then copies every
	 * other non-empty entry of the loaded file as a string, so it never overwrites a key handled
	 * above.
	 */
	private Map<String, Object> createEnvironment(Settings setting) {
		Map<String, Object> environment = new HashMap<String, Object>();
		Set<String> addedKeys = new HashSet<String>();
		
		if (setting.isRemoteSSL()) {
			if (logger.isInfoEnabled()) {
				logger.info("Activated SSL communication");
			}
			environment.put("jmx.remote.rmi.client.socket.factory", new SslRMIClientSocketFactory());
			environment.put("jmx.remote.rmi.server.socket.factory", new SslRMIServerSocketFactory());
			
			// Marked without being put, so the raw "true" string from the file is not copied into
			// the environment.
			addedKeys.add("jmx.remote.ssl");
			addedKeys.add("jmx.remote.rmi.client.socket.factory");
			addedKeys.add("jmx.remote.rmi.server.socket.factory");
		}
		
		// When authentication is off these keys are not marked, so file entries for them are still
		// copied as strings by the final loop.
		if (setting.isRemoteAuthenticate()) {
			String accessFile = setting.getRemoteAccessFile();
			String passwordFile = setting.getRemotePasswordFile();
			
			if (StringUtils.hasText(accessFile)) {
				environment.put("jmx.remote.x.access.file", accessFile);
				addedKeys.add("jmx.remote.x.access.file");
			}
			
			if (StringUtils.hasText(passwordFile)) {
				environment.put("jmx.remote.x.password.file", passwordFile);
				addedKeys.add("jmx.remote.x.password.file");
			}
		}
		
		// Read through getProperty, so it may come from a system property. -1 is passed as the
		// default and only positive values are stored, as Long; a non-positive file value is not
		// marked and is copied as a string later.
		long timeOut = TypeConverter.toLong(setting.getProperty("jmx.remote.x.server.connection.timeout"), -1L);
		if (timeOut > 0L) {
			environment.put("jmx.remote.x.server.connection.timeout", timeOut);
			addedKeys.add("jmx.remote.x.server.connection.timeout");
		}
		
		long clientConnectionCheckPeriod = TypeConverter.toLong(
				setting.getProperty("jmx.remote.x.client.connection.check.period"), -1L);
		if (clientConnectionCheckPeriod > 0L) {
			environment.put("jmx.remote.x.client.connection.check.period", 
					clientConnectionCheckPeriod);
			addedKeys.add("jmx.remote.x.client.connection.check.period");
		}

		long notificationFetchTimeout = TypeConverter.toLong(
				setting.getProperty("jmx.remote.x.notification.fetch.timeout"), -1L);
		if (notificationFetchTimeout > 0L) {
			environment.put("jmx.remote.x.notification.fetch.timeout", 
					notificationFetchTimeout);
			addedKeys.add("jmx.remote.x.notification.fetch.timeout");
		}

		String protocolProviderClassLoader = setting.getProperty(
				"jmx.remote.protocol.provider.class.loader");
		if (StringUtils.hasText(protocolProviderClassLoader)) {
			// Marked before the lookup, so even when the class cannot be found or instantiated the
			// bare class name is never copied as a string.
			addedKeys.add("jmx.remote.protocol.provider.class.loader");
			try {
				Class<?> clazz = ReflectUtils.findClass(protocolProviderClassLoader);
				
				// Only ClassLoader subclasses are instantiated; any other class is ignored, and
				// lookup or creation errors are swallowed by the catch below.
				if (ClassLoader.class.isAssignableFrom(clazz)) {
					environment.put("jmx.remote.protocol.provider.class.loader",
								ReflectUtils.newInstance(clazz));
				}
			}
			catch(RuntimeException e) {}
		}

		String protocolProviderPkgs = setting.getProperty(
				"jmx.remote.protocol.provider.pkgs");
		if (StringUtils.hasText(protocolProviderPkgs)) {
			environment.put("jmx.remote.protocol.provider.pkgs",
					protocolProviderPkgs);
			addedKeys.add("jmx.remote.protocol.provider.pkgs");
		}
		
		// Only entries from the loaded file are copied; system properties are not, and nothing is
		// copied when no file loaded.
		Properties prop = setting.getProperties();
		if (prop != null) {
			Enumeration<?> propNames = prop.propertyNames();
			while(propNames.hasMoreElements()) {
				String key = TypeConverter.toString(propNames.nextElement());
				String value = prop.getProperty(key);
				if (!addedKeys.contains(key)) {
					// An entry such as "key=" with an empty value is skipped.
					if (!StringUtils.isEmpty(value)) {
						environment.put(key, value);
					}
				}
			}
		}
		
		return environment;
	}
	
	/**
	 * The exporter's resource finder class is swapped for these registrations and the previous one
	 * is restored in finally, even when a registration throws; because the exporter is a shared
	 * instance, the swap is visible to any other use of it until then.
	 */
	private void registerInternalMBeans() {
		MBeanExporter mbeanExporter = MBeanExporter.getInstance();

		Class<? extends DynamicMBeanResourceFinder> dynamicMBeanResourceFinderClass = 
				mbeanExporter.getDynamicMBeanResourceFinderClass(); 
		
		try {
			mbeanExporter.setDynamicMBeanResourceFinderClass(WholeDynamicMBeanResourceFinder.class);
			
			mbeanExporter.registerBean(mbeanExporter.getMbeanServer(), 
				"javax.management:name=MBeanServer");

			mbeanExporter.registerBean(connectorServer, 
				"javax.management:name=JMXConnectorServer");

			mbeanExporter.registerBean(new CounterMonitor(), 
				"javax.management:name=CounterMonitor");

			mbeanExporter.registerBean(new GaugeMonitor(), 
				"javax.management:name=GaugeMonitor");

			mbeanExporter.registerBean(new StringMonitor(), 
				"javax.management:name=StringMonitor");

			mbeanExporter.registerBean(new Timer(), 
				"javax.management:name=Timer");	
		}
		finally {
			mbeanExporter.setDynamicMBeanResourceFinderClass(dynamicMBeanResourceFinderClass);
		}
	    
	}

}
