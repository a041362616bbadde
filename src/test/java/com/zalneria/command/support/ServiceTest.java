/*
 * Drives the change-locale command through three fronts: the Spring-wired Service bean called
 * directly, the same bean published as a SOAP endpoint and called through a client port, and
 * JSONService, which takes and returns JSON text. Each call checks the response code and, where
 * given, the message and the locale ServletUtils then reports. Code 0 with "success" marks a
 * change. Code 2 comes back for an empty locale or one with only a country, and the earlier locale
 * stays in place.
 */
package com.zalneria.command.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalneria.command.support.ext.ChangeLocaleRequest;
import com.zalneria.command.support.ext.ChangeLocaleResponse;
import com.zalneria.common.ServletUtils;
import com.zalneria.common.support.spring.SpringObjectFactory;
import com.zalneria.jmx.MBeanServerConnectionFactoryTest;

import java.net.URL;
import java.util.Locale;

import javax.xml.namespace.QName;
import javax.xml.ws.Endpoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:test-context.xml")
public class ServiceTest {

    @Autowired
    private ApplicationContext context;
    @Autowired
    private Service service;
    @Autowired
    private JSONService jsonService;

    @Before
    public void setUp() {
        // Lets code that looks beans up through SpringObjectFactory find this test's context.
        SpringObjectFactory.setAppContext(context);
        ServletUtils.clearServletContext();
    }

    private static ChangeLocaleRequest request(String locale) {
        ChangeLocaleRequest request = new ChangeLocaleRequest();
        request.setLocale(locale);
        return request;
    }

    @Test
    public void changeLocaleThroughService() {
        ChangeLocaleResponse response = service.changeLocale(request("zh_CN"));
        assertEquals(0, response.getCode());
        assertEquals("success", response.getMsg());
        assertEquals(Locale.SIMPLIFIED_CHINESE, ServletUtils.getLocale());

        // Neither "" nor "-US" names a language, so both are rejected, and the zh_CN locale set
        // above is still current.
        assertEquals(2, service.changeLocale(request("")).getCode());
        assertEquals(2, service.changeLocale(request("-US")).getCode());
        assertEquals(Locale.SIMPLIFIED_CHINESE, ServletUtils.getLocale());
    }

    @Test
    public void changeLocaleOverSoap() throws Exception {
        // A free port keeps the endpoint from colliding with anything already listening.
        String address = "http://127.0.0.1:" + MBeanServerConnectionFactoryTest.freePort() + "/service";
        Endpoint endpoint = Endpoint.publish(address, service);
        try {
            // The namespace and service name must match the WSDL that JAX-WS generates for the
            // published implementation, or no port is found.
            Service client = javax.xml.ws.Service.create(new URL(address + "?wsdl"),
                    new QName("http://support.command.zalneria.com/", "ServiceImplService")).getPort(Service.class);
            assertEquals(0, client.changeLocale(request("fr_FR")).getCode());
            assertEquals(2, client.changeLocale(request("")).getCode());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            endpoint.stop();
        }
    }

    @Test
    public void changeLocaleThroughJSONService() {
        String json = jsonService.changeLocale("{\"locale\": \"en-US\"}");
        assertTrue(json, json.contains("\"code\":0") && json.contains("\"msg\":\"success\""));
        // The hyphenated "en-US" is accepted and yields Locale.US.
        assertEquals(Locale.US, ServletUtils.getLocale());

        json = jsonService.changeLocale("{\"locale\": \"\"}");
        assertTrue(json, json.contains("\"code\":2"));
    }
}
