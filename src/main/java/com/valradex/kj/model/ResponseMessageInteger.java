package com.valradex.kj.model;

import java.io.Serializable;

/**
 * A response whose message is a number, such as a new booking id.
 */
public class ResponseMessageInteger implements Serializable {

	private static final long serialVersionUID = 1L;
	private boolean result;
	private int msg;

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public int getMsg() {
		return msg;
	}

	public void setMsg(int msg) {
		this.msg = msg;
	}
}
