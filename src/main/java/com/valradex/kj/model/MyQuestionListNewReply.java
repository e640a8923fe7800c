package com.valradex.kj.model;

import java.io.Serializable;

/**
 * New replies to the user's questions: success flag and the questions in msg.
 */
public class MyQuestionListNewReply implements Serializable {

	private static final long serialVersionUID = 1L;
	private boolean result;
	private MyQuestionListNewReplyModel msg;

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public MyQuestionListNewReplyModel getMsg() {
		return msg;
	}

	public void setMsg(MyQuestionListNewReplyModel msg) {
		this.msg = msg;
	}
}
