package com.jaldeza.context.commons.cli;

import com.jaldeza.context.commons.logging.DependencySafeLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Command line history that can save itself to file in a user specific location and that can be preloaded from a file.
 *
 */
public class History {
    private static final DependencySafeLogger LOG = new DependencySafeLogger(History.class);
    /**
     * Full History
     */
    private final List<String> history = new ArrayList<>();
    private static final int DEFAULT_MAX_HISTORY_LENGTH = 10;
    private int maxHistoryLength = DEFAULT_MAX_HISTORY_LENGTH;
    /**
     * Full file name of history file
     */
    private final String fileName;
    /**
     * Position in history, based on number of elements from the end of the list
     */
    private int cursor = -1;

    /**
     * The file is loaded here, so history starts with previously saved commands. maxHistoryLength
     * only limits what save writes, not what is held in memory.
     */
    public History(final String name, final int maxHistoryLength) {
        this.maxHistoryLength = maxHistoryLength;
        this.cursor = -1;
        // The file sits in the user's home directory with one file per name, so tools using
        // different names keep separate histories.
        fileName = System.getProperty("user.home") + "/.bemoko." + name + ".history";
        load();
    }

    /**
     * Reset the cursor to original state
     */
    public void reset() {
        this.cursor = -1;
    }

    /**
     * This returns the live list, so changes made by callers affect navigation and what is saved.
     */
    public List<String> getHistory() {
        return history;
    }

    /**
     * Log an info message
     *
     * @param message Message
     */
    private void logInfo(String message) {
        // Info messages appear only when debug is enabled.
        if (LOG.isDebugEnabled()) {
            LOG.info(message);
        }
    }

    /**
     * Load the history into the list of commands from the file of history
     */
    private void load() {
        history.clear();
        BufferedReader bufferedReader = null;
        try {
            if (new File(fileName).exists()) {
                logInfo("Reading command history from " + fileName);
                bufferedReader = new BufferedReader(new FileReader(fileName));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    history.add(line);
                }
            }
        } catch (Exception e) {
            LOG.error("Cannot read " + fileName, e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    LOG.error("Cannot close " + fileName, e);
                }
            }
        }
    }

    /**
     * Save the history to file
     */
    public void save() {
        PrintWriter out = null;
        try {
            out = new PrintWriter(new FileWriter(fileName));
            // Only the newest maxHistoryLength entries are written. For example, 15 entries with a
            // limit of 10 give a start index of 5, which saves entries 5 to 14.
            int indexToStartSaving = history.size() - getMaxHistoryLength();
            if (indexToStartSaving < 0) {
                // if not enough items add all anyway
                indexToStartSaving = 0;
            }
            List<String> truncatedHistory;
            if (history.size() > 0) {
                truncatedHistory = history.subList(indexToStartSaving, history.size());
            } else {
                truncatedHistory = history;
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("Saving history of " + truncatedHistory.size() + " commands to " + fileName);
            }
            String previousCommand = "";
            for (String command : truncatedHistory) {
                // remove any unprintable characters
                String sanitisedCommand = command.replaceAll("\\p{Cntrl}", "");
                // Consecutive entries that become equal once control characters are stripped are
                // written only once.
                if (!previousCommand.equals(sanitisedCommand)) {
                    out.println(sanitisedCommand);
                }
                previousCommand = sanitisedCommand;
            }
            // PrintWriter does not throw on write errors, so only opening the file can reach the
            // catch.
            out.close();
        } catch (IOException e) {
            LOG.error("Cannot save " + fileName, e);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    private int getMaxHistoryLength() {
        return maxHistoryLength;
    }

    public void setMaxHistoryLength(int maxHistoryLength) {
        this.maxHistoryLength = maxHistoryLength;
    }

    /**
     * Size of command history
     *
     * @return Number of commands
     */
    public int size() {
        return history.size();
    }

    /**
     * Go back in history
     *
     * @return True if successful, otherwise false
     */
    public boolean goBack() {
        // cursor counts back from the newest entry: -1 means not browsing, 0 is the newest and
        // size-1 is the oldest. The cursor never moves past the oldest.
        if (cursor < history.size() - 1) {
            cursor++;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Go forward in history
     *
     * @return True if successful, otherwise false
     */
    public boolean goForward() {
        // Stepping from 0 to -1 still moves the cursor but returns false, which tells the caller
        // it has left the history.
        if (cursor > -1) {
            cursor--;
            if (cursor > -1) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Get current entry, this is based on cursor
     *
     * @return Current line from history
     */
    public String getCurrent() {
        // A cursor of -1 reads the same entry as 0, the newest. With 3 entries and cursor 2 the
        // index is 0. This throws when the history is empty.
        return history.get(history.size() - 1 - (cursor > 0 ? cursor : 0));
    }

    /**
     * Add a new command to history
     *
     * @param command Line to add
     */
    public void add(String command) {
        // Removing first keeps each command only once and moves a repeated command to the newest
        // position.
        remove(command);
        history.add(command);
    }

    /**
     * Remove all instances of this command from history
     *
     * @param commandToRemove The command to remove
     */
    public void remove(String commandToRemove) {
        // Matches are collected first, because removing from history while iterating it would
        // throw ConcurrentModificationException.
        List<String> commandsToRemove = new ArrayList<>();
        for (String command : history) {
            if (command.equals(commandToRemove)) {
                commandsToRemove.add(command);
            }
        }
        history.removeAll(commandsToRemove);
    }

    /**
     * Full filename
     *
     * @return Filename
     */
    public String getFileName() {
        return fileName;
    }
}
