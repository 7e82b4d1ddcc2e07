/*
 * Runs CommandLineInteraction commands, such as help, history, debug levels and batch files typed
 * or named on the command line, and checks the log lines it writes through a LogCapture. Because
 * the history file lives under user.home, each test points user.home at a temporary folder and
 * restores it afterwards. Two tests cover helpers: a stopped capture gives the root logger its
 * appenders back, and Shell.exec reads an error output larger than a pipe.
 */
package com.jaldeza.context.common.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaldeza.context.common.logging.LogCapture;
import com.jaldeza.context.common.logging.LogUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

public class CommandLineInteractionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Saved in setUp and put back in tearDown, so other tests see the real home.
     */
    private String userHome;

    private LogCapture capture;

    @Before
    public void setUp() throws IOException {
        // The history file lives under user.home
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", folder.newFolder("home").getPath());
        // output() turns the captured lines into one string that the assertions search.
        capture = LogUtils.captureLog(CommandLineInteraction.class.getName());
    }

    @After
    public void tearDown() {
        capture.stop();
        System.setProperty("user.home", userHome);
    }

    private String output() {
        return capture.toList().toString();
    }

    private File batchFile() throws IOException {
        // The space in the name means a typed batch command has to quote the path, as
        // typedBatchRunsEveryLine does.
        File file = folder.newFile("my batch.txt");
        // A debug command and then h, so the batch output includes the history listing the debug
        // command.
        Files.write(file.toPath(), Arrays.asList("debug off com.jaldeza.context.test", "h"), StandardCharsets.UTF_8);
        return file;
    }

    @Test
    public void helpListsCommands() {
        new CommandLineInteraction().run("?");
        // The help lines are matched with their exact padding.
        assertTrue(output(), output().contains(" ?          - Help"));
        assertTrue(output(), output().contains(" batch [filename]"));
        assertTrue(output(), output().contains(" q          - Quit"));
    }

    @Test
    public void historyListsEarlierCommands() throws CommandLineException {
        new CommandLineInteraction().batch("debug off com.jaldeza.context.test", "h");
        // History entries are numbered from 1, written as three spaces, the number and ")".
        assertTrue(output(), output().contains("   1) debug off com.jaldeza.context.test"));
    }

    @Test
    public void debugOffStopsAtErrorAndDebugOnLeavesOff() throws CommandLineException {
        String pattern = "com.jaldeza.context.test.levels";
        try {
            new CommandLineInteraction().batch("debug off " + pattern, "debug off " + pattern, "debug off " + pattern);
            // 40000 is logback's ERROR level: repeated "debug off" leaves the logger there.
            assertEquals(40000, LogUtils.getLevel(pattern).getLevel());
            LogUtils.setLevelOff(pattern);
            // After the level was set to off, a single "debug on" is expected to give ERROR again.
            new CommandLineInteraction().batch("debug on " + pattern);
            assertEquals(40000, LogUtils.getLevel(pattern).getLevel());
        } finally {
            // In finally so the level set here does not carry into other tests even when an
            // assertion fails.
            LogUtils.setLevel(pattern, -1);
        }
    }

    @Test
    public void typedBatchRunsEveryLine() throws IOException {
        // Quoted because the batch file name contains a space.
        new CommandLineInteraction().run("batch \"" + batchFile().getPath() + "\"");
        // h, the second line, lists the first after the batch command itself
        assertTrue(output(), output().contains("   2) debug off com.jaldeza.context.test"));
    }

    @Test
    public void batchNamedOnCommandLineRunsEveryLine() throws IOException {
        // Here the batch runs without a typed batch command before it, so the debug line is
        // history entry 1.
        CommandLineInteraction.main(new String[] {"nodebug", batchFile().getPath()});
        assertTrue(output(), output().contains("   1) debug off com.jaldeza.context.test"));
    }

    @Test
    public void stoppedCaptureGivesTheAncestorsTheirAppendersBack() {
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
        ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(CommandLineInteraction.class);
        // While the capture runs the root logger has no appenders; after stop it has them again,
        // and the class logger has none of its own and stays additive.
        assertFalse(root.iteratorForAppenders().hasNext());
        capture.stop();
        assertTrue(root.iteratorForAppenders().hasNext());
        assertFalse(logger.iteratorForAppenders().hasNext());
        assertTrue(logger.isAdditive());
    }

    @Test(timeout = 20000)
    public void shellReadsAnErrorOutputLargerThanThePipe() throws Exception {
        // 200004 is the 200000 x characters plus the four letters of done, so the error output is
        // read in full and becomes part of the response; the timeout fails the test instead of
        // letting it hang.
        String response = Shell.exec("head -c 200000 /dev/zero | tr '\\0' x >&2; echo done");
        assertEquals(200004, response.length());
    }
}
