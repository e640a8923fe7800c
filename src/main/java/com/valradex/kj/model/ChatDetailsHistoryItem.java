/*
 * Serializable bean for one message of a chat history, with every field kept as the string
 * received, so time needs parsing before any arithmetic.
 */
package com.valradex.kj.model;

import java.io.Serializable;

/**
 * One chat message. data holds ChatData JSON, time is Unix seconds as text.
 */
public class ChatDetailsHistoryItem implements Serializable {

	private static final long serialVersionUID = 1L;
	private String chat_id;
	private String from;
	private String to;
	/**
	 * A JSON string that has to be parsed again into ChatData to get its text and image.
	 */
	private String data;
	/**
	 * For example, "60" parsed to a long and multiplied by 1000 gives 60000 milliseconds.
	 */
	private String time;

	public String getChat_id() {
		return chat_id;
	}

	public void setChat_id(String chat_id) {
		this.chat_id = chat_id;
	}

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

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
