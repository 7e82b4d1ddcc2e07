/*
 * Resolves file names against the working directory first and, failing that, against the folder
 * holding a class's code source (its jar or classes directory). generateRelativeFile only builds
 * that candidate path, findRelativeFile also checks that it exists and throws
 * FileNotFoundException otherwise, and doesRelativeFileExists turns that exception into false.
 * getLines reads a whole file into an array of lines.
 */
package com.jaldeza.context.commons.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileUtils {

    private FileUtils() {
    }

    private static final Logger LOG = LoggerFactory.getLogger(FileUtils.class);

    /**
     * Get all lines in file.
     *
     * @param file File to read.
     * @return Array of strings where each string is a line in file.
     * @throws IOException If the file cannot be read this exception is thrown.
     */
    public static String[] getLines(File file) throws IOException {
        // FileReader decodes with the platform default charset; an empty file yields an empty
        // array.
        BufferedReader reader = new BufferedReader(new FileReader(file));
        List<String> lines = new ArrayList<>();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } finally {
            reader.close();
        }
        return lines.toArray(new String[]{});
    }

    public static String findRelativeFile(String fileName) throws FileNotFoundException {
        return findRelativeFile(fileName, FileUtils.class);
    }

    /**
     * Only FileNotFoundException becomes false; the IllegalStateException that
     * generateRelativeFile can throw still propagates to the caller.
     */
    public static boolean doesRelativeFileExists(String fileName) {
        try {
            findRelativeFile(fileName);
        } catch (FileNotFoundException e) {
            return false;
        }
        return true;
    }

    public static String generateRelativeFile(String fileName) {
        return generateRelativeFile(fileName, FileUtils.class);
    }

    public static String generateRelativeFile(String fileName, Class<?> clazz) {
        File file = new File(fileName);
        if (file.exists()) {
            LOG.debug("Found file {}", fileName);
            return fileName;
        }
        // A missing absolute name is handed back unchanged, so findRelativeFile's second existence
        // check fails and reports it as not found.
        if (file.isAbsolute()) {
            LOG.debug("Absolute file {} not found", fileName);
            return fileName;
        }

        LOG.debug("Finding file {} relative to {}", fileName, clazz);
        // The location is the jar file or classes directory the class was loaded from, given as a
        // URL whose path may be percent-encoded.
        URL codeSrc = clazz.getProtectionDomain().getCodeSource().getLocation();
        String codeSrcFile = codeSrc.getFile();
        String path;
        try {
            // '+' is escaped first because URLDecoder would otherwise turn a literal plus into a
            // space; e.g. "/opt/my+app/lib/x.jar" keeps its plus, while "%20" still becomes a
            // space.
            path = URLDecoder.decode(codeSrcFile.replace("+", "%2B"), "UTF-8").replace(File.separator, "/");
        } catch (UnsupportedEncodingException e) {
            LOG.warn("Unsupported encoding");
            throw new IllegalStateException("Unsupported encoding UTF-8 decoding " + codeSrcFile + " : " + e.getMessage());
        }
        LOG.debug("Looking for repository relative to: {}", path);
        // Example: path "/opt/app/lib/x.jar" with fileName "conf/a.xml" gives
        // "/opt/app/lib/conf/a.xml"; a directory path "/opt/app/classes/" ends in a slash, so the
        // name lands inside it as "/opt/app/classes/conf/a.xml".
        if (path.length() > 0 && path.contains("/")) {
            // Strip out end of path so find relative to last slash.
            String fileNameCandidate = path.substring(0, path.lastIndexOf('/')) + "/" + fileName;
            return fileNameCandidate;
        } else {
            throw new IllegalStateException("File " + fileName + " cannot be found relative to " + path);
        }
    }

    /**
     * A name that exists relative to the working directory wins; otherwise the candidate from
     * generateRelativeFile must exist, or FileNotFoundException reports both the name and the path
     * tried.
     */
    public static String findRelativeFile(String fileName, Class<?> clazz) throws FileNotFoundException {
        File file = new File(fileName);
        if (file.exists()) {
            LOG.debug("Found file {}", fileName);
            return fileName;
        }
        String fileNameCandidate;
        fileNameCandidate = generateRelativeFile(fileName, clazz);
        LOG.debug("Looking for file in path: {}", fileNameCandidate);
        file = new File(fileNameCandidate);
        if (file.exists()) {
            return fileNameCandidate;
        }
        throw new FileNotFoundException("File " + fileName + " does not exist at path " + fileNameCandidate);
    }

}
