package com.jaldeza.context.common.cli;

import com.jaldeza.context.common.lang.DateUtils;
import com.jaldeza.context.common.lang.IoUtils;
import com.jaldeza.context.common.lang.StringUtils;
import com.jaldeza.context.common.logging.DependencySafeLogger;
import com.jaldeza.context.common.logging.LogUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p/>
 * Base class allowing you to implement terminal application
 */
public class CommandLineInteraction {

    private static final int DEFAULT_LINE_LENGTH = 80;

    protected static final int ARGUMENT_INDEX_2 = 2;
    protected static final int ARGUMENT_INDEX_3 = 3;
    protected static final int ARGUMENT_INDEX_4 = 4;

    private static final DependencySafeLogger LOG = new DependencySafeLogger(CommandLineInteraction.class);

    private static final int DEFAULT_USER_INPUT_LENGTH = 64;
    private static final int DEFAULT_SERVER_WAIT_IN_MS = 100;
    private static final int DEFAULT_MAX_HISTORY_LENGTH = 50;
    private static final String DEFAULT_COMMAND_LINE_START = "\u001b[1mSDL > \u001b[0m";
    private static final int HELP_INDENT_WIDTH = 10;
    private static final String HELP_DISPLAY_FORMAT_USAGE = "%s\n";
    private static final String HELP_DISPLAY_FORMAT = "%-" + HELP_INDENT_WIDTH + "s - %s\n";

    /* thread-local print stream (this will be set if we call display in an interaction thread) */
    private static final ThreadLocal<PrintStream> OUT = new ThreadLocal<PrintStream>();

    private final Date dateCommandLineStarted = new Date();
    private final Map<String, CommandConfiguration> commands = new TreeMap<String, CommandConfiguration>();
    private final Terminal terminal;
    private boolean lineBuffering = false;
    private int numberOfCommands = 0;
    private boolean maskCharacters = false;
    private final ThreadLocal<Command> lastCommand = new ThreadLocal<Command>();
    private boolean commandNameCaseInsensitive = true;
    private int serverPort = 0;
    private ServerSocket serverSocket;
    private int serverWaitInMs = DEFAULT_SERVER_WAIT_IN_MS;
    private String commandLineStart = DEFAULT_COMMAND_LINE_START;
    private int lineLength = DEFAULT_LINE_LENGTH;
    private boolean throwOnException = false;
    private boolean debug = false;
    private String prependString = " ";
    private int maxHistoryLength = DEFAULT_MAX_HISTORY_LENGTH;
    private History history;
    private boolean displayHelpOnStartup = false;
    private boolean hasQuit = false;
    private String name = "cli";

    /**
     * Creates a command line interaction with debug off
     */
    public CommandLineInteraction() {
        this(false);
    }

    /**
     * Creates a command line interaction with specified debug on flag
     *
     * @param debug whether to enable debug logging or not
     */
    public CommandLineInteraction(boolean debug) {
        this.debug = debug;
        if (debug) {
            toggleDebugMode(new Command("debug on com.jaldeza.context.common.cli"));
        }
        terminal = Terminal.create();
        terminal.setLineBuffering(lineBuffering);

        try {
            init();
        } catch (CommandLineException e) {
            LOG.error("Cannot initialise " + this.getClass().getName(), e);
        }
    }

    /**
     * <p/>
     * Main interaction method for this class (will allow interactive typing of commands and will display results)
     *
     * @param args optional debug command and batch file for example -
     *             <code>com.jaldeza.context.common.cli.CommandLineInteraction debug /myBatch.txt</code>
     */
    public static void main(String[] args) {
        try {
            boolean debug = args.length > 0 && "debug".equals(args[0]);
            CommandLineInteraction cli = new CommandLineInteraction(debug);
            if (args.length > 1) {
                cli.batch(new Command(args));
            } else {
                cli.run();
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Adds new command to command line interaction (assumes this command handler - this is for backwards compatibility)
     *
     * @param usage
     * @param description
     * @param methodName
     * @throws com.jaldeza.context.common.cli.CommandLineException
     */
    protected void addCommand(String usage, String description, String methodName) throws CommandLineException {
        addCommand(usage, description, methodName, this);
    }

    /**
     * Adds new command to command line interaction (allows addition of a new command handler to handle the command)
     *
     * @param usage
     * @param description
     * @param methodName
     * @param commandHandler
     * @throws com.jaldeza.context.common.cli.CommandLineException
     */
    protected void addCommand(String usage, String description, String methodName,
                              Object commandHandler) throws CommandLineException {

        CommandConfiguration commandConfiguration = new CommandConfiguration();

        if (methodName != null) {
            try {
                commandConfiguration.setMethod(commandHandler.getClass().getMethod(methodName, Command.class));
            } catch (SecurityException e) {
                throw new CommandLineException(e);
            } catch (NoSuchMethodException e) {
                throw new CommandLineException(e);
            }
        }

        commandConfiguration.setUsage(usage);
        commandConfiguration.setDescription(description);
        commandConfiguration.setCommandHandler(commandHandler);

        commands.put(commandConfiguration.getName(), commandConfiguration);

        LOG.debug("Registering command " + methodName + " against \"" + commandConfiguration.getName() + "\" : " +
                "command count = " + commands.size());
    }

    /**
     * Initialise command line with help, batch, history, debug, remote and quit commands
     */
    protected void init() throws CommandLineException {
        LOG.trace("Executing command line init");

        try {
            addCommand("?", "Help", "displayHelp");
            addCommand("batch [filename]", "Run commands from specified batch file", "batch");
            addCommand("h [index]", "Show history of commands ,or if index is provided then re-execute that command",
                    "handleHistory");
            addCommand("debug [on|off|cli] <pattern>", "Enable or disable debug mode", "toggleDebugMode");
            addCommand("remote <port> command", "Send command to remote port", "doRemote");
            addCommand("q", "Quit", "quit");
        } catch (CommandLineException e) {
            LOG.error(e.getMessage(), e);
        } finally {
            history = new History(getName(), getMaxHistoryLength());
            initialiseCommandLineStart();
        }
    }

    /**
     * Asks a Y/N question with an optional two choices displayed
     *
     * @param line
     * @return
     * @throws java.io.IOException
     */
    protected boolean ask(String line) throws IOException {
        return ask(new String[] {line});
    }

    /**
     * Asks a Y/N question with an optional N choices displayed
     *
     * @param lines
     * @return
     * @throws java.io.IOException
     */
    protected boolean ask(String... lines) throws IOException {
        List<String> linesAsList = Arrays.asList(lines);
        int lastLineIndex = linesAsList.size() - 1;
        linesAsList.set(lastLineIndex, linesAsList.get(lastLineIndex) + " [n]o (default) or [y]es");
        String answer = getUserInput(linesAsList.toArray(new String[linesAsList.size()]));
        return "y".equalsIgnoreCase(answer);
    }

    /**
     * Display lines then assert true if expected (otherwise fail)
     *
     * @param line   to display
     * @param expect to assert
     */
    protected void assertTrue(String line, boolean expect) {
        assertTrue(new String[] {line}, expect);
    }

    /**
     * Display lines then assert true if expected (otherwise fail)
     *
     * @param lines  to display
     * @param expect to assert
     */
    private void assertTrue(String[] lines, boolean expect) {
        if (!expect) {
            display(lines);
            fail();
        }
    }

    /**
     * Run commands from batch file
     *
     * @param command
     * @throws com.jaldeza.context.common.cli.CommandLineException
     */
    public void batch(Command command) throws CommandLineException {
        String filename = command.get(2);
        try {
            batch(IoUtils.getLines(new File(filename)));
        } catch (IOException e) {
            LOG.error("Cannot read from batch file " + filename, e);
        }
    }

    /**
     * Run commands from supplied array of strings
     *
     * @throws com.jaldeza.context.common.cli.CommandLineException
     */
    public void batch(String... lines) throws CommandLineException {
        for (String line : lines) {
            handleCommand(new Command(line));
        }
    }

    /**
     * Close the terminal
     */
    private void close() {
        terminal.close();
    }

    /**
     * Display list of lines
     *
     * @param lines to display
     */
    private void display(List<String> lines) {
        display(lines.toArray(new String[lines.size()]));
    }

    /**
     * Display line with a header and footer horizontal line
     *
     * @param line
     */
    protected void display(String line) {
        display(line, true);
    }

    /**
     * Display line with an optional header and footer horizontal line
     *
     * @param line
     * @param spaced
     */
    protected void display(String line, boolean spaced) {
        display(new String[] {line}, spaced);
    }

    /**
     * Display line(s) with optional prepend string and a header and footer horizontal line
     *
     * @param lines to display
     */
    private void display(String[] lines) {
        display(lines, true);
    }

    /**
     * Display line with optional prepend string and optional header and footer horizontal line
     *
     * @param lines
     * @param spaced
     */
    private void display(String[] lines, boolean spaced) {
        if (spaced) {
            displaySpacedHorizontalLine();
        }
        for (String line : lines) {
            String fullLine = getPrependString() + line;
            if (OUT.get() != null) {
                OUT.get().println(fullLine);
                LOG.debug(fullLine);
            } else {
                LOG.info(fullLine);
            }
        }
        if (spaced) {
            displaySpacedHorizontalLine();
        }
    }

    /**
     * Display supplied string builder with header and footer horizontal line
     */
    protected void display(StringBuilder line) {
        display(line.toString(), true);
    }

    /**
     * Display empty line on a default print stream only
     */
    private void displayEmptyLine() {
        if (OUT.get() == null) {
            LOG.info("");
        }
    }

    /**
     * Display help for this command line interaction
     *
     * @param command
     */
    public void displayHelp(Command command) {
        List<String> lines = new ArrayList<String>();

        lines.add("Command Options are : ");

        for (String key : commands.keySet()) {
            CommandConfiguration commandConfiguration = commands.get(key);
            StringBuilder sb = new StringBuilder();
            Formatter formatter = new Formatter(sb);
            try {
                if (commandConfiguration.getUsage().length() < HELP_INDENT_WIDTH - 1) {
                    formatter.format(HELP_DISPLAY_FORMAT, commandConfiguration.getUsage(),
                            commandConfiguration.getDescription());
                } else {
                    formatter.format(HELP_DISPLAY_FORMAT_USAGE, commandConfiguration.getUsage());
                    formatter.format(HELP_DISPLAY_FORMAT, "", commandConfiguration.getDescription());
                }
                String[] parts = sb.toString().split("\n");
                Collections.addAll(lines, parts);
            } finally {
                formatter.close();
            }
        }

        display(lines);

        if (!command.isEmpty() && "?".equals(command.get(1))) {
            history.remove(command.getLine());
        }
    }

    /**
     * Handle history command
     *
     * @param command
     * @throws com.jaldeza.context.common.cli.CommandLineException
     */
    public void handleHistory(Command command) throws CommandLineException {
        history.remove(command.getLine());
        if (command.size() > 1) {
            String commandAsString = history.getHistory().get(command.get(2,
                    history.size()) - 1);
            display(commandAsString);
            batch(commandAsString);
        } else {
            display("History @ " + history.getFileName() + "");
            int i = 0;
            for (String commandAsString : history.getHistory()) {
                display(String.format("%4s) %s", String.valueOf(++i), commandAsString), false);
            }
            displayEmptyLine();
        }
    }

    /**
     * Display horizontal line
     */
    private void displayHorizontalLine() {
        if (OUT.get() == null) {
            LOG.info(StringUtils.repeat("-", DEFAULT_LINE_LENGTH - 1));
        }
    }

    protected String getNumberRangeAsString(int start, int end) {
        if (start == end) {
            return "Please only enter " + start;
        } else if (Math.abs(start - end) == 1) {
            return "Please enter either " + start + " or " + end;
        } else {
            return "Please enter a number between " + start + " and " + end;
        }
    }

    /**
     * Display horizontal line surrounded with spaces
     */
    private void displaySpacedHorizontalLine() {
        displayEmptyLine();
        displayHorizontalLine();
        displayEmptyLine();
    }

    /**
     * Display with name of this command line interaction
     */
    protected void displayWelcome() {
        display(this.getName() + " command line");
    }

    /**
     * Display error message
     *
     * @param message
     */
    protected void error(String message) {
        displayEmptyLine();
        LOG.error(message);
        displayEmptyLine();
    }

    /**
     * Handle failure by throwing an assertion error for now
     */
    private void fail() {
        throw new AssertionError();
    }

    /**
     * Handle fatal problems by throwing a runtime error (after logging the error)
     *
     * @param message
     * @param t
     */
    private void fatal(String message, Throwable t) {
        error(message);
        throw new RuntimeException(t);
    }

    /**
     * Handle fatal problems by throwing a runtime error (after logging the error)
     *
     * @param t
     */
    protected void fatal(Throwable t) {
        fatal(t.getMessage(), t);
    }

    /**
     * Get command from user
     *
     * @return
     * @throws java.io.IOException
     */
    private Command getCommand() throws IOException {
        return new Command(getUserInput(getCommandLineStart()));
    }

    /**
     * Get command from user (with additional optional messages displayed as supplied)
     *
     * @param lines
     * @return
     * @throws java.io.IOException
     */
    public Command getCommand(String... lines) throws IOException {
        return new Command(getUserInput(lines).split(" "));
    }

    /**
     * Get prompt string (defaults to "SDL > ")
     *
     * @return The command line start string
     */
    private String getCommandLineStart() {
        return commandLineStart;
    }

    /**
     * Set command line start string
     *
     * @param commandLineStart The command line start string to set
     */
    private void setCommandLineStart(String commandLineStart) {
        this.commandLineStart = commandLineStart;
    }

    /**
     * Get the map of commands
     *
     * @return The commands
     */
    public Map<String, CommandConfiguration> getCommands() {
        return commands;
    }

    /**
     * Returns the displayHelpOnStartup.
     *
     * @return the displayHelpOnStartup
     */
    public boolean getDisplayHelpOnStartup() {
        return displayHelpOnStartup;
    }

    /**
     * Sets the displayHelpOnStartup.
     *
     * @param displayHelpOnStartup the displayHelpOnStartup to set
     */
    public void setDisplayHelpOnStartup(boolean displayHelpOnStartup) {
        this.displayHelpOnStartup = displayHelpOnStartup;
    }

    /**
     * Returns he maximum length for a user input (allows excess)
     *
     * @return lineLength
     */
    public int getLineLength() {
        return lineLength;
    }

    /**
     * Sets user input length
     *
     * @param lineLength the length to set
     */
    public void setLineLength(int lineLength) {
        this.lineLength = lineLength;
    }

    /**
     * Get maximum history length
     *
     * @return Returns maxHistoryLength.
     */
    public int getMaxHistoryLength() {
        return maxHistoryLength;
    }

    /**
     * Sets maximum history length
     *
     * @param maxHistoryLength The maxHistoryLength to set.
     */
    public void setMaxHistoryLength(int maxHistoryLength) {
        this.maxHistoryLength = maxHistoryLength;
    }

    /**
     * Get name of this command line interaction
     *
     * @return Returns name.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets name of this command line interaction (will use name for log file and command line start)
     *
     * @param name The name to set.
     */
    public void setName(String name) {
        this.name = name;
        initialiseCommandLineStart();
    }

    /**
     * Gets prepend string to put before commands
     *
     * @return the prependString
     */
    private String getPrependString() {
        return prependString;
    }

    /**
     * Sets the prependString
     *
     * @param prependString the prependString to set
     */
    protected void setPrependString(String prependString) {
        this.prependString = prependString;
    }

    /**
     * Get string from user (will optionally wait until is pressed before completing)
     *
     * @param spaced wrap lines in horizontal spaces
     * @param lines  to display before getting user input
     * @return user input
     * @throws java.io.IOException
     */
    private String getUserInput(boolean spaced, String... lines) throws IOException {
        for (String line : lines) {
            if (!spaced && lines.length <= 1) {
                print(lines[0]);
            } else {
                display(line, spaced);
            }
        }
        if (lineBuffering) {
            return getUserInputWithLineBuffering();
        } else {
            return getUserInputWithCharacterBuffering();
        }
    }

    private String getUserInput(String... lines) throws IOException {
        return getUserInput(false, lines);
    }

    /**
     * Gets user input with default value
     *
     * @param defaultValue to use when no input given
     * @param line         to display before getting user input
     * @return user input or default value
     */
    public String getUserInputWithDefault(String defaultValue, String line) {
        return getUserInputWithDefault(defaultValue, new String[] {line});
    }

    /**
     * (Use this when commands are expected to contain sensitive data) Gets user input with default value
     *
     * @param defaultValue to use when no input given
     * @param line         to display before getting user input
     * @return user input or default value
     */
    public String getMaskedUserInputWithDefault(String defaultValue, String line) {
        setMaskCharacters(true);
        try {
            return getUserInputWithDefault(defaultValue, new String[] {line});
        } finally {
            setMaskCharacters(false);
        }
    }

    /**
     * Gets user input with default value
     *
     * @param defaultValue to use when no input is given
     * @param lines        to display before getting user input
     * @return user input or default value
     */
    private String getUserInputWithDefault(String defaultValue, String... lines) {
        try {
            String input = getUserInput(lines);
            return input.length() > 0 ? input : defaultValue;
        } catch (IOException e) {
            LOG.error("Exception retrieving value using default value " + defaultValue, e);
        }
        return defaultValue;
    }

    /**
     * Gets user input as integer
     *
     * @param lines to display before getting user input (last line is a prompt)
     * @return user input
     * @throws java.io.IOException
     */
    public int getUserInputAsInt(String... lines) throws IOException {
        return Integer.parseInt(getUserInput(lines));
    }

    /**
     * Gets key up until enter is pressed (interprets history navigation, back and quit keys)
     *
     * @throws java.io.IOException
     */
    private String getUserInputWithCharacterBuffering() throws IOException {

        StringBuilder sb = new StringBuilder(DEFAULT_USER_INPUT_LENGTH);
        CommandCharacter characterEntered = new CommandCharacter(terminal);
        int historyCursor = 0;

        LOG.trace("Getting characters");
        while (!characterEntered.isEnd()) {
            characterEntered = new CommandCharacter(terminal, getUserInputStream(), sb, maskCharacters);
            LOG.trace("Next character : " + characterEntered.getType() + " : " + characterEntered.toString());

            if (debug) {
                print(characterEntered.toDebugString());
            }

            if (characterEntered.isDisplay()) {
                sb.append(characterEntered.toString());
                continue;
            }

            boolean useHistory = false;
            switch (characterEntered.getType()) {
                case ARROW_UP:
                    if (history.goBack()) {
                        useHistory = true;
                    }
                    break;
                case ARROW_DOWN:
                    if (history.goForward()) {
                        useHistory = true;
                    } else {
                        resetLine();
                        sb = new StringBuilder(DEFAULT_USER_INPUT_LENGTH);
                    }
                    break;
                case BACK:
                    if (sb.length() > 0) {
                        sb.deleteCharAt(sb.length() - 1);
                    }
                    break;
                case QUIT:
                    sb = new StringBuilder("q");
                    break;
                default:
                    break;
            }

            if (useHistory) {
                LOG.debug("History position : " + historyCursor + " out of " + history.size() + "");
                String historyCommand = history.getCurrent();
                sb = new StringBuilder(historyCommand);
                resetLine();
                print(sb.toString());
            }

        }

        return sb.toString().trim();
    }

    private String getUserInputWithLineBuffering() throws IOException {
        InputStreamReader inputStreamReader = new InputStreamReader(getUserInputStream());
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(inputStreamReader);
            String line = reader.readLine();
            return line != null ? line.trim() : "";
        } finally {
            if (reader != null) {
                reader.close();
            }
            inputStreamReader.close();
        }
    }

    protected InputStream getUserInputStream() {
        return System.in;
    }

    /**
     * Handles command by validating and calling the method specified from subclass
     *
     * @param commandToHandle
     * @return true if the command line is to continue processing commands
     * @throws CommandLineException if a failure occurs
     */
    private boolean handleCommand(Command commandToHandle) throws CommandLineException {

        Command command = commandToHandle;
        // A partial command is continued only by lines of the same thread, e.g. not by a remote one.
        if (lastCommand.get() != null && lastCommand.get().isPartialCommand()) {
            command = lastCommand.get().append(command.getUnderlyingLine());
        }
        lastCommand.set(command);

        if (command.isPartialCommand()) {
            return true;
        }

        synchronized (this) {
            history.add(command.getLine());
            history.reset();
            numberOfCommands++;
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("Handling command : " + command.getLine());
        }

        String commandName = command.get(1, "?");
        if (commandNameCaseInsensitive) {
            commandName = commandName.toLowerCase();
        }
        CommandConfiguration commandConfiguration = commands.get(commandName);
        if (commandConfiguration == null) {
            display("\"" + commandName + "\" not recognised", false);
            commandConfiguration = commands.get("?");
        }
        if (commandConfiguration.getMethod() != null) {
            try {
                Object returnValue = commandConfiguration.getMethod().invoke(
                        commandConfiguration.getCommandHandler(), command);
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Return value for " + commandConfiguration.getMethod() + " : " + returnValue +
                            (returnValue != null ? " ; " + returnValue.getClass() : ""));
                }
                return !(Boolean.FALSE.equals(returnValue));
            } catch (IllegalArgumentException e) {
                if (throwOnException) {
                    throw new CommandLineException(e);
                }
                LOG.error(e.getMessage(), e);
            } catch (IllegalAccessException e) {
                if (throwOnException) {
                    throw new CommandLineException(e);
                }
                LOG.error(e.getMessage(), e);
            } catch (InvocationTargetException e) {
                if (throwOnException) {
                    throw new CommandLineException(e);
                }
                if (e.getCause() != null) {
                    LOG.error(e.getCause().getMessage(), e.getCause());
                } else {
                    LOG.error(e.getMessage(), e);
                }
            }
        }

        return true;
    }

    /**
     * Interacts with user
     */
    private void interact() {

        if (getDisplayHelpOnStartup()) {
            displayHelp(new Command(""));
        }

        Thread serverThread = null;
        final AtomicBoolean isServerActive = new AtomicBoolean(false);
        if (serverPort > 0) {
            try {
                serverSocket = new ServerSocket(serverPort, 0, InetAddress.getLoopbackAddress());
                final CommandLineInteraction commandLineInteraction = this;
                serverThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        isServerActive.set(true);
                        LOG.info(" Server starting up on port " + serverPort);
                        int maxConnections = 1;
                        try {
                            while (!Thread.currentThread().isInterrupted()) {
                                final AtomicInteger i = new AtomicInteger(0);
                                while (isServerActive.get()) {
                                    if (i.intValue() < maxConnections) {
                                        if (LOG.isDebugEnabled()) {
                                            LOG.debug("Accepting a new connection");
                                        }
                                        try {
                                            final Socket interactionSocket = serverSocket.accept();
                                            i.incrementAndGet();
                                            Thread interactionThread = new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        BufferedReader in =
                                                                new BufferedReader(
                                                                        new InputStreamReader(new DataInputStream(
                                                                                interactionSocket.getInputStream())));
                                                        PrintStream out = new PrintStream(
                                                                interactionSocket.getOutputStream());
                                                        String line = in.readLine();
                                                        LOG.info("(remote command) " + line);
                                                        if (line != null && line.length() > 0) {
                                                            commandLineInteraction.setOut(out);
                                                            try {
                                                                commandLineInteraction.run(line, true);
                                                            } finally {
                                                                commandLineInteraction.setOut(null);
                                                            }
                                                        }
                                                    } catch (IOException ioe) {
                                                        LOG.error("Failure whilst listening on socket", ioe);
                                                    } finally {
                                                        try {
                                                            interactionSocket.close();
                                                        } catch (IOException e) {
                                                            LOG.error("Failure whilst closing socket", e);
                                                        }
                                                    }
                                                    i.decrementAndGet();
                                                }
                                            });
                                            interactionThread.start();
                                        } catch (SocketException consumed) {
                                            LOG.debug("Socket exception ignored");
                                            LOG.trace("Exception context for \"Socket exception ignored\" DEBUG",
                                                    consumed);
                                        } catch (IOException e) {
                                            LOG.error("Failure whilst accepting socket", e);
                                            LOG.trace("Exception context for \"Failure whilst accepting socket\" ERROR",
                                                    e);
                                        }
                                    } else {
                                        if (LOG.isDebugEnabled()) {
                                            LOG.debug("Waiting for connection to become available");
                                        }
                                        Thread.sleep(serverWaitInMs);
                                    }
                                }
                                Thread.sleep(serverWaitInMs);
                            }
                        } catch (InterruptedException consumed) {
                            LOG.debug("Allowing thread to exit from InterruptedException");
                        }
                    }
                });
                serverThread.start();
            } catch (IOException e) {
                LOG.error("Could not listen on port " + serverPort);
                LOG.trace("Exception context for \"Could not listen on port\" ERROR", e);
            }
        }

        try {
            boolean more = true;
            while (more) {
                try {
                    more = handleCommand(getCommand());
                } catch (Exception e) {
                    LOG.error("Cannot process command", e);
                }
            }
        } finally {
            if (serverThread != null) {
                isServerActive.set(false);
                if (serverThread.isAlive()) {
                    LOG.info(" Closing server down");
                    if (serverSocket != null) {
                        try {
                            serverSocket.close();
                        } catch (IOException e) {
                            LOG.error("Failed to close interaction socket", e);
                        }
                    }
                    serverThread.interrupt();
                }
            }
        }

        close();
    }

    /**
     * Get non default print stream from thread local (this print stream will be used when calling display)
     *
     * @return PrintStream (or null for default)
     * @see java.lang.ThreadLocal#get()
     */
    protected PrintStream getOut() {
        return OUT.get();
    }

    /**
     * Set thread local print stream (this will then be used when calling display)
     *
     * @param out the out to set
     * @see java.lang.ThreadLocal#set(Object value)
     */
    private void setOut(PrintStream out) {
        OUT.set(out);
    }

    /**
     * Gets whether is thrown on failure of executing a command
     *
     * @return the throwOnException
     */
    public boolean isThrowOnException() {
        return throwOnException;
    }

    /**
     * Sets whether is thrown on failure of executing a command
     *
     * @param throwOnException the throwOnException to set
     */
    public void setThrowOnException(boolean throwOnException) {
        this.throwOnException = throwOnException;
    }

    /**
     * Quit the system
     *
     * @return boolean true only if the command line can continue (will always be false)
     */
    private boolean quit() {
        destroy();
        hasQuit = true;
        return false;
    }

    /**
     * Quit the system
     *
     * @param command
     * @return boolean just call quit()
     */
    public boolean quit(Command command) {
        history.remove(command.getLine());
        return quit();
    }

    /**
     * Does destroy on normal exiting
     */
    private void destroy() {
        destroy(false);
    }

    /**
     * Does destroy on exiting
     *
     * @param quiet - do not display the finishing up messages
     */
    private void destroy(boolean quiet) {
        if (!quiet) {
            display(toBoldString("Exiting ..."), false);
            display(numberOfCommands + " command"
                    + (numberOfCommands > 1 ? "s" : "")
                    + " ran in "
                    + (DateUtils.millisToPeriodAsString(System.currentTimeMillis()
                    - dateCommandLineStarted.getTime())), false);
            display("Saving history to " + history.getFileName(), false);
            history.save();
            displayEmptyLine();
        }
    }

    /**
     * Resets the current line in terminal after returning to display after displaying disabled for an initial period of
     * time
     */
    private void resetLine() {
        terminal.resetLine(getLineLength());
        print(getCommandLineStart());
    }

    /**
     * Runs interaction with use prompt - always loops until quit command is given or exiting is cancelled (if necessary)
     */
    public void run() {
        if (!hasQuit) {
            displayWelcome();
            interact();
        }
    }

    /**
     * Runs interaction for a specific command
     *
     * @param commandAsString
     */
    public void run(String commandAsString) {
        run(commandAsString, false);
    }

    /**
     * Runs interaction for a specific command
     *
     * @param commandAsString
     * @param quiet           - do not display the finishing up messages
     */
    private void run(String commandAsString, boolean quiet) {
        if (!quiet) {
            displayWelcome();
        }
        String trimmedCommandAsString = commandAsString.trim();
        if (trimmedCommandAsString.length() == 0) {
            interact();
        } else {
            try {
                handleCommand(new Command(trimmedCommandAsString));
                destroy(quiet);
            } catch (CommandLineException e) {
                LOG.error("Cannot run " + trimmedCommandAsString, e);
            }
        }
    }

    /**
     * Gets setting for debug
     *
     * @return debug
     */
    public boolean getDebug() {
        return debug;
    }

    /**
     * Sets setting for debug
     *
     * @param debug
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Initialise command line start with name of this command line interface
     */
    private void initialiseCommandLineStart() {
        setCommandLineStart(toBoldString("SDL " + getName() + " > "));
    }

    /**
     * Returns string with bold tags around it
     *
     * @param s to make bold
     * @return string with bold tags around it
     */
    protected String toBoldString(String s) {
        return "\u001b[1m" + s + "\u001b[0m";
    }

    /**
     * Returns string with bold red tags around it
     *
     * @param s to make red bold
     * @return string with bold red tags around it
     */
    protected String toBoldRedString(String s) {
        return "\u001b[1;31m" + s + "\u001b[0m";
    }

    /**
     * Returns string with bold green tags around it
     *
     * @param s to make green bold
     * @return string with bold green tags around it
     */
    protected String toBoldGreenString(String s) {
        return "\u001b[1;32m" + s + "\u001b[0m";
    }

    /**
     * Returns string with bold yellow tags around it
     *
     * @param s to make yellow bold
     * @return string with bold yellow tags around it
     */
    protected String toBoldYellowString(String s) {
        return "\u001b[1;33m" + s + "\u001b[0m";
    }

    /**
     * Returns string with bold blue tags around it
     *
     * @param s to make blue bold
     * @return string with bold blue tags around it
     */
    protected String toBoldBlueString(String s) {
        return "\u001b[1;34m" + s + "\u001b[0m";
    }

    /**
     * Get whether characters are to be masked on display
     *
     * @return true if is
     */
    public boolean getMaskCharacters() {
        return maskCharacters;
    }

    /**
     * Set whether characters are to be masked on display
     */
    protected void setMaskCharacters(boolean maskCharacters) {
        this.maskCharacters = maskCharacters;
    }

    /**
     * Switches debug mode on or off or sets it to CLI
     *
     * @param command
     */
    public void toggleDebugMode(Command command) {
        String pattern = command.get(3, "com.jaldeza.context.engine");
        String action = command.get(2, "on");

        if ("cli".equals(action)) {
            debug = true;
        } else if ("on".equals(action)) {
            LogUtils.increaseLogging(pattern);
        } else {
            LogUtils.decreaseLogging(pattern);
            debug = false;
        }
    }

    /**
     * Sends a command to a remote instance of this command line interface
     *
     * @param command
     * @throws java.io.IOException
     */
    public void doRemote(Command command) throws IOException {
        String response = sendRemoteCommand(Integer.parseInt(command.get(2)), command.getLine(3));
        display(response);
    }

    /**
     * Currently sends command to remote host <code>localhost</code>
     *
     * @param port
     * @param commandAsString
     * @return
     * @throws java.io.IOException
     */
    public String sendRemoteCommand(int port, String commandAsString) throws IOException {

        if (LOG.isDebugEnabled()) {
            LOG.debug("Sending remote command to port " + port + " : " + commandAsString);
        }

        StringBuilder sb = new StringBuilder();

        Socket client = null;
        PrintWriter out = null;
        BufferedReader in = null;

        String hostName = "localhost";

        try {
            client = new Socket(hostName, port);
            out = new PrintWriter(client.getOutputStream(), true);
            in = new BufferedReader(
                    new InputStreamReader(client.getInputStream()));

            out.println(commandAsString);

            // read all lines from this stream and save
            String line;
            try {
                while ((line = in.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } catch (IOException ioe) {
                LOG.error("Cannot read client input stream", ioe);
            }

        } finally {
            if (out != null) {
                out.close();
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                LOG.error("Cannot close client input stream", e);
            }
            try {
                if (client != null) {
                    client.close();
                }
            } catch (IOException e) {
                LOG.error("Cannot close client", e);
            }
        }

        return sb.toString();
    }

    /**
     * Check if command name case is to be ignored
     */
    public boolean isCommandNameCaseInsensitive() {
        return commandNameCaseInsensitive;
    }

    /**
     * Set whether command name case is to be ignored
     *
     * @param commandNameCaseInsensitive (true to ignore case)
     */
    public void setCommandNameCaseInsensitive(boolean commandNameCaseInsensitive) {
        this.commandNameCaseInsensitive = commandNameCaseInsensitive;
    }

    /**
     * Gets server port for server to listen on
     *
     * @return serverPort
     */
    public int getServerPort() {
        return serverPort;
    }

    /**
     * Sets server port for server to listen on (set this to zero for no server)
     *
     * @param serverPort
     */
    protected void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    /**
     * Gets server sleep time in ms
     *
     * @return serverWaitInMs
     */
    public int getServerWaitInMs() {
        return serverWaitInMs;
    }

    /**
     * Sets server sleep wait in milliseconds
     *
     * @param serverWaitInMs thread sleep waiting for connection to become available
     */
    protected void setServerWaitInMs(int serverWaitInMs) {
        this.serverWaitInMs = serverWaitInMs;
    }

    protected void print(String message) {
        System.out.print(message);
    }

}
