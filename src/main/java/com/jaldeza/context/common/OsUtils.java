package com.jaldeza.context.common;

/**
 * Operating system utility routines.
 */
public final class OsUtils {

  /** True when the OS is Windows. */
  private static final boolean IS_WINDOWS = System.getProperty("os.name").contains("Windows");

  /** True when running under cygwin. */
  private static final boolean IS_CYGWIN = System.getProperty("java.io.tmpdir").contains("cygwin");

  /**
   * Constructor.
   */
  private OsUtils() {
  }

  /**
   * @return true when Windows OS.
   */
  public static boolean isWin() {
    // Both flags are read once, when the class loads. Later changes to the system properties are
    // not seen.
    return IS_WINDOWS;
  }

  /**
   * @return true when running under cygwin.
   */
  public static boolean isCygwin() {
    return IS_CYGWIN;
  }

  /**
   * @return true when running under cygwin or a non-Windows OS.
   */
  public static boolean isUnixShell() {
    // Cygwin runs on Windows, so here isWin() and isUnixShell() can both be true.
    return IS_CYGWIN || (!IS_WINDOWS);
  }
}
