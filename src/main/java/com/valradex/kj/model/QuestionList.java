/*
 * Holds a result flag, an UnReadCount and a list of Question objects under msg, with plain
 * accessors.
 */
package com.valradex.kj.model;

import java.io.Serializable;
import java.util.List;

public class QuestionList implements Serializable {

	private static final long serialVersionUID = 1L;
	private boolean result;
	private UnReadCount unreadcount;
	/**
	 * The list is stored and returned as given.
	 */
	private List<Question> msg;
	
	public boolean isResult() {
		return result;
	}
	public void setResult(boolean result) {
		this.result = result;
	}
	public List<Question> getMsg() {
		return msg;
	}
	public void setMsg(List<Question> msg) {
		this.msg = msg;
	}
	public UnReadCount getUnreadcount() {
		return unreadcount;
	}
	public void setUnreadcount(UnReadCount unreadcount) {
		this.unreadcount = unreadcount;
	}
	
	
	

}
