/*
 * Groups the parts of one chat: its integer chatid, a ChatDetailsHistory, a list of
 * ChatDetailsInfoItem, a clear flag, a ChatComment, a DoctorInfo and a bookingid. Everything goes
 * through plain accessors with no validation.
 */
package com.valradex.kj.model;

import java.io.Serializable;
import java.util.List;

public class ChatDetails implements Serializable {

	private static final long serialVersionUID = 1L;
	private int chatid;
	private ChatDetailsHistory history;
	private List<ChatDetailsInfoItem> info;
	/**
	 * The field defaults to false; isClear() is its getter, so the bean property name is clear.
	 */
	private boolean clear;
	private ChatComment chatcomment;
	private DoctorInfo doctorinfo;
	/**
	 * Like chatid, this reads 0 until it is set.
	 */
	private int bookingid;

	public ChatComment getChatcomment() {
		return chatcomment;
	}

	public void setChatcomment(ChatComment chatcomment) {
		this.chatcomment = chatcomment;
	}

	public List<ChatDetailsInfoItem> getInfo() {
		return info;
	}

	public int getChatid() {
		return chatid;
	}

	public void setChatid(int chatid) {
		this.chatid = chatid;
	}

	public void setInfo(List<ChatDetailsInfoItem> info) {
		this.info = info;
	}

	public ChatDetailsHistory getHistory() {
		return history;
	}

	public void setHistory(ChatDetailsHistory history) {
		this.history = history;
	}

	public DoctorInfo getDoctorinfo() {
		return doctorinfo;
	}

	public void setDoctorinfo(DoctorInfo doctorinfo) {
		this.doctorinfo = doctorinfo;
	}

	public boolean isClear() {
		return clear;
	}

	public void setClear(boolean clear) {
		this.clear = clear;
	}

	public int getBookingid() {
		return bookingid;
	}

	public void setBookingid(int bookingid) {
		this.bookingid = bookingid;
	}

}
