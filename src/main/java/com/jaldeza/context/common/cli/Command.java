package com.jaldeza.context.common.cli;

import com.jaldeza.context.common.CommonsConstants;
import com.jaldeza.context.common.lang.StringUtils;
import com.jaldeza.context.common.lang.ToStringBuilder;
import com.jaldeza.context.common.logging.DependencySafeLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A command takes a string (usually from the command line) and parses out any flags. An argument without a flag is considered to be in
 * order, thus its name is a 1 based sequence number as a string.
 */
public class Command {

    /** The logger instance. */
    private static final DependencySafeLogger LOG = new DependencySafeLogger(Command.class, true);

    /** No value error message. */
    private static final String INVALID_ARGUMENT = "Invalid argument : ";

    /** Debug constant. */
    private static final String DEBUG = "debug";

    /** The map of parameters from the command. */
    private final Map<String, String> paramMap = new HashMap<>();

    /** The set of flags parsed from the command prompt. */
    private final Set<String> flags = new HashSet<>();

    /** The usage string for the command. */
    private final String usage;

    /** The class that owns the command. */
    private final Class<?> cliClass;

    /** Default log level. */
    private static final int DEFAULT_LOG_LEVEL = 3;

    /** The command line. */
    private final String line;

    /**
     * Set to true if the line that was being read ended with a \
     */
    private boolean partialCommand = false;

    /**
     * Constructor.
     * 
     * @param args The arguments from the command line from the command.
     */
    public Command(final String args) {
        // The raw string becomes the underlying line, so getJoinedArgs works on the original
        // spacing rather than on the split tokens.
        this(StringUtils.splitToArray(args.trim()), null, null, args);
    }

    /**
     * Constructor.
     * 
     * @param args The arguments from the command line from the command.
     */
    public Command(final String[] args) {
        // With no underlying line, the line is rebuilt by joining the args with single spaces.
        this(args, null, null, null);
    }

    /**
     * Constructor.
     *
     * @param underlyingLine The underlying line that the command has been built from.
     * @param args The arguments from the command line from the command.
     * @param cliClass The command line class that the command is for.
     * @param usage The command usage.
     */
    public Command(final String underlyingLine, final String[] args, final Class<?> cliClass, final String usage) {
        this(args, cliClass, usage, underlyingLine);
    }

    /**
     * Constructor.
     *
     * @param args The arguments from the command line from the command.
     * @param cliClass The command line class that the command is for.
     * @param usage The command usage.
     * @param underlyingLine The underlying line that the command has been built from.
     */
    private Command(final String[] args, final Class<?> cliClass, final String usage, final String underlyingLine) {
        final String fullLine = (underlyingLine != null ? underlyingLine : StringUtils.join(args, " ").trim());
        // A trailing continuation character marks a partial command
        if (fullLine.endsWith(CommonsConstants.Characters.CONTINUATION_CHARACTER)) {
            partialCommand = true;
            // Drops the trailing continuation character. getUnderlyingLine adds it back, so "a \"
            // is stored as "a " and returned as "a \".
            this.line = StringUtils.chop(fullLine);
        } else {
            this.line = fullLine;
        }
        this.usage = usage;
        this.cliClass = cliClass;
        // For an empty line nothing is parsed and the global log level is left as it was. paramMap
        // and flags stay empty.
        if (line.length() == 0) {
            return;
        }

        // Parse the line into a map of flags
        int orderedCount = 0;
        if (args != null && args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Processing : " + args[i]);
                }
                // The first token is never treated as a flag, so even "-x" in first place is
                // stored as ordered parameter "1".
                if (i > 0 && args[i].startsWith("--")) {
                    final String argument = args[i].substring(2);
                    final int iEquals = argument.indexOf('=');
                    // The '=' must come after at least one name character. "--=x" becomes a flag
                    // named "=x", and "--a=" throws because its value is empty.
                    if (iEquals > 0) {
                        addParameter(argument.substring(0, iEquals), StringUtils.removeQuotes(argument.substring(iEquals + 1)));
                    } else {
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("Adding flag " + argument);
                        }
                        addFlag(argument);
                    }
                } else if (i > 0 && args[i].startsWith("-")) { // Could be -a -b -c or -abc
                    // Short flags cannot carry values, so "-a=b" is rejected outright.
                    if (args[i].indexOf('=') > 0) {
                        throw new CommandException("Invalid argument " + args[i]);
                    }

                    // Each character after the dash is its own flag, so "-abc" adds a, b and c. A
                    // lone "-" adds nothing.
                    for (int j = 1; j < args[i].length(); j++) {
                        addFlag(args[i].charAt(j));
                    }
                } else {
                    // In order item
                    orderedCount++;
                    // Only non-flag tokens are counted. For "cmd --x=1 foo", "1" is "cmd" and "2"
                    // is "foo".
                    addParameter(String.valueOf(orderedCount), args[i]);
                }
            }
        }

        // Set up the logging level if it's been asked for
        final int logLevel = get("loglevel", -1);
        if (logLevel != -1) {
            DependencySafeLogger.setNoLoggerLogLevel(logLevel);
        } else {
            if (is("v") || is("verbose")) {
                DependencySafeLogger.setNoLoggerLogLevel(5);
            } else if (is("d") || is(DEBUG)) {
                DependencySafeLogger.setNoLoggerLogLevel(4);
            } else {
                // Here "debug" can only be a named parameter, because a flag would have matched
                // above. A non-numeric value falls back to 3.
                DependencySafeLogger.setNoLoggerLogLevel(get(DEBUG, DEFAULT_LOG_LEVEL)); // From the debug parameter
            }
        }
    }

    /**
     * @return the underlying line that the command has been built from.
     */
    public String getLine() {
        return line;
    }

    /**
     * @return the underlying line that the command has been built from. If the command was built from partial lines
     * using a \ at the end, the \ is added back on. It wasn't quite the same as what was originally read.
     */
    public String getUnderlyingLine() {
        if (isPartialCommand()) {
            return line + CommonsConstants.Characters.CONTINUATION_CHARACTER;
        }
        return line;
    }

    /**
     * Get the line starting from the argument index to the end. Note that any arguments with white space have quotes re-added.
     * 
     * @param startingArgumentIndex the argument index (1 based) to start from.
     * @return smashes args back together into a line and returns the line starting from the given index.
     */
    public String getLine(final int startingArgumentIndex) {
        final StringBuilder sb = new StringBuilder();
        // Runs to the last ordered argument; flags and named parameters are left out.
        for (int i = startingArgumentIndex; has(i); i++) {
            if (sb.length() > 0) {
                sb.append(" ");
            }

            // An argument containing a space is wrapped in quotes, so it still reads as one
            // argument in the joined line.
            if (get(i).contains(" ")) {
                sb.append('"').append(get(i)).append('"');
            } else {
                sb.append(get(i));
            }
        }
        return sb.toString();
    }

    /**
     * Append the line from the given command to this command and return a new command. This is useful for commands that break out into
     * sub commands but are re-runnable and have optional parameters.
     *
     * @param command the command to append
     * @return the new command
     */
    public Command append(final Command command) {
        return append(command.getLine());
    }

    /**
     * Append the given line
     *
     * @param lineToAppend the command to append
     * @return the new command
     */
    public Command append(final String lineToAppend) {
        // Builds a new Command by re-parsing the joined text. The partial marker is dropped, and
        // the global log level is reset as in any construction.
        return new Command(getLine() + " " + lineToAppend);
    }

    /**
     * Add a parameter with a String value.
     * 
     * @param key The key to use for the parameter.
     * @param value The value for the parameter.
     * @throws CommandException when the parameter has zero length value
     */
    private void addParameter(final String key, final String value) {
        // Every stored value is therefore non-empty, including "--name=" after quote removal. A
        // later entry with the same key overwrites the earlier one.
        if (value.length() == 0) {
            throw new CommandException(INVALID_ARGUMENT + key + " has no value assigned");
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("  " + key + "=" + value);
        }
        paramMap.put(key, value);
    }

    /**
     * Add a flag to the paramMap.
     * 
     * @param flag The flag to add.
     */
    private void addFlag(final String flag) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("  " + flag + "=true");
        }
        flags.add(flag);
        // Flags are also stored as "true" parameters, so has() and get() see them and size()
        // counts them.
        addParameter(flag, "true");
    }

    /**
     * Add a flag as a String to the paramMap.
     * 
     * @param flag The flag to add.
     */
    private void addFlag(final char flag) {
        addFlag(String.valueOf(flag));
    }

    /**
     * @param key the key for the parameter you wish to retrieve.
     * @returns the parameter value as a String object.
     */
    public String get(final String key) {
        return get(key, null);
    }

    /**
     * @param key the key for the parameter you wish to retrieve.
     * @param defaultValue the default value to return when the value of the parameter is null.
     * @returns the parameter value as a String object, defaultValue when the parameter value is null.
     */
    public String get(final String key, final String defaultValue) {
        if (paramMap.containsKey(key)) {
            return paramMap.get(key);
        }
        return defaultValue;
    }

    /**
     * @param key the key for the parameter you wish to retrieve.
     * @param defaultValue the default integer value to return if the key cannot be found.
     * @returns the parameter value as a int primitive.
     */
    public int get(final String key, final int defaultValue) {
        int value = defaultValue;
        if (has(key)) {
            try {
                // Values that are not numbers, such as a flag's "true", give the default. The
                // failure is only logged at debug level.
                value = Integer.parseInt(get(key));
            } catch (NumberFormatException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(INVALID_ARGUMENT + key + ".  Defaulting to " + defaultValue);
                }
            }
        }
        return value;
    }

    /**
     * @param key the key for the parameter you wish to retrieve.
     * @param defaultValue the default char value to return if the key cannot be found.
     * @returns the parameter value as a char primitive.
     */
    public char get(final String key, final char defaultValue) {
        final String value = get(key);
        if (value != null && value.length() > 0) {
            // Only the first character is used, so "abc" gives 'a'.
            return value.charAt(0);
        }
        return defaultValue;
    }

    /**
     * @param key the index for the parameter you wish to retrieve.
     * @returns the parameter value as a String object.
     */
    public String get(final int key) {
        return get(key, null);
    }

    /**
     * Get the args starting from the given arg, returns a new List based on the current list of arguments. Uses the size of the command to
     * determine the end of the list
     *
     * @param from the start of the args to get
     * @return a list of strings representing the args
     */
    private List<String> getArgs(final int from) {
        return getArgs(from, size());
    }

    /**
     * Get the remainder of the line from the given index.
     *
     * ie foo --bar=123 my string and
     *
     * getJoinedArgs(1) = "--bar=123 my string and" getJoinedArgs(3) = "my string and"
     *
     * @param from the index (1 based) to start from
     * @return a new string with the joined args
     */
    public String getJoinedArgs(final int from) {
        // If there is no line then join the args
        if (line == null) {
            return StringUtils.join(getArgs(from), " ");
        }

        // A space counts once if any character other than a space or dash appears anywhere after
        // it. Runs of spaces and spaces inside quotes each count. For "foo --bar=123 my string
        // and" with from 3, the spaces at 3 and 13 qualify, and the text after index 13, "my
        // string and", is returned. Returns null when no space qualifies.
        int countSpaces = 0;
        final char[] plainRaw = line.toCharArray();
        for (int i = 0; i < plainRaw.length; i++) {
            if (plainRaw[i] == ' ') { // Is a space
                boolean foundSpaceLeadingCharacters = false;

                // Looks like foo -d or foo --bar
                for (int j = i; j < plainRaw.length; j++) {
                    if (plainRaw[j] != ' ' && plainRaw[j] != '-') {
                        foundSpaceLeadingCharacters = true;
                        break;
                    }
                }

                // Must have some chars other than spaces and dashes after a space to qualify
                if (foundSpaceLeadingCharacters) {
                    countSpaces++;
                    if (countSpaces >= from - 1 && i < plainRaw.length) {
                        // We found the leading characters in the line from and can return
                        return line.substring(i + 1);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get the list of arguments from the 'from' argument until the 'to' argument. The range is inclusive of both the from and to arguments.
     *
     * ie use getArgs(1, 1) to get a list with the first argument from the line using 1 based arguments
     *
     * @param from The first argument to add to the new list.
     * @param to The last argument to add to the new list.
     * @return a list of strings.
     */
    private List<String> getArgs(final int from, final int to) {
        // Indexes are 1 based and the range is inclusive. A missing ordinal inside the range adds
        // null.
        if (from < 1) {
            throw new IllegalStateException("Slice range invalid, from must be greater than 1");
        }
        if (to > size()) {
            throw new IllegalStateException("Slice range invalid, to must be less than or equal to " + size());
        }
        final List<String> slice = new ArrayList<>();

        for (int i = from; i <= to; i++) {
            slice.add(get(i));
        }
        return slice;
    }

    /**
     * @param key the index for the parameter you wish to retrieve.
     * @param defaultValue the default String value to return if the paramater cannot be found.
     * @returns the parameter value as a String object, defaultValue if the parameter returns null.
     */
    public String get(final int key, final String defaultValue) {
        return get(String.valueOf(key), defaultValue);
    }

    /**
     * @param key the index for the parameter you wish to retrieve.
     * @param defaultValue the default int value to return if the parameter cannot be found.
     * @returns the parameter value as a int primitive.
     */
    public int get(final int key, final int defaultValue) {
        return get(String.valueOf(key), defaultValue);
    }

    /**
     * @param key the index for the parameter you wish to retrieve.
     * @param defaultValue the default char value to return if the parameter cannot be found.
     * @returns the parameter value as a char primitive.
     */
    public char get(final int key, final char defaultValue) {
        return get(String.valueOf(key), defaultValue);
    }

    /**
     * @param flag the flag to check.
     * @return true when the flag is on.
     */
    public boolean is(final String flag) {
        // Only true flags match, so "--x=1" makes has("x") true but is("x") false.
        return flags.contains(flag);
    }

    /**
     * @param key the index for the parameter you are expecting.
     * @throws CommandException with "Expected argument x not provided" if the parameter cannot be found.
     */
    public void expect(final int key) {
        expect(String.valueOf(key));
    }

    /**
     * @param key the parameter index you wish to check for existence.
     * @return true when the parameter exists.
     */
    public boolean has(final int key) {
        return has(String.valueOf(key));
    }

    /**
     * @param key the parameter you wish to check for existence.
     * @return true when the parameter exists.
     */
    public boolean has(final String key) {
        return paramMap.containsKey(key);
    }

    /**
     * @param key the parameter you are expecting.
     * @throws CommandException with "Expected argument x not provided" if the parameter cannot be found.
     */
    private void expect(final String key) {
        if (get(key) == null) {
            LOG.info("Usage : " + (cliClass != null ? cliClass.getName() : "") + " " + usage);
            throw new CommandException("Expected argument " + key + " not provided");
        }
    }

    /**
     * @return the number of parameters.
     */
    public int size() {
        // Counts ordered, named and flag entries together.
        return paramMap.size();
    }

    /**
     * @return true when there are no parameters.
     */
    public boolean isEmpty() {
        return paramMap.isEmpty();
    }

    /**
     * @return the string representation of the command.
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this).append("params", paramMap).append("flags", flags).toString();
    }

    /**
     * Command exception is a top level except for Command based command line operations.
     */
    public static class CommandException extends RuntimeException {

        /** The identifier for the serialisation version of this class. */
        private static final long serialVersionUID = -1800874753442819202L;

        /**
         * Constructor.
         * 
         * @param message The exception message.
         */
        public CommandException(final String message) {
            // Unchecked, so parse errors from the constructors propagate without a throws clause.
            super(message);
        }
    }

    /**
     * @return true if the line that was being read ended with a "\"
     */
    public boolean isPartialCommand() {
        return partialCommand;
    }
}
