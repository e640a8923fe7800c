package com.valradex.kj.model;

import java.io.Serializable;

/**
 * A plain response: success flag and the server message as text.
 */
public class ResponseMessage implements Serializable {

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
