/*
 * Per-thread holder for the current servlet request, response, session, client address and locale,
 * plus locale lookup and persistence. A ThreadLocal map carries these values, so callers set the
 * request and response on the handling thread before using the getters. Everything stays on that
 * thread until clearServletContext empties it. Session, address and locale lookups cache their
 * results in the same map, so later calls on the thread return the first non-null answer.
 */
package com.zalneria.common;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public abstract class ServletUtils {

	/**
	 * Keys into the per-thread map; the locale key also serves as the session attribute name.
	 */
	public static final String HTTP_REQUEST = "com.zalneria.common.ServletUtils.HttpServletRequest";
	public static final String HTTP_RESPONSE = "com.zalneria.common.ServletUtils.HttpServletResponse";
	public static final String HTTP_SESSION = "com.zalneria.common.ServletUtils.HttpSession";
	public static final String HTTP_REQUEST_REMOTE_ADDR = "com.zalneria.common.ServletUtils.RemoteAddr";
	
	public static final String THIS_I18N_SESSION_ATTRIBUTE_NAME = "com.zalneria.common.ServletUtils.LOCALE";
	/**
	 * Cookie that setLocale writes and getLocale reads back.
	 */
	public static final String THIS_I18N_COOKIE_NAME = "LOCALE";
	/**
	 * initialValue gives each thread its own empty HashMap on first access.
	 */
	private static ThreadLocal<Map> servletContext = new ThreadLocal<Map>(){
		protected Map initialValue() {
			return new HashMap<Object,Object>();
		}
	};
	
	public static HttpServletRequest getRequest(){
		return (HttpServletRequest)servletContext.get().get(HTTP_REQUEST);
	}
	
	public static void setRequest(HttpServletRequest request){
		servletContext.get().put(HTTP_REQUEST,request);
	}
	
	public static void setSession(HttpSession session){
		servletContext.get().put(HTTP_SESSION,session);
	}
	
	/**
	 * Returns the session cached for this thread, or else asks the stored request. The answer is
	 * stored even when it is null, and a null entry is looked up again on the next call.
	 */
	public static HttpSession getSession(boolean create){
		HttpSession session = (HttpSession)servletContext.get().get(HTTP_SESSION);
		if(session != null){
			return session;
		}
		session = doGetSession(create);
		servletContext.get().put(HTTP_SESSION,session);
		return session;
	}
	
	/**
	 * Returns null when no request has been set on this thread.
	 */
	private static HttpSession doGetSession(boolean create){
		HttpServletRequest request = getRequest();
		if(request == null){
			return null;
		}
		return request.getSession(create);
	}
	
	public static HttpServletResponse getResponse(){
		return (HttpServletResponse)servletContext.get().get(HTTP_RESPONSE);
	}
	
	public static void setResponse(HttpServletResponse response){
		servletContext.get().put(HTTP_RESPONSE,response);
	}
	
	public static Locale getLocale() {
		return getLocale(Locale.getDefault());
	}
	
	public static Locale getLocale(Locale defaultLocale) {
		return getLocale(getRequest(),defaultLocale);
	}
	
	/**
	 * Removes every entry for the current thread, including the cached session, address and
	 * locale.
	 */
	public static void clearServletContext() {
		servletContext.get().clear();
	}
	
	/**
	 * Checks x-forwarded-for, then Proxy-Client-IP, then WL-Proxy-Client-IP, treating empty values
	 * and unknown (in any case) as absent. It falls back to the socket address from getRemoteAddr.
	 */
	public static String getRemoteAddr(){
		String ip = (String)servletContext.get().get(HTTP_REQUEST_REMOTE_ADDR);
		if(ip != null){
			return ip;
		}
		try{
			HttpServletRequest request = getRequest();
			if(request == null){
				// With no request on this thread the result is null, and null is not cached.
				return null;
			}
			ip = request.getHeader("x-forwarded-for");
			if(StringUtils.isEmpty(ip) || "unknown".equals(ip.toLowerCase())){
				ip = request.getHeader("Proxy-Client-IP");
				if(StringUtils.isEmpty(ip) || "unknown".equals(ip.toLowerCase())){
					ip = request.getHeader("WL-Proxy-Client-IP"); 
				}
			}else{
				// 取代理链中第一个有效的 IP
				String[] multiProxy = StringUtils.toArray(ip, ',');
				// Entries are checked in order, and the first one that is non-empty and not
				// unknown replaces the header value.
				for(String proxy : multiProxy){
					if(StringUtils.notEmpty(proxy) && !"unknown".equals(proxy.toLowerCase())){
						ip = proxy;
						break;
					}
				}
			}
	 		
	 		if(StringUtils.isEmpty(ip) || "unknown".equals(ip.toLowerCase())){
	 			ip = request.getRemoteAddr();
	 		}
	 		return ip;
		}finally{
			// Only a non-null result is cached, so the headers are parsed once per thread until
			// the map is cleared.
			if(ip != null){
				servletContext.get().put(HTTP_REQUEST_REMOTE_ADDR,ip);
			} 
		}
	}
	
	/**
	 * The session comes from the request stored on this thread, not from the request argument, and
	 * getSession(false) never creates one. Any non-null locale returned here is cached for the
	 * thread, so a later call ignores a changed cookie or session until clearServletContext runs.
	 */
	public static Locale getLocale(HttpServletRequest request, Locale defaultLocale) {
		Locale locale = (Locale)servletContext.get().get(ServletUtils.THIS_I18N_SESSION_ATTRIBUTE_NAME);
		if(locale != null){
			return locale;
		}
		try{
			// 1. check Session 是否曾缓存了当前语言/国家
			HttpSession session = getSession(false);
			if(session != null){
				locale = (Locale)session.getAttribute(ServletUtils.THIS_I18N_SESSION_ATTRIBUTE_NAME);
				if(locale != null){return locale;}
			}
			// 2. check Cookie 是否曾缓存了当前语言/国家
			if(request != null){
				Cookie[] cookies = request.getCookies();
				if(cookies != null){
					for(Cookie item:cookies){
						if(item.getName().equals(ServletUtils.THIS_I18N_COOKIE_NAME)){
							String value = item.getValue();
							// An empty variant is passed, so a value such as zh_CN yields
							// Locale("zh", "CN", ""). A value with an empty language part, such as
							// _CN, parses to null, and the loop goes on to any later cookie.
							locale = parseLocale(value,"");
							if(locale != null){return locale;}
						}
					}
				}
				// 3. check HttpServletRequest
				locale = request.getLocale();
				if(locale != null){return locale;}
			}
			// 4. 使用默认 locale
			locale = defaultLocale;
			return locale;
		}finally{
			if(locale != null){
				servletContext.get().put(ServletUtils.THIS_I18N_SESSION_ATTRIBUTE_NAME,locale);
			}
		}
	}
	
	/**
	 * Stores the locale on the thread, in a session created if needed, and in a cookie on the
	 * stored response. The cookie lives 31536000 seconds (365 × 86400, one year) and has path /,
	 * so every page of the host sends it back.
	 */
	public static void setLocale(Locale locale) {
		servletContext.get().put(THIS_I18N_SESSION_ATTRIBUTE_NAME,locale);
		// Without a stored request, getSession(true) yields null and the session step is skipped.
		HttpSession session = getSession(true);
		if(session != null){
			session.setAttribute(THIS_I18N_SESSION_ATTRIBUTE_NAME,locale);
		}
		HttpServletResponse response = getResponse();
		if(response != null){
			Cookie cookie = new Cookie(THIS_I18N_COOKIE_NAME,locale.toString());
			cookie.setMaxAge(31536000);
			cookie.setPath("/");
			response.addCookie(cookie);
		}
	}
	
	/**
	 * Makes the same three writes using the given request and response. The request must not be
	 * null, because getSession is called on it directly. It does not store the request, response
	 * or session on the thread.
	 */
	public static void setLocale(HttpServletRequest request,HttpServletResponse response,Locale locale) {
		servletContext.get().put(ServletUtils.THIS_I18N_SESSION_ATTRIBUTE_NAME,locale);
		HttpSession session = request.getSession(true);
		if(session != null){
			session.setAttribute(ServletUtils.THIS_I18N_SESSION_ATTRIBUTE_NAME,locale);
		}
		if(response != null){
			Cookie cookie = new Cookie(THIS_I18N_COOKIE_NAME,locale.toString());
			cookie.setMaxAge(31536000);
			cookie.setPath("/");
			response.addCookie(cookie);
		}
	}
	
	private static final char HYPHEN = '-';//减号，也叫连字号（-）
	private static final char UNDERSCORE = '_';//下划线（_）
	/**
	 * Splits at the first hyphen, or at the first underscore when there is no hyphen: en-US gives
	 * language en and country US, fr gives country "", and zh_Hans_CN gives country Hans_CN. An
	 * empty language part, as in -US, returns null. A null variant selects the two-argument Locale
	 * constructor.
	 */
	public static Locale parseLocale(String locale,String variant){
		String language = locale;
		String country = null;
		int index = -1;
		if((index = locale.indexOf(HYPHEN)) > -1 || (index = locale.indexOf(UNDERSCORE)) > -1){
			language = locale.substring(0,index);
			country = locale.substring(index+1);
		}
		if(StringUtils.isEmpty(language)){
			return null;
		}
		if(StringUtils.isEmpty(country)){
			country = "";
		}
		if(variant != null){
			return new Locale(language,country,variant);
		}else{
			return new Locale(language,country);
		}
	}

}
