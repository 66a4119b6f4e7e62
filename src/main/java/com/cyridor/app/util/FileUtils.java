package com.cyridor.app.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class FileUtils {

	/**
	 * Reads a whole file as UTF-8 text. A missing or unreadable file throws IOException.
	 */
	public static String readFile(String path) throws IOException {
		InputStream stream = new FileInputStream(path);
		try {
			return IOUtils.toString(stream, "UTF-8");
		} finally {
			IOUtils.closeQuietly(stream);
		}
	}
}
