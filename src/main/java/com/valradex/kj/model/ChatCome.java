/*
 * Holds a result flag together with a list of DoctorItem objects and a list of
 * ChatDetailsHistoryItem objects, each behind a plain getter and setter.
 */
package com.valradex.kj.model;

import java.io.Serializable;
import java.util.List;

public class ChatCome implements Serializable {

	private static final long serialVersionUID = 1L;
	private boolean result;
	private List<DoctorItem> doctors;
	/**
	 * The lists are stored as given, and each reads null until it is set.
	 */
	private List<ChatDetailsHistoryItem> msg;

	
	public List<DoctorItem> getDoctors() {
		return doctors;
	}

	public void setDoctors(List<DoctorItem> doctors) {
		this.doctors = doctors;
	}

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public List<ChatDetailsHistoryItem> getMsg() {
		return msg;
	}

	public void setMsg(List<ChatDetailsHistoryItem> msg) {
		this.msg = msg;
	}

}
