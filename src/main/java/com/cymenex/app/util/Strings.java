package com.cymenex.app.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Strings {

	/**
	 * Reads the whole stream as UTF-8 and closes it; gives the fallback when it cannot be read.
	 */
	public static String toString(InputStream stream, String fallback) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while((read = stream.read(buffer)) != -1)
				out.write(buffer, 0, read);
			return out.toString("UTF-8");
		} catch(IOException e) {
			return fallback;
		} finally {
			try {
				stream.close();
			} catch(IOException e) {
			}
		}
	}
}
