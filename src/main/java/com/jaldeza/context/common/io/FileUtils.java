/*
 * Static helpers for reading a file's lines and for locating a file either as given or next to a
 * class's code source. generateRelativeFile builds the candidate path: a name that exists or is
 * absolute comes back unchanged, and any other name is placed in the directory of the class's code
 * source location. findRelativeFile adds an existence check that throws FileNotFoundException, and
 * doesRelativeFileExists turns that exception into false.
 */
package com.jaldeza.context.common.io;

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
  private static final Logger LOG = LoggerFactory.getLogger(FileUtils.class);
  private static final String DEFAULT_ENCODING = "UTF-8";

  private FileUtils() {
  }

  public static String[] getLines(File file) throws IOException {
    // FileReader uses the platform default charset here, not DEFAULT_ENCODING.
    BufferedReader reader = new BufferedReader(new FileReader(file));
    String line;
    List<String> lines = new ArrayList<String>();
    try {
      while ((line = reader.readLine()) != null) {
        lines.add(line);
      }
    } finally {
      reader.close();
    }
    // An empty file gives an empty array.
    return lines.toArray(new String[lines.size()]);
  }

  public static String findRelativeFile(final String fileName) throws FileNotFoundException {
    // Resolves relative to the code source that holds FileUtils itself.
    return findRelativeFile(fileName, FileUtils.class);
  }

  public static boolean doesRelativeFileExists(final String fileName) {
    try {
      findRelativeFile(fileName);
      return true;
    } catch (FileNotFoundException e) {
      // Don't really want to force the caller to catch an exception so we log it out at trace and let it go.
      LOG.trace("Cannot find file " + fileName, e);
      return false;
    }
  }

  public static String generateRelativeFile(final String fileName) {
    return generateRelativeFile(fileName, FileUtils.class);
  }

  public static String generateRelativeFile(final String fileName, final Class<?> clazz) {
    File file = new File(fileName);
    if (file.exists()) {
      LOG.debug("Found file {}", fileName);
      return fileName;
    }
    if (file.isAbsolute()) {
      LOG.debug("Absolute file {} not found", fileName);
      return fileName;
    }
    LOG.debug("Finding file {} relative to {}", fileName, clazz);
    // The location is a URL such as file:/opt/app/lib/app.jar, and getFile keeps only its path
    // part.
    URL codeSrc = clazz.getProtectionDomain().getCodeSource().getLocation();
    String codeSrcFile = codeSrc.getFile();
    String path;
    try {
      // The code source URL is percent-encoded, for example %20 for a space. A literal '+' is
      // escaped first so that it is kept as it is.
      path = URLDecoder.decode(codeSrcFile.replace("+", "%2B"), DEFAULT_ENCODING).replace(File.separator, "/");
    } catch (UnsupportedEncodingException e) {
      LOG.warn("Unsupported encoding");
      throw new IllegalStateException("Unsupported encoding " + DEFAULT_ENCODING + " decoding " + codeSrcFile + " : " + e.getMessage(), e);
    }

    LOG.debug("Looking for file relative to: {}", path);
    if (path.length() > 0 && path.contains("/")) {
      // Keeps everything before the last '/': /opt/app/lib/app.jar with conf.csv gives
      // /opt/app/lib/conf.csv, and a classes directory ending in '/' yields a path inside that
      // directory.
      return path.substring(0, path.lastIndexOf('/')) + "/" + fileName;
    } else {
      // A path with no '/' has no parent to resolve against, so this is reported as an error.
      throw new IllegalStateException("File " + fileName + " cannot be found relative to " + path);
    }
  }

  public static String findRelativeFile(final String fileName, final Class<?> clazz) throws FileNotFoundException {
    File file = new File(fileName);
    if (file.exists()) {
      LOG.debug("Found file {}", fileName);
      return fileName;
    }
    String fileNameCandidate = generateRelativeFile(fileName, clazz);
    LOG.debug("Looking for file in path: {}", fileNameCandidate);
    file = new File(fileNameCandidate);
    if (file.exists()) {
      return fileNameCandidate;
    } else {
      // The message carries both the requested name and the candidate path that was tried.
      throw new FileNotFoundException("File " + fileName + " does not exist at path " + fileNameCandidate);
    }
  }
}
