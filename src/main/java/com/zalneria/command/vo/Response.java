package com.zalneria.command.vo;

import javax.xml.bind.annotation.XmlType;

/**
 * The code is one of CommandResponseCodes; msg is the text for it.
 */
@XmlType(name = "Response")
public class Response extends DefaultMessage {

	private static final long serialVersionUID = 6098351795364219632L;

	private int code;

	private String msg;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

}
