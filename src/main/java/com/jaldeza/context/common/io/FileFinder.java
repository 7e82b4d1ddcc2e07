package com.jaldeza.context.common.io;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This FileWalker will be used to find the first path below a root directory which matches your search criteria.
 * <p>
 * By default a path matches when it ends with the given file name.
 * Extend the class and override isMatch(Path) for other matching.
 */
public class FileFinder extends SimpleFileVisitor<Path> {
  private static final Logger LOG = LoggerFactory.getLogger(FileFinder.class);
  private String fileNameToFind;
  private Path rootPath;
  private Path foundPath;

  public FileFinder(String rootDirectory) {
    this(Paths.get(rootDirectory));
  }

  public FileFinder(Path rootPath) {
    this.rootPath = rootPath;
  }

  protected void setFileNameToFind(final String fileNameToFind) {
    this.fileNameToFind = fileNameToFind;
  }

  @Override
  public FileVisitResult visitFile(final Path path, final BasicFileAttributes attributes) {
    LOG.trace("Matching against : {}", path);
    if (isMatch(path)) {
      LOG.debug("Found {}", path.toString());
      this.foundPath = path;
      // The first match stops the whole walk.
      return FileVisitResult.TERMINATE;
    }
    return FileVisitResult.CONTINUE;
  }

  protected boolean isMatch(final Path path) {
    // Path.endsWith compares whole name elements: "b.txt" matches ".../b.txt" but not
    // ".../ab.txt".
    return path.endsWith(fileNameToFind);
  }

  public Path find(String fileName) throws IOException {
    setFileNameToFind(fileName);
    this.foundPath = null;
    Files.walkFileTree(rootPath, this);
    // Null when nothing matched.
    return foundPath;
  }

  public String findAsRelativeUri(final String fileName) throws IOException {
    find(fileName);
    if (foundPath == null) {
      return null;
    }
    return foundPath.toUri().toString().substring(rootPath.toUri().toString().length());
  }
}
