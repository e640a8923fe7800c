/*
 * Pairs one int question id with the list of chat entries opened on it, as a serializable bean;
 * chats stays null until setChats runs, and questionid reads 0 if never set.
 */
package com.valradex.kj.model;

import java.io.Serializable;
import java.util.List;

/**
 * A question id with the chats that doctors opened on it.
 */
public class QuestionIdsItem implements Serializable {

	private static final long serialVersionUID = 1L;
	private int questionid;
	private List<QuestionIdsItemChatModel> chats;

	public int getQuestionid() {
		return questionid;
	}

	public void setQuestionid(int questionid) {
		this.questionid = questionid;
	}

	public List<QuestionIdsItemChatModel> getChats() {
		return chats;
	}

	public void setChats(List<QuestionIdsItemChatModel> chats) {
		this.chats = chats;
	}
}
