package com.zalneria.command.vo;

import javax.xml.bind.annotation.XmlType;

/**
 * Carries the http session id, so that a request can name its session and a response can
 * return the one bound to the thread.
 */
@XmlType(name = "DefaultMessage")
public class DefaultMessage extends Message {

	private static final long serialVersionUID = -3418906244136781512L;

	private String sessionId;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

}
