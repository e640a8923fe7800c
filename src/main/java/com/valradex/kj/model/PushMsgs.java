package com.valradex.kj.model;

import java.io.Serializable;
import java.util.List;

/**
 * Holds an err string and a list of PushMsgsItem objects under msgs. Both read null until set.
 */
public class PushMsgs implements Serializable {

	private static final long serialVersionUID = 1L;

	private String err;
	private List<PushMsgsItem> msgs;

	public String getErr() {
		return err;
	}

	public void setErr(String err) {
		this.err = err;
	}

	public List<PushMsgsItem> getMsgs() {
		return msgs;
	}

	public void setMsgs(List<PushMsgsItem> msgs) {
		this.msgs = msgs;
	}

}
