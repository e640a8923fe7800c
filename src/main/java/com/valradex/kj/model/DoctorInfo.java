/*
 * Serializable bean holding one doctor's details as parsed, with only getters and setters and no
 * logic. Its int and boolean fields have Java's defaults until set.
 */
package com.valradex.kj.model;

import java.io.Serializable;

/**
 * The doctor of a chat, with the hospital and office the doctor works in.
 */
public class DoctorInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * As ints, id and hid read 0 until set, while the string fields read null.
	 */
	private int id;
	private String name;
	private String title;
	private String pic;
	private int hid;
	private String hname;
	private String oname;
	/**
	 * Reads false until set.
	 */
	private boolean online;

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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public int getHid() {
		return hid;
	}

	public void setHid(int hid) {
		this.hid = hid;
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

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}
}
