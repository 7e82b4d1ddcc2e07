package com.jaldeza.context.commons.cli;

import com.jaldeza.context.commons.lang.StringUtils;
import com.jaldeza.context.commons.logging.DependencySafeLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.core.style.ToStringCreator;

/**
 * A parsed command line. After the first word, "--name=value" becomes a named parameter and
 * "--name" a flag, while "-abc" gives one flag per character. Every other word, including the
 * first, is an ordered parameter keyed "1", "2" and so on. Flags are also stored as parameters
 * with value "true", so size() counts them too.
 */
public class Command {
    private static final DependencySafeLogger LOG = new DependencySafeLogger(Command.class, true);
    private final Map<String, String> paramMap = new HashMap<String, String>();
    private final Set<String> flags = new HashSet<String>();
    private final String usage;
    private final Class<?> cliClass;
    private static final int DEFAULT_LOG_LEVEL = 3;
    private final String line;
    private boolean partialCommand = false;

    /**
     * This is the main way in which we expect this class to be instantiated
     */
    public Command(String args) {
        // The raw text, not a rejoin of the split words, becomes the stored line, so the user's
        // quoting and spacing are kept.
        this(StringUtils.splitToArray(args.trim()), null, null, args);
    }

    /**
     * We need this constructor so that the CLI Loader can work on a main method line
     *
     * @param args
     */
    public Command(String[] args) {
        this(args, null, null, null);
    }

    /**
     * @return The line inputted by the user, sections may have been removed for partial commands
     */
    public String getLine() {
        return line;
    }

    /**
     * @return The line inputted by the user, with escape characters included for partial commands
     */
    public String getUnderlyingLine() {
        if (isPartialCommand()) {
            // Restores the trailing backslash that the constructor removed from line.
            return line + "\\";
        }
        return line;
    }

    /**
     * Rebuilds text from parameter keys startingArgumentIndex..size(), wrapping any value that
     * contains a space in double quotes.
     */
    public String getLine(int startingArgumentIndex) {
        StringBuilder sb = new StringBuilder();
        for (int i = startingArgumentIndex; has(i); i++) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            if (get(i).contains(" ")) {
                sb.append('"').append(get(i)).append('"');
            } else {
                sb.append(get(i));
            }
        }
        return sb.toString();
    }

    public Command append(Command command) {
        return append(command.getLine());
    }

    public Command append(String lineToAppend) {
        // Reparses the combined text into a new Command. This one is left unchanged.
        return new Command(getLine() + " " + lineToAppend);
    }

    /**
     * Internal use constructor so we can keep hold of the usage if we find we need to display it
     *
     * @param args
     * @param cliClass
     * @param usage
     */
    public Command(String underlyingLine, String args[], Class<?> cliClass, String usage) {
        this(args, cliClass, usage, underlyingLine);
    }

    /**
     * Internal use constructor so we can keep hold of the usage if we find we need to display it
     *
     * @param args
     * @param cliClass
     * @param usage
     */
    private Command(String[] args, Class<?> cliClass, String usage, String underlyingLine) {
        // The original args line contains the parameter array split up based primarily
        // on whitespace (and quotes) so we have stored the actual line for eg reinvoking later
        String fullLine = (underlyingLine != null) ? underlyingLine : StringUtils.join(args, " ").trim();

        // A trailing backslash marks a continued command. It is dropped from line and recorded in
        // partialCommand.
        if (fullLine.endsWith("\\")) {
            partialCommand = true;
            line = StringUtils.chop(fullLine);
        } else {
            line = fullLine;
        }

        this.usage = usage;
        this.cliClass = cliClass;

        // An empty line yields no parameters, and the log level is left as it was.
        if (line.length() == 0) {
            return;
        }

        int orderedCount = 0;
        if (args != null && args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Processing : " + args[i]);
                }
                // The i > 0 check means the first word is never a flag, even if it starts with a
                // dash. It is always ordered parameter 1.
                if (i > 0 && args[i].startsWith("--")) { // Parameter, word after --
                    String argument = args[i].substring(2);
                    int iEquals = argument.indexOf('=');
                    // The check is iEquals > 0, so "--=x" becomes a flag named "=x". "--foo="
                    // throws in addParameter because the value is empty.
                    if (iEquals > 0) { // Parameter with value, e.g. "--foo=bar"
                        addParameter(argument.substring(0, iEquals), argument.substring(iEquals + 1));
                    } else { // Flag, exactly one word after --
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("Adding flag " + argument);
                        }
                        addFlag(argument);
                    }
                } else if (i > 0 && args[i].startsWith("-")) { // Flags, character after single -
                    // Combined short flags cannot take a value, so "-a=1" is rejected. A lone "-"
                    // adds nothing.
                    if (args[i].indexOf('=') > 0) {
                        throw new RuntimeException("Invalid argument " + args[i]);
                    }
                    for (int j = 1; j < args[i].length(); j++) {
                        addFlag(args[i].charAt(j));
                    }
                } else { // Ordered parameters start at 1
                    // Only plain words advance the count. In "cmd -x a", "cmd" is key 1 and "a" is
                    // key 2.
                    orderedCount++;
                    addParameter(String.valueOf(orderedCount), args[i]);
                }
            }
        }

        // We're allowing the user to change the logging level for each command run.
        int logLevel = get("loglevel", -1);
        if (logLevel != -1) {
            DependencySafeLogger.setNoLoggerLogLevel(logLevel);
        } else if (is("v") || is("verbose")) { // "-v" or "--verbose" can be used to change the loglevel too.
            DependencySafeLogger.setNoLoggerLogLevel(5);
        } else if (is("d") || is("debug")) { // "-d" or "--debug" can be used to change the loglevel too.
            DependencySafeLogger.setNoLoggerLogLevel(4);
        } else {
            DependencySafeLogger
                    .setNoLoggerLogLevel(get("debug", DEFAULT_LOG_LEVEL));  // "--debug" can be used to select debug level
        }

    }

    @SuppressWarnings("hiding")
    private void addParameter(String key, String value) {
        // Empty values are rejected; for example, "--foo=" throws.
        if (value.length() == 0) {
            throw new RuntimeException("Invalid argument : " + key + " has no value assigned");
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("  " + key + "=" + value);
        }
        // A repeated key overwrites the earlier value.
        paramMap.put(key, value);
    }

    private void addFlag(String flag) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("  " + flag + "=true");
        }
        // A flag goes into flags and is also a parameter with value "true". is() checks only
        // flags, so "--x=true" is not a flag.
        flags.add(flag);
        addParameter(flag, "true");
    }

    private void addFlag(char flag) {
        addFlag(String.valueOf(flag));
    }

    public String get(String key) {
        return get(key, null);
    }

    public String get(String key, String defaultValue) {
        if (paramMap.containsKey(key)) {
            return paramMap.get(key);
        } else {
            return defaultValue;
        }
    }

    /**
     * Values that cannot be parsed fall back to defaultValue instead of throwing.
     */
    public int get(String key, int defaultValue) {
        int value = defaultValue;
        if (has(key)) {
            try {
                value = Integer.parseInt(get(key));
            } catch (NumberFormatException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Invalid argument : " + key + ".  Defaulting to " + defaultValue);
                }
            }
        }
        return value;
    }

    public char get(String key, char defaultValue) {
        String value = get(key);
        if (value != null && value.length() > 0) {
            return value.charAt(0);
        } else {
            return defaultValue;
        }
    }

    /**
     * @param key the argument you want
     * @return the argument if found or null
     */
    public String get(int key) {
        return get(key, null);
    }

    /**
     * @param from the index of the command to start from
     * @return List<String> of values from specified index to the largest index
     */
    private List<String> getArgs(int from) {
        return getArgs(from, size());
    }

    /**
     * @param from the index of the first command to return values from
     * @return String of values from the starting index joined by " "
     */
    public String getJoinedArgs(int from) {
        if (line == null) { //We are in constructor ambiguous state
            return StringUtils.join(getArgs(from), " ");
        }
        // Returns the raw line after the matching space, keeping the original quoting. A space
        // counts only if a character other than a space or dash follows somewhere after it. For
        // example, "copy a b" with from 3 gives "b". Returns null when there are too few words.
        int countSpaces = 0;
        char[] lineAsChars = line.toCharArray();
        for (int i = 0; i < lineAsChars.length; i++) {
            if (lineAsChars[i] == ' ') {
                boolean foundSpaceLeadingCharacters = false;
                for (int j = i; j < lineAsChars.length; j++) {
                    if (lineAsChars[j] != ' ' && lineAsChars[j] != '-') {
                        foundSpaceLeadingCharacters = true;
                        break;
                    }
                }
                if (foundSpaceLeadingCharacters) {
                    countSpaces++;
                    if (countSpaces >= from - 1 && i < lineAsChars.length) {
                        return line.substring(i + 1);
                    }
                }
            }
        }
        return null;
    }

    /**
     * @param from the index of the first command to return values from
     * @param to   the index of the last command to return values from
     * @return List<String> of values from the starting index up to the ending index
     */
    private List<String> getArgs(int from, int to) {
        // from is 1-based because ordered keys start at "1".
        if (from < 1) {
            throw new IllegalStateException("Slice range invalid, from must be greater than 1");
        }
        if (to > size()) {
            throw new IllegalStateException("Slice range invalid, to must be less than or equal to " + size());
        }
        List<String> slice = new ArrayList<String>();
        for (int i = from; i <= to; i++) {
            slice.add(get(i));
        }
        return slice;
    }

    public String get(int key, String defaultValue) {
        return get(String.valueOf(key), defaultValue);
    }

    public int get(int key, int defaultValue) {
        return get(String.valueOf(key), defaultValue);
    }

    public char get(int key, char defaultValue) {
        return get(String.valueOf(key), defaultValue);
    }

    public boolean is(String flag) {
        return flags.contains(flag);
    }

    public void expect(int key) {
        expect(String.valueOf(key));
    }

    public boolean has(int key) {
        return has(String.valueOf(key));
    }

    public boolean has(String key) {
        return paramMap.containsKey(key);
    }

    private void expect(String key) {
        // Logs the usage and then throws. An unset cliClass is left out of the usage message.
        if (get(key) == null) {
            LOG.info("Usage : " + (cliClass != null ? cliClass.getName() : "") + " " + usage);
            throw new RuntimeException("Expected argument " + key + " not provided");
        }
    }

    public int size() {
        // Counts ordered parameters, named parameters and flags together.
        return paramMap.size();
    }

    public String toString() {
        return new ToStringCreator(this).append("params", paramMap).append("flags", flags).toString();
    }

    public boolean isPartialCommand() {
        return partialCommand;
    }

}
