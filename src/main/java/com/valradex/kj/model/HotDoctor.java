package com.valradex.kj.model;

import java.io.Serializable;

/**
 * A doctor shown on the home page: id, name, office (keshi) and picture key.
 */
public class HotDoctor implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String keshi;
	private String pic;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKeshi() {
		return keshi;
	}

	public void setKeshi(String keshi) {
		this.keshi = keshi;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}
}
