/*
 * Drives ContextEngineManager in two ways: in this JVM through batch, reading results from the
 * captured com.jaldeza.context log, and in a child JVM started through main from the project
 * folder. Each in-process test writes a cwd_engine_conf.xml with a cache flag and a repository
 * folder into a home folder, and sets user.home to it before the manager is built. tearDown stops
 * the capture and restores user.home. Knowledge files come from src/main/config.
 */
package com.jaldeza.context.engine;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaldeza.context.common.cli.CommandLineException;
import com.jaldeza.context.common.lang.IoUtils;
import com.jaldeza.context.common.logging.LogCapture;
import com.jaldeza.context.common.logging.LogUtils;

import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The context shell on a file repository in a temporary folder (its settings in cwd_engine_conf.xml
 * in user.home), commands run through its own dispatch; the init commands in the shell started from
 * the project folder as the README says.
 */
public class ContextEngineManagerTest {

    private static final String IPHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 6_0 like Mac OS X) AppleWebKit/536.26 Mobile/10A5376e";
    private static final String N900 = "Mozilla/5.0 (X11; U; Linux armv7l; en-GB; rv:1.9.2b6pre) Gecko/20100318 Firefox/3.5 Maemo Browser 1.7.4.8 RX-51 N900";
    /**
     * Passed to show map and decompose-id; the expected output of show map includes device.model =
     * N900.
     */
    private static final String N900_ID = "1f56255b37d4b0cb80e946d9e8a127a7";
    /**
     * Absolute, so load commands work the same in this JVM and in the shell runs.
     */
    private static final String CONFIG = new File("src/main/config").getAbsolutePath();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final String userHome = System.getProperty("user.home");
    private LogCapture capture;
    private ContextEngineManager manager;

    private File home(boolean cacheEnabled) throws Exception {
        File home = folder.newFolder("home");
        // The cache flag and repository location are all the configuration these tests set; the
        // repository folder is inside the temporary folder, so it starts empty.
        Files.write(new File(home, "cwd_engine_conf.xml").toPath(), ("<configuration><cache><enabled>" + cacheEnabled
                + "</enabled></cache><repository><location>" + folder.newFolder("repository")
                + "</location></repository></configuration>").getBytes(StandardCharsets.UTF_8));
        return home;
    }

    private void start(boolean cacheEnabled) throws Exception {
        start(home(cacheEnabled));
    }

    private void start(File home) throws Exception {
        // Set before the manager is constructed, because the manager reads its settings from
        // user.home.
        System.setProperty("user.home", home.getPath());
        manager = new ContextEngineManager();
        // false makes command names case-sensitive.
        manager.setCommandNameCaseInsensitive(false);
        // Failing commands throw CommandLineException, which fails() depends on.
        manager.setThrowOnException(true);
        capture = LogUtils.captureLog("com.jaldeza.context");
    }

    @After
    public void tearDown() {
        if (capture != null) {
            capture.stop();
        }
        System.setProperty("user.home", userHome);
    }

    /** The output of the given command lines */
    private String run(String... lines) throws CommandLineException {
        // Only lines logged after this index belong to these commands; runs of spaces are
        // collapsed, so expected texts need not match column padding.
        int from = capture.toList().size();
        manager.batch(lines);
        List<String> output = capture.toList();
        return output.subList(from, output.size()).toString().replaceAll(" +", " ");
    }

    private void fails(String line, String message) {
        try {
            run(line);
            fail(line);
        } catch (CommandLineException e) {
            // Walks down to the innermost cause, whose message must contain the expected text.
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertTrue(cause.getMessage(), cause.getMessage().contains(message));
        }
    }

    private static void has(String output, String... texts) {
        for (String text : texts) {
            assertTrue(text + " in " + output, output.contains(text));
        }
    }

    private String file(String name) throws Exception {
        return new String(Files.readAllBytes(new File(folder.getRoot(), name).toPath()), StandardCharsets.UTF_8);
    }

    /** The output of the shell run by its main method from the project folder with the given arguments */
    private static String shell(File home, String... args) throws Exception {
        // The child JVM gets java.lang opened to unnamed modules and the Surefire test class path
        // when that property is set, otherwise this JVM's class path.
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-Duser.home=" + home, "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                ContextEngineManager.class.getName()));
        command.addAll(Arrays.asList(args));
        // Error output is merged into standard output, so the returned text holds both.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        return IoUtils.toString(process.getInputStream(), true).replaceAll(" +", " ");
    }

    @Test
    public void loadResolveReportAndMaintainThePersistentRepository() throws Exception {
        start(true);
        run("l " + CONFIG + "/knowledge.xml");
        // A resolution repeated three times still logs the N900 result; the percentages are
        // matched as the engine prints them.
        has(run("r " + IPHONE, "r --repeat=3 " + N900), "device.model 80% = iPhone 5", "User agent = " + N900 + ",",
                "device.model 50% = N900");
        File evidence = folder.newFile("evidence.txt");
        Files.write(evidence.toPath(), Arrays.asList("# user agents", IPHONE, N900), StandardCharsets.UTF_8);
        // Each run reads its user agents from the evidence file and writes the output file named
        // after this prefix in the temporary folder.
        String batch = "r --evidenceFileName=" + evidence + " --outputFileName=" + folder.getRoot() + "/";
        run(batch + "all.csv --mode=all --properties=device.model", batch + "accuracy.csv --properties=device.model",
                batch + "performance.csv --report=performance");
        has(file("all.csv") + file("accuracy.csv") + file("performance.csv"), ",iPhone 5," + IPHONE, ",N900," + N900,
                "1 hits,N900,", "User-agent for Apple iPhone 5,1,");
        // An evidence file with only its comment line still gives a performance report, with an
        // average of 0 milliseconds.
        Files.write(evidence.toPath(), Arrays.asList("# user agents"), StandardCharsets.UTF_8);
        run(batch + "empty.csv --report=performance");
        has(file("empty.csv"), "Average resolution time = 0 milliseconds");

        has(run("i", "I", "show-rules", "show-configuration", "show map " + N900_ID, "show bucket apple",
                "decompose-id " + N900_ID, "audit", "pvs --outputFileName=" + folder.getRoot() + "/pvs.txt"),
                "Context Count = 6", "[browser, device, os] aspects", "+ apple 1 rules",
                "= user-agent near mozilla/5.0 (iphone;", "Cache enabled = true", "contextMap = ", "device.model = N900", "nokia-n900", "f07b.. load /context.xml",
                "Property value similarity report written to");
        // context-report writes aspect-map-names.txt in the working directory, so the file is
        // deleted in finally.
        try {
            has(run("context-report"), "Aspect names written to aspect-map-names.txt");
            has(new String(Files.readAllBytes(new File("aspect-map-names.txt").toPath()), StandardCharsets.UTF_8),
                    "device: Nokia N900", "# of devices : 6");
        } finally {
            new File("aspect-map-names.txt").delete();
        }

        // With the repository resolver turned off, r N900 is answered by the user agent resolver
        // alone; the second toggle turns it back on before clear empties the repository.
        String output = run("flush-cache", "reassign-buckets", "c on", "c off", "z", "hibernate", "hibernate reset",
                "hibernate evict", "hibernate test", "toggle-flush-on-save", "ua", "toggle-repository", "r " + N900,
                "toggle-repository", "ua", "clear", "i");
        has(output, "Optimising database size", "Hibernate actions : display, evict, reset, test",
                "Clearing Hibernate statistics", "Clearing Hibernate Cache", "flush on save : true",
                "User Agent Resolver enabled : true", "Repository Resolver enabled : false", "browser.model 80% = Maemo Browser",
                "Context Count = 0");
        // This run only ever uses the persistent repository, so nothing in it mentions the
        // transient one.
        assertTrue(output, !output.contains("transient"));
        // After clear the repository has no root bucket, so resolving fails.
        fails("r " + N900, "Repository does not have a \"root\" bucket");
        // an empty repository still gives its report
        try {
            run("context-report");
            has(new String(Files.readAllBytes(new File("aspect-map-names.txt").toPath()), StandardCharsets.UTF_8),
                    "# of devices : 0");
        } finally {
            new File("aspect-map-names.txt").delete();
        }
    }

    @Test
    public void shellCommandsAndTheTransientRepository() throws Exception {
        start(false);
        run("l " + CONFIG + "/knowledge/context.xml");
        // t switches to the transient repository, which starts empty, so the next resolution
        // fails.
        has(run("r " + IPHONE, "t"), "= iPhone 5", "Switched to transient repository");
        fails("r " + IPHONE, "Repository does not have a");
        // a reload keeps the vocabulary that the file adds
        run("l " + CONFIG + "/knowledge/context.xml", "l " + CONFIG + "/knowledge.xml");
        // p switches back to the persistent repository and t to the transient one again; after the
        // reload both resolve.
        has(run("r " + N900, "p", "r " + IPHONE, "t", "r " + N900), "= N900", "Switched to persistent repository",
                "= iPhone 5", "Switched to transient repository");
        // Cache enabled = false comes from the configuration written by start(false).
        has(run("show-configuration", "show bucket apple", "hibernate test", "c on", "z", "i"), "Cache enabled = false",
                "Repository disabled", "+ apple 1 rules", "Statistics", "it cannot have it's database compressed",
                "it cannot have it'd database size optimised", "Context Count = 6");

        File batch = folder.newFile("batch.txt");
        Files.write(batch.toPath(), Arrays.asList("clear", "i"), StandardCharsets.UTF_8);
        // A one-shot server on fixed port 18610 accepts one connection, reads up to 100 bytes and
        // answers "remote answer", which the remote command logs; try-with-resources closes it
        // afterwards.
        try (ServerSocket server = new ServerSocket(18610)) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    socket.getInputStream().read(new byte[100]);
                    new PrintStream(socket.getOutputStream()).println("remote answer");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).start();
            // q comes last and logs the device database shutdown.
            has(run("?", "debug on com.jaldeza.context.engine.knowledge", "debug off com.jaldeza.context.engine.knowledge",
                    "batch " + batch, "h", "remote 18610 i", "p", "q"), "init-no-legacy", "Context Count = 0",
                    ") debug off com.jaldeza.context.engine.knowledge", "remote answer", "Shutting down device database");
        }
    }

    @Test
    public void initCommandsReadTheKnowledgeFoldersOfTheWorkingDirectory() throws Exception {
        File batch = folder.newFile("init.txt");
        // The batch mixes init, initb, repository switches and a resolution, then ends with q.
        Files.write(batch.toPath(), Arrays.asList("init-no-legacy", "initb", "t", "init", "initb", "r Mozilla/5.0 (Linux;"
                + " Android 4.2.2; GT-I9505 Build/JDQ39) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile"
                + " Safari/535.19", "p", "init", "i", "q"), StandardCharsets.UTF_8);
        // The child JVM inherits this working directory, so init reads the knowledge folders under
        // src/main/config by relative path, as the expected Loading lines show.
        String output = shell(home(true), "batch", batch.getPath());
        has(output, "Loading src/main/config/repository/provided/201304\n", "containing import ID \"generic\"",
                "Loading src/main/config/repository/provided\n", "os.model 50% = Android", "Context Count = 18");
        // Any stack trace in the child's merged output fails the test.
        assertTrue(output, !output.contains("Exception"));
    }

    @Test
    public void aRunFromArgumentsKeepsWhatItLoadedAndTheShellStartsWithTheRepositoryResolver() throws Exception {
        // One home with the cache disabled is shared by the child JVM and the in-process manager
        // below.
        File home = home(false);
        has(shell(home, "l", CONFIG + "/knowledge.xml"), "Context Count = 6");
        start(home);
        // The in-process manager sees the 6 contexts the child JVM loaded, so the load was kept in
        // the configured repository.
        has(run("i"), "Context Count = 6");
        // After toggle-repository a load and a resolution still log the N900 user agent.
        has(run("toggle-repository", "l " + CONFIG + "/knowledge/context.xml", "r " + N900), "User agent = " + N900);
    }
}
