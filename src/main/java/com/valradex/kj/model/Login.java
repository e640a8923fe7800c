package com.valradex.kj.model;

import java.io.Serializable;

/**
 * A login response. On success msg is the user token, a dot and a session stamp; otherwise the reason.
 */
public class Login implements Serializable {

	private static final long serialVersionUID = 1L;
	private boolean result;
	private String msg;

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
