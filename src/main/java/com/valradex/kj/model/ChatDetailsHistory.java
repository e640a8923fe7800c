/*
 * Holds one page of chat history: the messages under msg, the doctors involved, a result flag and
 * an isLastPage flag.
 */
package com.valradex.kj.model;

import java.io.Serializable;
import java.util.List;

public class ChatDetailsHistory implements Serializable {

	private static final long serialVersionUID = 1L;
	private boolean isLastPage;
	private List<DoctorItem> doctors;
	private boolean result;
	private List<ChatDetailsHistoryItem> msg;

	public boolean isLastPage() {
		return isLastPage;
	}

	/**
	 * Because the getter is isLastPage() and the setter is setLastPage, the bean property is named
	 * lastPage, even though the field is named isLastPage.
	 */
	public void setLastPage(boolean isLastPage) {
		this.isLastPage = isLastPage;
	}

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
