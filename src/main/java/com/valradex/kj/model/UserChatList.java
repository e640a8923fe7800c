/*
 * Serializable wrapper for a chat-list response: a result flag, the list of chat items and the
 * unread counters. PushMedReceiver fills it from JSON and reads only the first item of the list.
 */
package com.valradex.kj.model;

import java.io.Serializable;
import java.util.List;

public class UserChatList implements Serializable{

	private static final long serialVersionUID = 1L;
	
	private boolean result;
	private List<UserChatListItem> msg;
	private UnReadCount unreadcount;
	
	
	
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
	public List<UserChatListItem> getMsg() {
		return msg;
	}
	public void setMsg(List<UserChatListItem> msg) {
		this.msg = msg;
	}
	
}
