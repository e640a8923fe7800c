package com.valradex.kj.utils.https;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpUtil {

	/**
	 * The connection of the poll in progress, so that a screen can disconnect it in onStop and end
	 * the wait.
	 */
	public static volatile HttpURLConnection conn;

	/**
	 * Blocking GET of the long-poll url: waits until the chat server answers, then returns the
	 * body. The params, when given, are added to the query.
	 */
	public static String sendPollingGet(String url, Map<String, String> params, Context context) throws Exception {
		StringBuilder fullUrl = new StringBuilder(url);
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				fullUrl.append(fullUrl.indexOf("?") < 0 ? "?" : "&").append(param.getKey()).append("=")
						.append(param.getValue());
			}
		}
		conn = (HttpURLConnection) new URL(fullUrl.toString()).openConnection();
		conn.setConnectTimeout(6000);
		conn.setReadTimeout(60000);
		// a screen that stopped between two polls interrupted the thread before this connection
		// existed, so its disconnect could not reach it
		if (Thread.currentThread().isInterrupted()) {
			conn.disconnect();
			throw new InterruptedIOException("poll stopped");
		}
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
