/*
 * Carries one question as a serializable bean: title, userid and dateadd as strings, plus its
 * QuestionReply list. dateadd stays text; TimeStamp2Date reads such text with Long.parseLong, so a
 * non-numeric value there throws NumberFormatException.
 */
package com.valradex.kj.model;

import java.io.Serializable;
import java.util.List;

/**
 * An answered question with its replies. dateadd is Unix seconds as text.
 */
public class Question implements Serializable {

	private static final long serialVersionUID = 1L;
	private String title;
	private String userid;
	private String dateadd;
	private List<QuestionReply> replys;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getDateadd() {
		return dateadd;
	}

	public void setDateadd(String dateadd) {
		this.dateadd = dateadd;
	}

	public List<QuestionReply> getReplys() {
		return replys;
	}

	public void setReplys(List<QuestionReply> replys) {
		this.replys = replys;
	}
}
