/*
 * Holds a result flag, the int lastactivetime and the list of ParentOffice objects. The offices
 * screen saves lastactivetime as its version and shows the list.
 */
package com.valradex.kj.model;

import java.io.Serializable;
import java.util.List;

public class Offices implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private boolean result;
	/**
	 * Reads 0 until it is set.
	 */
	private int lastactivetime;
	private List<ParentOffice> msg;
	
	public boolean isResult() {
		return result;
	}
	public void setResult(boolean result) {
		this.result = result;
	}
	public int getLastactivetime() {
		return lastactivetime;
	}
	public void setLastactivetime(int lastactivetime) {
		this.lastactivetime = lastactivetime;
	}
	public List<ParentOffice> getMsg() {
		return msg;
	}
	public void setMsg(List<ParentOffice> msg) {
		this.msg = msg;
	}

}
