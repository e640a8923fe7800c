/*
 * Holds a result flag, an UnReadCount and a list of MyChatItem objects under msg.
 */
package com.valradex.kj.model;

import java.io.Serializable;
import java.util.List;

public class MyChatList implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean result;
	private UnReadCount unreadcount;
	/**
	 * The list is stored and returned as given, with no copy.
	 */
	private List<MyChatItem> msg;

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public List<MyChatItem> getMsg() {
		return msg;
	}

	public void setMsg(List<MyChatItem> msg) {
		this.msg = msg;
	}

	public UnReadCount getUnreadcount() {
		return unreadcount;
	}

	public void setUnreadcount(UnReadCount unreadcount) {
		this.unreadcount = unreadcount;
	}

}
