/*
 * Checks that Struts 2 text lookup goes through the Spring message source. BaseAction takes its
 * locale from ServletUtils and its texts from the "messageSource" bean of the context given to
 * SpringObjectFactory. SpringTextProvider does the same for a locale supplied by a lambda and also
 * exposes the messages as ResourceBundles. The messages come from a "texts" bundle on the
 * classpath in English and French.
 */
package com.zalneria.common.support.struts2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalneria.common.ServletUtils;
import com.zalneria.common.support.spring.SpringObjectFactory;
import com.zalneria.common.support.spring.context.ResourceBundleMessageSource;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;

public class Struts2SupportTest {

    public static class HelloAction extends BaseAction {
    }

    @Before
    public void setUp() {
        StaticApplicationContext context = new StaticApplicationContext();
        // "messageSource" is the bean name a Spring context uses for its message source.
        context.registerSingleton("messageSource", ResourceBundleMessageSource.class);
        ResourceBundleMessageSource messageSource = (ResourceBundleMessageSource) context.getBean("messageSource");
        messageSource.setBasename("texts");
        // Without fallback to the JVM's locale, a lookup gives the same text on any machine.
        messageSource.setFallbackToSystemLocale(false);
        context.refresh();
        SpringObjectFactory.setAppContext(context);
        ServletUtils.clearServletContext();
        // Set after the clear, so French is the only state ServletUtils holds for these tests.
        ServletUtils.setLocale(Locale.FRENCH);
    }

    @After
    public void tearDown() {
        ServletUtils.clearServletContext();
    }

    @Test
    public void baseActionTextsThroughSpringInServletUtilsLocale() {
        HelloAction action = new HelloAction();
        assertEquals(Locale.FRENCH, action.getLocale());
        assertEquals("Bonjour, Tom !", action.getText("hello", new String[] { "Tom" }));
        assertEquals("Bonjour, Ann !", action.getText("hello", List.<Object>of("Ann")));
        // The default is returned for a key the bundle lacks.
        assertEquals("fallback", action.getText("missing", "fallback"));
        assertTrue(action.hasKey("hello"));
        assertFalse(action.hasKey("missing"));
    }

    @Test
    public void springTextProviderTextsAndBundles() {
        SpringTextProvider provider = new SpringTextProvider(() -> Locale.ENGLISH);
        assertEquals("Hello, Tom!", provider.getText("hello", "fallback", "Tom"));
        assertEquals("fallback", provider.getText("missing", "fallback", List.of()));
        assertTrue(provider.hasKey("hello"));
        assertFalse(provider.hasKey("missing"));
        assertEquals("Hello, {0}!", provider.getTexts().getString("hello"));
        // Naming the bundle explicitly gives the same "texts" messages, here in French.
        assertEquals("Bonjour, {0} !", new SpringTextProvider(() -> Locale.FRENCH).getTexts("texts").getString("hello"));
    }
}
