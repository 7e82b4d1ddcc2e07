/*
 * Keeps all base Terminal behaviour; the buffering and echo flags are only stored in memory.
 */
package com.jaldeza.context.common.cli;

class WindowsTerminal extends Terminal {

}
