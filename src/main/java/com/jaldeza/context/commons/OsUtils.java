/*
 * Reads the os.name and java.io.tmpdir system properties once, at class load, and answers every
 * platform question from those two cached flags.
 */
package com.jaldeza.context.commons;

public final class OsUtils {
    private static final boolean IS_WINDOWS = System.getProperty("os.name").contains("Windows");
    private static final boolean IS_CYGWIN = System.getProperty("java.io.tmpdir").contains("cygwin");


    private OsUtils() {
        // Do nothing
    }


    public static boolean isWin() {
        return IS_WINDOWS;
    }


    public static boolean isCygwin() {
        return IS_CYGWIN;
    }

    public static boolean isUnixShell() {
        // True under Cygwin even though os.name contains Windows, and on any system whose os.name
        // lacks that word.
        return IS_CYGWIN || !IS_WINDOWS;
    }
}
