/*
 * Wraps one PushMsgItemApsItem under the field aps.
 */
package com.valradex.kj.model;

import java.io.Serializable;

public class PushMsgItemAps implements Serializable {

	private static final long serialVersionUID = 1L;

	private PushMsgItemApsItem aps;

	public PushMsgItemApsItem getAps() {
		return aps;
	}

	public void setAps(PushMsgItemApsItem aps) {
		this.aps = aps;
	}

}
