/*
 * Wraps a success flag and a nested UserGpsCityIdMsg holding two int ids, both serializable. A
 * caller checks isResult first; msg stays null until setMsg runs, and its ids read 0 when never
 * set.
 */
package com.valradex.kj.model;

import java.io.Serializable;

/**
 * The city and district ids of an address: success flag and the ids in msg.
 */
public class UserGpsCityId implements Serializable {

	private static final long serialVersionUID = 1L;
	private boolean result;
	private UserGpsCityIdMsg msg;

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public UserGpsCityIdMsg getMsg() {
		return msg;
	}

	public void setMsg(UserGpsCityIdMsg msg) {
		this.msg = msg;
	}

	/**
	 * Static nested, so it can be built on its own without an outer instance.
	 */
	public static class UserGpsCityIdMsg implements Serializable {

		private static final long serialVersionUID = 1L;
		private int cityid;
		private int city2id;

		public int getCityid() {
			return cityid;
		}

		public void setCityid(int cityid) {
			this.cityid = cityid;
		}

		public int getCity2id() {
			return city2id;
		}

		public void setCity2id(int city2id) {
			this.city2id = city2id;
		}
	}
}
