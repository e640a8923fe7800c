/*
 * Holds a result flag, an UnReadCount and a list of QuestionHistory objects under msg, each behind
 * a plain getter and setter.
 */
package com.valradex.kj.model;

import java.io.Serializable;
import java.util.List;

public class QuestionHistoryList implements Serializable {

	private static final long serialVersionUID = 1L;
	private boolean result;
	private UnReadCount unreadcount;
	/**
	 * The list is returned exactly as it was set.
	 */
	private List<QuestionHistory> msg;
	
	public boolean isResult() {
		return result;
	}
	public void setResult(boolean result) {
		this.result = result;
	}
	public List<QuestionHistory> getMsg() {
		return msg;
	}
	public void setMsg(List<QuestionHistory> msg) {
		this.msg = msg;
	}
	public UnReadCount getUnreadcount() {
		return unreadcount;
	}
	public void setUnreadcount(UnReadCount unreadcount) {
		this.unreadcount = unreadcount;
	}
	
	
	

}
