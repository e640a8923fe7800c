/*
 * Serializable two-level bean for a push payload with no logic. The nested data object pairs a
 * type string with an int id, so code handling a push needs both to tell which item it points at.
 */
package com.valradex.kj.model;

import java.io.Serializable;

/**
 * A pushed payload: the notification text in msg and what it is about in data.
 */
public class MedPush implements Serializable {

	private static final long serialVersionUID = 1L;
	private String msg;
	private MedPushData data;

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public MedPushData getData() {
		return data;
	}

	public void setData(MedPushData data) {
		this.data = data;
	}

	public static class MedPushData implements Serializable {

		private static final long serialVersionUID = 1L;
		private String type;
		/**
		 * Reads 0 until set.
		 */
		private int id;

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}
	}
}
