package com.valradex.kj.model;

import java.io.Serializable;

/**
 * Holds the three string fields chatserver, chatport and chatnport. The ports are kept as strings,
 * so any numeric use has to parse them first.
 */
public class Chatservers implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private String chatserver;
	private String chatport;
	private String chatnport;
	
	public String getChatserver() {
		return chatserver;
	}
	public void setChatserver(String chatserver) {
		this.chatserver = chatserver;
	}
	public String getChatport() {
		return chatport;
	}
	public void setChatport(String chatport) {
		this.chatport = chatport;
	}
	public String getChatnport() {
		return chatnport;
	}
	public void setChatnport(String chatnport) {
		this.chatnport = chatnport;
	}
	
	

}
