package com.jaldeza.context.common.cli;

import com.jaldeza.context.common.logging.DependencySafeLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores and retrieves command history.
 */
public class History {

    /** The logger instance. */
    private static final DependencySafeLogger LOG = new DependencySafeLogger(History.class);

    /**
     * The list of strings in command history.
     */
    private final List<String> history = new ArrayList<>();

    /** The default maximum length for the history list. */
    private static final int DEFAULT_MAX_HISTORY_LENGTH = 10;

    /**
     * The maximum length for the history list.
     */
    private int maxHistoryLength = DEFAULT_MAX_HISTORY_LENGTH;

    /** The name of the file used to store the history. */
    private final String fileName;

    /** The cursor position. -1 initially, 0 for the last command, 1 for the second last command. */
    private int cursor = -1;

    /**
     * Constructor.
     * 
     * @param name the name of the context.
     * 
     * @param maxHistoryLength the maximum size of the history.
     */
    public History(String name, int maxHistoryLength) {
        this.maxHistoryLength = maxHistoryLength;
        this.cursor = -1;
        // There is one file per name under the user's home directory, for example
        // "~/.bemoko.<name>.history".
        fileName = System.getProperty("user.home") + "/.bemoko." + name + ".history";
        load();
    }

    /**
     * Resets the cursor.
     */
    public void reset() {
        cursor = -1;
    }

    /**
     * @return the history list.
     */
    public List<String> getHistory() {
        // This is the live list, so changes made by callers affect what save() writes.
        return history;
    }

    /**
     * Log an info message when debug is enabled.
     * 
     * @param message the message to log.
     */
    private void logInfo(String message) {
        if (LOG.isDebugEnabled()) {
            LOG.info(message);
        }
    }

    /**
     * Load the history file.
     */
    private void load() {
        // A missing file leaves the history empty. After a read error, the lines read so far are
        // kept. Every line is loaded, because the length limit applies only on save.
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
     * Save the list of command to the history file.
     */
    public void save() {
        PrintWriter out = null;
        try {
            out = new PrintWriter(new FileWriter(fileName));

            // Truncate and ensure it's not going to start saving from a negative.
            int indexToStartSaving = history.size() - this.getMaxHistoryLength();
            // With 15 entries and a maximum of 10, saving starts at index 5 and keeps the newest
            // 10.
            if (indexToStartSaving < 0) {
                indexToStartSaving = 0;
            }

            // If the list was empty, it's empty.
            final List<String> truncatedHistory;
            if (history.isEmpty()) {
                truncatedHistory = history;
            } else {
                truncatedHistory = history.subList(indexToStartSaving, history.size());
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("Saving history of " + truncatedHistory.size() + " commands to " + fileName);
            }

            String previousCommand = "";
            for (String command : truncatedHistory) {
                // Control characters are stripped, and consecutive duplicates that result are
                // written once. Leading empty commands are skipped because previousCommand starts
                // as "".
                final String sanitisedCommand = command.replaceAll("\\p{Cntrl}", "");
                if (!previousCommand.equals(sanitisedCommand)) {
                    out.println(sanitisedCommand);
                }
                previousCommand = sanitisedCommand;
            }
            out.close();
        } catch (IOException e) {
            LOG.error("Cannot save " + fileName, e);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * @return the max number of commands to hold in history.
     */
    private int getMaxHistoryLength() {
        return maxHistoryLength;
    }

    /**
     * Set the max number of commands to hold in history.
     * 
     * @param maxHistoryLength the max number of commands to hold in history.
     */
    public void setMaxHistoryLength(int maxHistoryLength) {
        this.maxHistoryLength = maxHistoryLength;
    }

    /**
     * @return the number of commands in history.
     */
    public int size() {
        return history.size();
    }

    /**
     * Moves the cursor back to an older command.
     *
     * @return true when the cursor moved.
     */
    public boolean goBack() {
        // The cursor stops at the oldest entry, size - 1.
        if (cursor < history.size() - 1) {
            cursor++;
            return true;
        }
        return false;
    }

    /**
     * Moves the cursor forward to a newer command.
     *
     * @return true when the cursor still points at a command after moving.
     */
    public boolean goForward() {
        // Returns false on reaching -1, meaning no history entry is selected any more.
        if (cursor > -1) {
            --cursor;
            if (cursor > -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the command at the cursor position.
     */
    public String getCurrent() {
        // Cursor -1 and cursor 0 both give the newest entry. With 5 entries and cursor 2 the index
        // is 2. Empty history throws IndexOutOfBoundsException.
        return history.get((history.size() - 1) - ((cursor > 0) ? (cursor) : 0));
    }

    /**
     * Adds a command to history skipping commands that are identical to the one to be added.
     * 
     * @param command The command string to add.
     */
    public void add(String command) {
        // Earlier copies are removed, so a repeated command moves to the end and entries stay
        // unique. The cursor is not reset.
        remove(command);
        history.add(command);
    }

    /**
     * Removes the command from the history list.
     * 
     * @param commandToRemove the command string to remove
     */
    public void remove(String commandToRemove) {
        // Matches are collected first, because removing from history while iterating over it would
        // throw ConcurrentModificationException.
        final List<String> commandsToRemove = new ArrayList<>();
        for (String command : history) {
            if (command.equals(commandToRemove)) {
                commandsToRemove.add(command);
            }
        }
        history.removeAll(commandsToRemove);
    }

    /**
     * @return The history file name for diagnostics or testing.
     */
    public String getFileName() {
        return fileName;
    }
}
