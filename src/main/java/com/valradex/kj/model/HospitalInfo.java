package com.valradex.kj.model;

import java.io.Serializable;
import java.util.List;

/**
 * A hospital info response: success flag and the hospital in msg.
 */
public class HospitalInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private boolean result;
	private List<Hospital> msg;

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public List<Hospital> getMsg() {
		return msg;
	}

	public void setMsg(List<Hospital> msg) {
		this.msg = msg;
	}
}
