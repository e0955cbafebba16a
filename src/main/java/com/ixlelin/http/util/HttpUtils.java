/*
 * Blocking HTTP GET helpers that buffer a whole response in memory and turn every failure into
 * null.
 */
package com.ixlelin.http.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public class HttpUtils {

	/**
	 * Timeouts in milliseconds: 15 s to connect, 20 s between reads.
	 */
	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 20 * 1000;

	/**
	 * GETs the url and returns the body as UTF-8 text when the answer is 200; any other status
	 * or any failure gives null.
	 */
	public static String callAPI(String url) {
		byte[] body = get(url);
		// Decoded as UTF-8 whatever charset the response declares.
		return body == null ? null : new String(body, Charset.forName("UTF-8"));
	}

	/**
	 * GETs the url and returns the body when the answer is 200; any other status or any failure
	 * gives null.
	 */
	public static byte[] get(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			// Any other status returns before the body is read; the finally still disconnects.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int len;
				// Reads until end of stream, however long the body is.
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				return out.toByteArray();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
