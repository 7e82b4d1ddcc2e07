/*
 * File finder that matches each visited file's full URI against a regex that UriPatternFactory
 * builds from the search string, instead of checking how the path ends. The pattern is built when
 * find passes the search string to setFileNameToFind, so isMatch depends on that call having come
 * first.
 */
package com.jaldeza.context.common.io;

import com.jaldeza.context.common.uri.UriPatternFactory;

import java.nio.file.Path;
import java.util.regex.Pattern;

public class UriPatternFileFinder extends FileFinder {
  private Pattern pattern;

  public UriPatternFileFinder(String rootDirectory) {
    super(rootDirectory);
  }

  public UriPatternFileFinder(Path rootPath) {
    super(rootPath);
  }

  @Override
  protected void setFileNameToFind(final String patternToMatch) {
    pattern = new UriPatternFactory().createPattern(patternToMatch);
  }

  @Override
  protected boolean isMatch(final Path path) {
    // matches() needs the whole URI, including its file: scheme, to fit the pattern.
    return pattern.matcher(path.toUri().toString()).matches();
  }
}
