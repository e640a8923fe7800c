/*
 * Serializable record of one chat in the user's list: the last message and its time, the doctor
 * and their info, unread and total message counts, a comment object and a question id. Because it
 * is Serializable, PushMedReceiver can hand a whole item to ChatActivity as an Intent extra.
 */
package com.valradex.kj.model;

import java.io.Serializable;

public class UserChatListItem implements Serializable{

	private static final long serialVersionUID = 1L;

	private int chatid;
	private String lastmsg;
	/**
	 * Kept as a plain int; nothing in this class converts it to a date.
	 */
	private int lasttime;
	private String type;
	private int doctorid;
	/**
	 * The doctor info and the ChatComment are serialized along with the item, so both must also be
	 * Serializable for the item to travel in an Intent.
	 */
	private UserChatListItemDoctorInfo doctorinfo;
	private int unreadnum;
	private int totalnum;
	private ChatComment chatcomment;
	private int questionid;
	
	public int getQuestionid() {
		return questionid;
	}
	public void setQuestionid(int questionid) {
		this.questionid = questionid;
	}
	public ChatComment getChatcomment() {
		return chatcomment;
	}
	public void setChatcomment(ChatComment chatcomment) {
		this.chatcomment = chatcomment;
	}
	public int getTotalnum() {
		return totalnum;
	}
	public void setTotalnum(int totalnum) {
		this.totalnum = totalnum;
	}
	public int getUnreadnum() {
		return unreadnum;
	}
	public void setUnreadnum(int unreadnum) {
		this.unreadnum = unreadnum;
	}
	
	public UserChatListItemDoctorInfo getDoctorinfo() {
		return doctorinfo;
	}
	public void setDoctorinfo(UserChatListItemDoctorInfo doctorinfo) {
		this.doctorinfo = doctorinfo;
	}
	public int getChatid() {
		return chatid;
	}
	public void setChatid(int chatid) {
		this.chatid = chatid;
	}
	public String getLastmsg() {
		return lastmsg;
	}
	public void setLastmsg(String lastmsg) {
		this.lastmsg = lastmsg;
	}
	public int getLasttime() {
		return lasttime;
	}
	public void setLasttime(int lasttime) {
		this.lasttime = lasttime;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public int getDoctorid() {
		return doctorid;
	}
	public void setDoctorid(int doctorid) {
		this.doctorid = doctorid;
	}
	
	
}
