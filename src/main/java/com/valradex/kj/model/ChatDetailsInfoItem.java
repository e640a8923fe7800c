package com.valradex.kj.model;

import java.io.Serializable;

/**
 * One info entry of a chat, such as the question itself. data is plain text.
 */
public class ChatDetailsInfoItem implements Serializable {

	private static final long serialVersionUID = 1L;
	private String from;
	private String to;
	private String data;
	private int time;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}
}
