/*
 * Holds three ints, doctorid, chatid and unread, each behind a plain getter and setter.
 */
package com.valradex.kj.model;

import java.io.Serializable;

public class QuestionIdsItemChatModel implements Serializable {
	private static final long serialVersionUID = 1L;
	private int doctorid;
	private int chatid;
	/**
	 * Like the two ids, this reads 0 until it is set.
	 */
	private int unread;
	
	public int getDoctorid() {
		return doctorid;
	}
	public void setDoctorid(int doctorid) {
		this.doctorid = doctorid;
	}
	public int getChatid() {
		return chatid;
	}
	public void setChatid(int chatid) {
		this.chatid = chatid;
	}
	public int getUnread() {
		return unread;
	}
	public void setUnread(int unread) {
		this.unread = unread;
	}
	
	

}
