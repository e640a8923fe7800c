package com.valradex.kj.model;

import java.io.Serializable;

/**
 * A new question response. On success msg is the new question id; otherwise the reason.
 */
public class NewQuestion implements Serializable {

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
