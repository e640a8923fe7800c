package com.valradex.kj.utils.time;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyTimeUtil {

	/**
	 * Unix seconds as text to a date-time text in the default time zone. Example: "0" in UTC gives
	 * "1970-01-01 00:00:00". The lists show it, and the question list sends it back as the
	 * lasttime cursor of its next page.
	 */
	public static String TimeStamp2Date(String timestampString) {
		long timestamp = Long.parseLong(timestampString) * 1000;
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp));
	}
}
