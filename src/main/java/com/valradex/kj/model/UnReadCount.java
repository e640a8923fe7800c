/*
 * Serializable holder for three unread counters: chats, channels and replies. The accessors store
 * and return values as given, with no checks, and a counter that was never set reads as zero.
 */
package com.valradex.kj.model;

import java.io.Serializable;

public class UnReadCount implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private int chatcount;
	private int channelcount;
	private int replycount;
	
	
	public int getReplycount() {
		return replycount;
	}
	public void setReplycount(int replycount) {
		this.replycount = replycount;
	}
	public int getChannelcount() {
		return channelcount;
	}
	public void setChannelcount(int channelcount) {
		this.channelcount = channelcount;
	}
	public int getChatcount() {
		return chatcount;
	}
	public void setChatcount(int chatcount) {
		this.chatcount = chatcount;
	}
	
	

}
