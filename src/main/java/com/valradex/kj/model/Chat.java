/*
 * Holds one chat response: a result flag, the strings sourcetype and timemsg, an UnReadCount, and
 * a single ChatDetails object under msg, all exposed through plain getters and setters with no
 * checks.
 */
package com.valradex.kj.model;

import java.io.Serializable;

public class Chat implements Serializable {

	private static final long serialVersionUID = 1L;
	private String sourcetype;
	private String timemsg;
	private boolean result;

	private UnReadCount unreadcount;
	/**
	 * msg here is one ChatDetails object, not a list.
	 */
	private ChatDetails msg;

	public String getTimemsg() {
		return timemsg;
	}

	public void setTimemsg(String timemsg) {
		this.timemsg = timemsg;
	}

	public String getSourcetype() {
		return sourcetype;
	}

	public void setSourcetype(String sourcetype) {
		this.sourcetype = sourcetype;
	}

	
	public UnReadCount getUnreadcount() {
		return unreadcount;
	}

	public void setUnreadcount(UnReadCount unreadcount) {
		this.unreadcount = unreadcount;
	}

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public ChatDetails getMsg() {
		return msg;
	}

	public void setMsg(ChatDetails msg) {
		this.msg = msg;
	}

}
