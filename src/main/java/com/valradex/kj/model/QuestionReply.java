/*
 * Carries one reply as a flat serializable bean of two int ids and seven strings, each with a
 * plain getter and setter that store and return the value with no checks or conversion.
 */
package com.valradex.kj.model;

import java.io.Serializable;

/**
 * A doctor's reply to a question, with the doctor's name, title, hospital, office and picture key.
 */
public class QuestionReply implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * The int ids read 0 when never set, so a 0 cannot be told apart from a missing id.
	 */
	private int id;
	private int did;
	/**
	 * The string fields, unlike the ids above, stay null until set, so a caller showing them has
	 * to allow for null.
	 */
	private String dname;
	private String dtitle;
	private String hname;
	private String oname;
	private String reply;
	private String dateadd;
	private String dpic;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getDid() {
		return did;
	}

	public void setDid(int did) {
		this.did = did;
	}

	public String getDname() {
		return dname;
	}

	public void setDname(String dname) {
		this.dname = dname;
	}

	public String getDtitle() {
		return dtitle;
	}

	public void setDtitle(String dtitle) {
		this.dtitle = dtitle;
	}

	public String getHname() {
		return hname;
	}

	public void setHname(String hname) {
		this.hname = hname;
	}

	public String getOname() {
		return oname;
	}

	public void setOname(String oname) {
		this.oname = oname;
	}

	public String getReply() {
		return reply;
	}

	public void setReply(String reply) {
		this.reply = reply;
	}

	public String getDateadd() {
		return dateadd;
	}

	public void setDateadd(String dateadd) {
		this.dateadd = dateadd;
	}

	public String getDpic() {
		return dpic;
	}

	public void setDpic(String dpic) {
		this.dpic = dpic;
	}
}
