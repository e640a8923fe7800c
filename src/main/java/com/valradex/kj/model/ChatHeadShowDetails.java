package com.valradex.kj.model;

import java.io.Serializable;

/**
 * Pairs a ChatHeadShowDetailsHospital with a ChatHeadShowDetailsDoctor. Both are reached through
 * plain getters and setters and read null until set.
 */
public class ChatHeadShowDetails implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private ChatHeadShowDetailsHospital hospital;
	private ChatHeadShowDetailsDoctor doctor;
	
	
	public ChatHeadShowDetailsHospital getHospital() {
		return hospital;
	}
	public void setHospital(ChatHeadShowDetailsHospital hospital) {
		this.hospital = hospital;
	}
	public ChatHeadShowDetailsDoctor getDoctor() {
		return doctor;
	}
	public void setDoctor(ChatHeadShowDetailsDoctor doctor) {
		this.doctor = doctor;
	}
	

}
