/*
 * Holds four strings for the doctor of one chat-list entry as a serializable bean, each set and
 * read through its own accessor pair with no checks; any field left unset reads back as null.
 */
package com.valradex.kj.model;

import java.io.Serializable;

/**
 * The doctor of a chat in the user's chat list.
 */
public class UserChatListItemDoctorInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String dname;
	private String dtitle;
	private String hname;
	private String dpic;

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

	public String getDpic() {
		return dpic;
	}

	public void setDpic(String dpic) {
		this.dpic = dpic;
	}
}
