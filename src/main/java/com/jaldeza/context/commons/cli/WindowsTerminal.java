/*
 * Uses every Terminal default unchanged; echo and line buffering only record flags.
 */
package com.jaldeza.context.commons.cli;

class WindowsTerminal extends Terminal {
    
}
