/*
 * Plain serializable holder for a parsed ad response with no logic. Callers check result before
 * reading msg, whose nested type keeps the pic and url strings of one entry.
 */
package com.valradex.kj.model;

import java.io.Serializable;

/**
 * The home page ad: success flag and the ad picture key and link in msg.
 */
public class AppNewsAdinfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private boolean result;
	private AppNewsAdinfoMsg msg;

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public AppNewsAdinfoMsg getMsg() {
		return msg;
	}

	public void setMsg(AppNewsAdinfoMsg msg) {
		this.msg = msg;
	}

	/**
	 * Static and serializable, so it can be built without an outer instance and is serialized
	 * along with the outer object through msg.
	 */
	public static class AppNewsAdinfoMsg implements Serializable {

		private static final long serialVersionUID = 1L;
		private String pic;
		private String url;

		public String getPic() {
			return pic;
		}

		public void setPic(String pic) {
			this.pic = pic;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}
}
