package com.jaldeza.context.common.lang;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IoUtils {

	private static final Logger LOG = LoggerFactory.getLogger(IoUtils.class);

	private static final String SLASH = "/";
	private static final String BACK_SLASH = "\\";

	private IoUtils() {
		//Util class, nothing to do, prevent instantiation
	}

	public static String[] getLines(File file) throws IOException {
		// FileReader decodes with the platform default charset.
		BufferedReader reader = new BufferedReader(new FileReader(file));

		List<String> lines = new ArrayList<>();

		try {
			String line;
			while((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} finally {
			// Closing in finally releases the file even when reading fails.
			reader.close();
		}

		return lines.toArray(new String[lines.size()]);
	}

	public static int getLineCount(File file) throws IOException {
		int count = 0;

		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			while(reader.readLine() != null) {
				count++;
			}
		} finally {
			reader.close();
		}

		return count;
	}

	public static String buildUriForXmlStringContent(String xmlContent) throws IOException {
		return buildUriForStringContent(xmlContent, ".xml");
	}

	public static String buildUriForStringContent(String content, String suffix) throws IOException {
		if (suffix == null) {
			// An empty suffix gives a temp name with no extension; a null suffix would make
			// createTempFile use .tmp.
			suffix = "";
		}
		File temp = File.createTempFile("temp-file-name", suffix);

		BufferedWriter bw = new BufferedWriter(new FileWriter(temp));

		// FileWriter encodes with the platform default charset.
		bw.write(content);
		bw.close();

		String path = temp.getPath().replaceAll("\\\\", "/");
		path = path.replaceAll(" ", "%20");

		return "file:///" + path;
	}

    public static String addEngineModulePathIfRequired(String filePath) {
        // Relative paths resolve against the working directory. The cwd_engine/ prefix is tried
        // only when the given path is missing, and the original path is returned if neither
        // exists.
        if (!resourceExists(filePath)) {
            String filePathWithPrefix = "cwd_engine/" + filePath;
            if (resourceExists(filePathWithPrefix)) {
                return filePathWithPrefix;
            }
        }

        return filePath;
    }

    @SuppressWarnings("all")
    public static boolean resourceExists(String uri) {
        // Only the file system is checked, not the classpath.
        File file = new File(uri);
        return file.exists();
    }
    
    public static String toString(InputStream inputStream, boolean closeAfter) {
        // The \A delimiter matches only at the start of input, so a single next() returns the
        // whole stream. An empty stream leaves the result as "".
        Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
        String response = "";
        if (scanner.hasNext()) {
            response = scanner.next();
        }
        if (closeAfter) {
        	close(inputStream);
        }
        
        return response;
    }
    
    public static String toString(InputStream inputStream) {
    	return toString(inputStream, false);
    }
    
	public static void close(InputStream inputStream) {
		// A null stream is ignored, and a close failure is logged as a warning instead of being
		// thrown.
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				LOG.warn("Cannot close input stream", e);
			}
		}
	}
	
	public static void close(OutputStream outputStream) {
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				LOG.warn("Cannot close output stream", e);
			}
		}
	}
	
	// Convert a path to use the platform's separator, / or \
	public static String cleanFilePathSeparators(String path) {
		
		// On platforms that use "/", backslashes become slashes; elsewhere slashes become
		// backslashes, so a/b becomes a\b.
		return File.separator.equals("/") ? path.replaceAll("\\\\", "/") : path.replaceAll("/", "\\\\");
	}
}
