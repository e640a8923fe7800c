/*
 * Parsed result of the news-category request. MainActivity checks result, then reads msg in order
 * to build the category dialog, and uses the chosen entry's id in the news URL.
 */
package com.valradex.kj.model;

import java.io.Serializable;
import java.util.List;

/**
 * Health news categories: success flag and the categories in msg.
 */
public class AppNewsQTypeList implements Serializable {

	private static final long serialVersionUID = 1L;
	private boolean result;
	private List<AppNewsQType> msg;

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public List<AppNewsQType> getMsg() {
		return msg;
	}

	public void setMsg(List<AppNewsQType> msg) {
		this.msg = msg;
	}

	/**
	 * One category: id fills the qtypeid query parameter and name is its label in the dialog.
	 */
	public static class AppNewsQType implements Serializable {

		private static final long serialVersionUID = 1L;
		private int id;
		private String name;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}
}
