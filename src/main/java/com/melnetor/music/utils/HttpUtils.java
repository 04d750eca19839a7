/*
 * Fetches a URL's whole body as UTF-8 text on the calling thread.
 */
package com.melnetor.music.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class HttpUtils {
	/**
	 * The text at the URL, blocking; "" when it cannot be read.
	 */
	public static String getLyric(String url) {
		try {
			InputStream in = new URL(url).openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// read returns -1 at end of stream, which ends the loop; until then each 8 KB chunk is
			// appended.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
