/*
 * Wraps a success flag and a nested UserInfoMsg of six strings, in the same result-plus-msg shape
 * as UserGpsCityId. msg stays null until setMsg runs, so callers check it, or isResult, before
 * reading any of the details.
 */
package com.valradex.kj.model;

import java.io.Serializable;

/**
 * A user's personal details: success flag and the details in msg.
 */
public class UserInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private boolean result;
	private UserInfoMsg msg;

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public UserInfoMsg getMsg() {
		return msg;
	}

	public void setMsg(UserInfoMsg msg) {
		this.msg = msg;
	}

	/**
	 * Static nested and serializable on its own, so it can be built and kept without the outer
	 * response.
	 */
	public static class UserInfoMsg implements Serializable {

		private static final long serialVersionUID = 1L;
		private String username;
		private String name;
		/**
		 * age and mobile are strings, so text such as "31" or "13912345678" is kept exactly as
		 * given, with no number check or range.
		 */
		private String age;
		private String mobile;
		/**
		 * These hold place names, where UserGpsCityId's message holds int ids for the same two
		 * levels.
		 */
		private String cityname;
		private String city2name;

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getAge() {
			return age;
		}

		public void setAge(String age) {
			this.age = age;
		}

		public String getMobile() {
			return mobile;
		}

		public void setMobile(String mobile) {
			this.mobile = mobile;
		}

		public String getCityname() {
			return cityname;
		}

		public void setCityname(String cityname) {
			this.cityname = cityname;
		}

		public String getCity2name() {
			return city2name;
		}

		public void setCity2name(String city2name) {
			this.city2name = city2name;
		}
	}
}
