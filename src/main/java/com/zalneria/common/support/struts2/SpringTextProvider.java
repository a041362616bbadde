/*
 * Struts2 TextProvider that answers lookups from the ResourceBundleMessageSource bean named
 * messageSource, using the locale from the LocaleProvider given at construction. The bean is
 * fetched by a field initializer, so SpringObjectFactory must already hold a context when the
 * provider is built, or construction fails with a RuntimeException. As in BaseAction, all getText
 * overloads funnel into getText(String, Object[], String) with the key as the fallback default.
 * getTexts exposes the underlying bundles for the current locale.
 */
package com.zalneria.common.support.struts2;

import com.zalneria.common.support.spring.SpringObjectFactory;
import com.zalneria.common.support.spring.context.ResourceBundleMessageSource;
import com.opensymphony.xwork2.LocaleProvider;
import com.opensymphony.xwork2.TextProvider;
import com.opensymphony.xwork2.util.TextParseUtil;
import com.opensymphony.xwork2.util.ValueStack;

import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 基于Spring中名为messageSource的{@link ResourceBundleMessageSource}实现的Struts2 TextProvider；
 *
 */
public class SpringTextProvider implements TextProvider {
    
    private static final Log logger = LogFactory.getLog(SpringTextProvider.class);
    
    private static final Object[] emptyArgs = new Object[0];
    /**
     * bean名称,用来获取ResourceBundleMessageSource对象;类型为{@link ResourceBundleMessageSource}
     */
    protected static final String messageSourceBeanName = "messageSource";

    /**
     * 提供对资源文件读取的ResourceBundleMessageSource对象
     */
    protected ResourceBundleMessageSource messageSource = findResourceBundleMessageSource();
    
    protected LocaleProvider localeProvider;

    public SpringTextProvider(LocaleProvider provider) {
        this.localeProvider = provider;
    }

    /**
     * 获取{@link ResourceBundleMessageSource}对象，获取失败时抛出异常
     * @return ResourceBundleMessageSource对象
     */
    protected ResourceBundleMessageSource findResourceBundleMessageSource() {
       // Any failure, such as no context set or no bean with this name, is logged and rethrown
       // wrapped, keeping the original as the cause.
       try {
           return SpringObjectFactory.getBean(messageSourceBeanName);
       } catch (Exception e) {
           if (logger.isErrorEnabled()) {
               logger.error("ResourceBundleMessageSource not found!", e);
           }
           throw new RuntimeException("ResourceBundleMessageSource not found!", e);
       }
    }
    
   /**
    * 从资源文件当中获取key对应的消息
    * @param key 消息的key
    * @param args 格式化参数
    * @param defaultMessage 默认值
    */
    public String getText(String key, Object[] args, String defaultMessage) {
        // The provider is asked for the locale on every call, so lookups follow locale changes
        // made after construction.
        return this.messageSource.getMessage(key, args, defaultMessage, this.localeProvider.getLocale());
    }

    public String getText(String key, List args, String defaultMessage) {
        // A null or empty list becomes the shared empty array.
        if (args == null || args.size() == 0) {
            return getText(key, emptyArgs, defaultMessage);
        } else {
            return getText(key, args.toArray(), defaultMessage);
        }
    }

    public String getText(String key, Object args[]) {
        return getText(key, args, key);
    }

    @Override
    public String getText(String key) {
        return getText(key, emptyArgs, key);
    }

    @Override
    public String getText(String key, String defaultValue) {
        return getText(key, emptyArgs, defaultValue);
    }

    @Override
    public String getText(String key, String[] args) {
        return getText(key, args, key);
    }

    @Override
    public String getText(String key, String defaultValue, String arg) {
        return getText(key, new Object[] { arg }, defaultValue);
    }

    @Override
    public String getText(String key, String defaultValue, String[] args) {
        return getText(key, args, defaultValue);
    }

    @Override
    public String getText(String key, String defaultValue, String[] args, ValueStack stack) {
        String message = getText(key, args, defaultValue);
        // Formats the message, then evaluates any expressions in it against the value stack.
        return TextParseUtil.translateVariables(message, stack);
    }

    /**
     * 获取当前locale对应的资源文件
     */
    @Override
    public ResourceBundle getTexts() {
        return this.messageSource.getResourceBundle(this.localeProvider.getLocale());
    }

    @Override
    public ResourceBundle getTexts(String bundleName) {
        return this.messageSource.getResourceBundle(bundleName, this.localeProvider.getLocale());
    }

    /**
     * 返回ResourceBundleMessageSource对象
     * @return ResourceBundleMessageSource对象
     */
    public ResourceBundleMessageSource getMessageSource() {
        return messageSource;
    }

    /**
     * Replaces the bean fetched at construction; later getText, getTexts and hasKey calls use the
     * new source.
     */
    public void setMessageSource(ResourceBundleMessageSource messageSource) {
        this.messageSource = messageSource;
    }

    @Override
    public String getText(String key, List<Object> args) {
        return getText(key, args.toArray());
    }

    @Override
    public String getText(String key, String defaultValue, List<Object> args) {
        return getText(key, args.toArray(), defaultValue);
    }

    @Override
    public String getText(String key, String defaultValue, List<Object> args, ValueStack stack) {
        // Resolves to getText(String, List, String), so a null or empty list is accepted here.
        String message = getText(key, args, defaultValue);
        return TextParseUtil.translateVariables(message, stack);
    }

    @Override
    public boolean hasKey(String key) {
        // Present only if the lookup returns text different from the key; a message equal to its
        // key counts as absent.
        String msg = this.messageSource.getMessage(key, emptyArgs, key, this.localeProvider.getLocale());
        if (msg != null && !msg.equals(key)) {
            return true;
        }
        return false;
    }
}
