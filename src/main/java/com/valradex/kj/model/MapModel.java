package com.valradex.kj.model;

import java.io.Serializable;

/**
 * Holds two strings, img and jingwei, behind plain getters and setters.
 */
public class MapModel implements Serializable {

	private static final long serialVersionUID = 1L;
	private String img;
	private String jingwei;
	
	public String getImg() {
		return img;
	}
	public void setImg(String img) {
		this.img = img;
	}
	public String getJingwei() {
		return jingwei;
	}
	public void setJingwei(String jingwei) {
		this.jingwei = jingwei;
	}
	
	

}
