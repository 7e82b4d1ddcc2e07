package com.jaldeza.context.commons.lang;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IoUtils {

	private IoUtils() {
	}

	private static final Logger LOG = LoggerFactory.getLogger(IoUtils.class);

	/**
	 * Get all lines in file.
	 * 
	 * @param file
	 *            File to read.
	 * @return Array of strings where each string is a line in file.
	 * @throws IOException
	 *             If the file cannot be read this exception is thrown.
	 */
	public static String[] getLines(File file) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		List<String> lines = new ArrayList<String>();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} finally {
			reader.close();
		}
		return lines.toArray(new String[lines.size()]);
	}

	/**
	 * Get line count to make reading the file easier.
	 * 
	 * @param file
	 *            File to read.
	 * @return Amount of lines in file.
	 * @throws IOException
	 *             If the file cannot be read this exception is thrown.
	 */
	public static int getLineCount(File file) throws IOException {
		// Counts what readLine returns: an empty file gives 0, and a last line without a line
		// terminator still counts.
		int count = 0;
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			while (reader.readLine() != null)
				count++;
		} finally {
			reader.close();
		}
		return count;
	}

	/**
	 * Saves xml string to a temp file and returns a URI
	 * to allow it to be used elsewhere.
	 * 
	 * @param xmlContent
	 * @return File URI 
	 * @throws IOException
	 */
	public static String buildUriForXmlStringContent(String xmlContent) throws IOException {
		return buildUriForStringContent(xmlContent, ".xml");
	}
	
	/**
	 * Saves string to a temp file and returns a URI
	 * to allow it to be used elsewhere.
	 * 
	 * @param content
	 * @param suffix
	 * @return File URI 
	 * @throws IOException
	 */
	@SuppressWarnings("boxing")
	public static String buildUriForStringContent(String content, String suffix) throws IOException {
		// With null, createTempFile would add ".tmp"; the empty string gives no extension.
		if (suffix == null)
			suffix = "";
	    // The file is left on disk after the call.
	    File temp = File.createTempFile("temp-file-name", suffix);            
	    BufferedWriter bw = new BufferedWriter(new FileWriter(temp));
	    bw.write(content);
	    bw.close();
	    String path = temp.getPath().replaceAll("\\\\", "/");
	    path = path.replaceAll(" ", "%20");
	    return "file:///"+path;
	}
	
	/**
	 * Falls back to the cwd_engine/ prefix only when the plain path is missing and the prefixed
	 * one exists; otherwise returns the input unchanged.
	 */
	public static String addEngineModulePathIfRequired(String filePath) {
		if (!resourceExists(filePath)) {
			String filePathWithPrefix = "cwd_engine/" + filePath;
			if (resourceExists(filePathWithPrefix)) {
				return filePathWithPrefix;
			}
		}
		return filePath;
	}
	
	public static boolean resourceExists(String uri) {
		File file = new File(uri);
		return file.exists();
	}
	
	public static String toString(final InputStream inputStream) {
		// "\\A" matches only at the start of input, so next() returns the whole stream as one
		// token. On an empty stream next() throws NoSuchElementException.
		return new Scanner(inputStream).useDelimiter("\\A").next();
	}

	/**
	 * Accepts null; a failure to close is logged, not thrown.
	 */
	public static void close(InputStream inputStream) {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				LOG.warn("Cannot close input stream", e);
			}
		}
	}

	
}
