package com.valradex.kj.model;

import java.io.Serializable;
import java.util.List;

/**
 * A hot doctors response: success flag and the doctors in msg.
 */
public class HotDoctors implements Serializable {

	private static final long serialVersionUID = 1L;
	private boolean result;
	private List<HotDoctor> msg;

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public List<HotDoctor> getMsg() {
		return msg;
	}

	public void setMsg(List<HotDoctor> msg) {
		this.msg = msg;
	}
}
