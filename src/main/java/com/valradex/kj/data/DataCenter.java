/*
 * Holds two mutable static globals shared across the app: an app id string and an int that starts
 * at 0.
 */
package com.valradex.kj.data;

public class DataCenter {

	public static String APP_ID = "3";
	
	public static int POST_QUESTION_FROM = 0;
}
