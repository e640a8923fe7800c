/*
 * Serializable result of a verification-code request: a success flag plus a message that holds an
 * SMS id and a numeric code.
 */
package com.valradex.kj.model;

import java.io.Serializable;

public class VerifyCode  implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private boolean result;
	private VerifyCodeMsg msg;
	
	
	public boolean isResult() {
		return result;
	}
	public void setResult(boolean result) {
		this.result = result;
	}
	public VerifyCodeMsg getMsg() {
		return msg;
	}
	public void setMsg(VerifyCodeMsg msg) {
		this.msg = msg;
	}

	/**
	 * As a non-static inner class, every VerifyCodeMsg needs an enclosing VerifyCode instance, and
	 * serializing it also writes that outer object.
	 */
	public class VerifyCodeMsg implements Serializable {
		private static final long serialVersionUID = 1L;
		private String smsid;
		private int vcode;
		
		public int getVcode() {
			return vcode;
		}
		public void setVcode(int vcode) {
			this.vcode = vcode;
		}
		public String getSmsid() {
			return smsid;
		}
		public void setSmsid(String smsid) {
			this.smsid = smsid;
		}
	}
}
