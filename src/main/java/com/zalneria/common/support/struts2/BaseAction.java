/*
 * Struts2 action base that answers every text lookup from the Spring ApplicationContext held by
 * SpringObjectFactory. All getText overloads funnel into getText(String, Object[], String), using
 * the key as the default message when none is given, so a missing key comes back as the key
 * itself. The locale comes from ServletUtils first and from the Struts ActionContext only when
 * that is null.
 */
package com.zalneria.common.support.struts2;

import com.zalneria.common.ServletUtils;
import com.zalneria.common.support.spring.SpringObjectFactory;
import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionSupport;
import com.opensymphony.xwork2.TextProvider;
import com.opensymphony.xwork2.util.TextParseUtil;
import com.opensymphony.xwork2.util.ValueStack;

import java.util.List;
import java.util.Locale;

import org.springframework.context.ApplicationContext;

/**
 * 对于框架Action的一些公共方法提供支持
 *
 */
public abstract class BaseAction extends ActionSupport implements TextProvider {

    private static final long serialVersionUID = -1611200546489455065L;
    
    /**
     * Shared zero-length argument array passed whenever a lookup has no arguments.
     */
    private static final Object[] emptyArgs = new Object[0];

    @Override
    public Locale getLocale() {
        Locale locale = ServletUtils.getLocale();
        // When both ServletUtils and the ActionContext give nothing, the method returns null.
        if (locale == null) {
            ActionContext ctx = ActionContext.getContext();
            if (ctx != null) {
                return ctx.getLocale();
            }
        }
        return locale;
    }

    public ApplicationContext getContext() {
        return SpringObjectFactory.getAppContext();
    }

    public String getText(String key, Object[] args, String defaultMessage) {
        // getContext returns whatever SpringObjectFactory holds; if no context was set, this call
        // fails with NullPointerException.
        return getContext().getMessage(key, args, defaultMessage, getLocale());
    }

    public String getText(String key, List args, String defaultMessage) {
        // A null or empty list is sent as an empty array, so getText(key, null, dflt) formats with
        // no arguments.
        if (args == null || args.size() == 0) {
            return getText(key, BaseAction.emptyArgs, defaultMessage);
        } else {
            return getText(key, args.toArray(), defaultMessage);
        }
    }

    public String getText(String key, Object args[]) {
        return getText(key, args, key);
    }

    @Override
    public String getText(String key) {
        return getText(key, BaseAction.emptyArgs, key);
    }

    @Override
    public String getText(String key, String defaultValue) {
        return getText(key, BaseAction.emptyArgs, defaultValue);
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
        // The message is formatted first, then any expressions left in it are evaluated against
        // the value stack.
        return TextParseUtil.translateVariables(message, stack);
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
        // This call resolves to getText(String, List, String), so a null or empty list is handled
        // as above.
        String message = getText(key, args, defaultValue);
        return TextParseUtil.translateVariables(message, stack);
    }

    @Override
    public boolean hasKey(String key) {
        // A key counts as present only when the lookup returns something other than the key
        // itself; a message whose text equals its key therefore reads as absent.
        String msg = getContext().getMessage(key, BaseAction.emptyArgs, key, getLocale());
        if (msg != null && !msg.equals(key)) {
            return true;
        }
        return false;
    }
}
