package com.valradex.kj.model;

import java.io.Serializable;

/**
 * The body of one chat message, as the JSON text stored in data and lastmsg.
 */
public class ChatData implements Serializable {

	private static final long serialVersionUID = 1L;
	private String text;
	private String image;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}
}
