package com.valradex.kj.model;

import java.io.Serializable;
import java.util.List;

/**
 * Wraps a single list of QuestionIdsItem objects under questionids, which reads null until it is
 * set.
 */
public class MyQuestionListNewReplyModel implements Serializable {

	private static final long serialVersionUID = 1L;
	private List<QuestionIdsItem> questionids;

	public List<QuestionIdsItem> getQuestionids() {
		return questionids;
	}

	public void setQuestionids(List<QuestionIdsItem> questionids) {
		this.questionids = questionids;
	}
	
	
}
