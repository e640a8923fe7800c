/*
 * Pairs an integer marknum with a text summary; marknum reads 0 until it is set.
 */
package com.valradex.kj.model;

import java.io.Serializable;

public class ChatComment implements Serializable {

	private static final long serialVersionUID = 1L;
	private int marknum;
	private String summary;

	public int getMarknum() {
		return marknum;
	}

	public void setMarknum(int marknum) {
		this.marknum = marknum;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

}
