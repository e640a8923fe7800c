/*
 * Holds one parent office as a plain serializable bean: an int id, a name and its child offices;
 * childs stays null until setChilds runs, and getChilds returns that same list, not a copy.
 */
package com.valradex.kj.model;

import java.io.Serializable;
import java.util.List;

/**
 * A parent office with its child offices.
 */
public class ParentOffice implements Serializable {

	private static final long serialVersionUID = 1L;
	private int id;
	private String name;
	private List<ChildOffice> childs;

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

	public List<ChildOffice> getChilds() {
		return childs;
	}

	public void setChilds(List<ChildOffice> childs) {
		this.childs = childs;
	}
}
