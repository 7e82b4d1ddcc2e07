/*
 * Drives the repository manager against an in-memory repository that is set up before each test
 * and shut down after it. Most tests point the manager at a knowledge file under
 * src/test/resources and call execute. They then check the result by counting contexts or audits
 * inside a repository session, or by resolving evidence through a repository resolver built on the
 * loaded vocabulary. The load helper skips the manager and gives import IDs, a maximum or inline
 * content straight to the knowledge loader. The update-service test serves the same knowledge
 * directory over HTTP on a local port.
 */
package com.jaldeza.context.engine.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.api.resolution.EvidenceBuilder;
import com.jaldeza.context.engine.GenericContextMap;
import com.jaldeza.context.engine.knowledge.ContextKnowledgeLoadConfigurationBuilder;
import com.jaldeza.context.engine.knowledge.ContextKnowledgeLoader;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextRepositoryResolverConfiguration;
import com.jaldeza.context.engine.repository.exception.ContextRepositoryException;
import com.jaldeza.context.internal.api.mutable.MutableContextMap;
import com.jaldeza.context.update.service.KnowledgeUpdateService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The repository loader on an in-memory repository: each knowledge format, the import-ID filter and
 * maximum, the checksum skip, loads from the update service, and resolution after a load.
 */
public class ContextRepositoryManagerTest {

    private ContextRepositoryManager manager;
    private PersistentContextRepository repository;

    @Before
    public void setUp() {
        manager = new ContextRepositoryManager();
        manager.setRepositoryType("inmemory");
        // initManager must run after the type is set, because getRepository on the next line
        // returns the repository it creates; the cast expects the in-memory type to give a
        // PersistentContextRepository.
        manager.initManager();
        repository = (PersistentContextRepository) manager.getRepository();
    }

    @After
    public void tearDown() throws Exception {
        // The SHUTDOWN statement goes to the repository before the manager is destroyed, so each
        // test starts from a new repository in setUp.
        repository.execute("SHUTDOWN");
        manager.destroy();
    }

    private static String path(String name) {
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        return new File("src/test/resources/" + name).getAbsolutePath();
    }

    private void execute(String uri) throws Exception {
        // The URI is state on the manager, so each call replaces the previous URI before execute
        // reads it.
        manager.setUri(uri);
        manager.execute();
    }

    private void load(ContextKnowledgeLoadConfigurationBuilder builder) throws Exception {
        ContextKnowledgeLoader loader = manager.getApplicationContext().getBean(ContextKnowledgeLoader.class);
        // Initialisation is requested before every load, since these loads do not go through
        // execute.
        loader.initialiseRepositoryIfNotInitialised(repository);
        // Every build made this way gets the build ID "test".
        loader.load(builder.withBuildId("test").build());
    }

    private int count(final boolean audits) throws Exception {
        // The DAO and the statistics are read inside withSession, which runs the callable in a
        // repository session.
        return repository.withSession(new Callable<Integer>() {
            public Integer call() {
                // true counts audit records and false counts stored contexts.
                return audits ? repository.getAuditDao().list().size() : repository.getStatistics().getContextCount();
            }
        });
    }

    private MutableContextMap resolve(String userAgent) throws Exception {
        return resolve(new EvidenceBuilder().with(userAgent).build());
    }

    private MutableContextMap resolve(Evidence evidence) throws Exception {
        // Each call builds a new resolver and Spring context, so a resolution sees the repository
        // as it stands after the latest load.
        ContextRepositoryResolver resolver = new ContextRepositoryResolver(repository);
        resolver.setApplicationContext(new AnnotationConfigApplicationContext(BeansSdlContextRepositoryResolverConfiguration.class));
        // afterPropertiesSet is called by hand because Spring does not create this resolver, and
        // it must run after the application context is set.
        resolver.afterPropertiesSet();
        // The map starts empty over the repository's vocabulary, and enhance fills it from the
        // evidence.
        MutableContextMap contextMap = new GenericContextMap(repository.getVocabulary());
        resolver.enhance(contextMap, evidence);
        return contextMap;
    }

    @Test
    public void standardKnowledgeResolvesThroughItsBucket() throws Exception {
        execute(path("knowledge/standard.xml"));
        // The pixelRatio property exists only after the load, so this shows that the knowledge
        // file extended the vocabulary.
        assertNotNull(repository.getVocabulary().findPropertyDefinition("device", "pixelRatio"));
        MutableContextMap contextMap = resolve("Mozilla/5.0 (iPhone; CPU iPhone OS 6_0 like Mac OS X)");
        assertEquals("iPhone 5", contextMap.get("device").get("model"));
        assertEquals("Apple", contextMap.get("device").get("vendor"));
        // a near rule matches its own evidence, and a rule scan passes over evidence that lacks it
        execute(path("near.xml"));
        contextMap = resolve(new EvidenceBuilder().with("x-wap-profile", "http://example.org/profile.xml").build());
        assertEquals("Profiled", contextMap.get("device").get("model"));
        contextMap = resolve(new EvidenceBuilder().with("accept", "text/html").build());
        // Evidence that matches no rule leaves the device aspect absent, so get returns null.
        assertEquals(null, contextMap.get("device"));
    }

    @Test
    public void deviceKnowledgeResolvesWithParent() throws Exception {
        execute(path("knowledge/devices.xml"));
        MutableContextMap contextMap = resolve("Mozilla/5.0 (X11; Linux armv7l) Maemo Browser 1.7.4.8 RX-51 N900");
        assertEquals("N900", contextMap.get("device").get("model"));
        // The agent string does not contain "Nokia", so the vendor must come from the knowledge
        // rather than from the string; the test name says it comes through the parent.
        assertEquals("Nokia", contextMap.get("device").get("vendor"));
    }

    @Test
    public void wurflPatchResolvesWithFallBack() throws Exception {
        execute(path("knowledge/wurfl_patch.xml"));
        MutableContextMap contextMap = resolve("Mozilla/5.0 (Linux; U; Android 4.0.4; GT-I9300 Build/IMM76D)");
        assertEquals("Galaxy S III", contextMap.get("device").get("model"));
        assertEquals("Samsung", contextMap.get("device").get("vendor"));
    }

    @Test
    public void importIdFilterAndMaximumLimitTheDevices() throws Exception {
        load(new ContextKnowledgeLoadConfigurationBuilder(repository).withUri(path("knowledge/devices.xml")).withImportId("n95"));
        // Only the device with import ID n95 is stored, which gives one context.
        assertEquals(1, count(false));
        load(new ContextKnowledgeLoadConfigurationBuilder(repository).withUri(path("knowledge/standard.xml")).withImportId("n95"));
        // The standard file loaded with the same ID adds no context, so the count stays at 1.
        assertEquals(1, count(false));
        load(new ContextKnowledgeLoadConfigurationBuilder(repository).withUri(path("knowledge/wurfl_patch.xml")).withMax(1));
        // With a maximum of 1 the patch file adds one context, so the count becomes 2.
        assertEquals(2, count(false));
    }

    @Test
    public void importWithTheLastChecksumIsSkipped() throws Exception {
        execute(path("knowledge-index.xml"));
        // Audits are counted before the second run, so only the difference is asserted.
        int audits = count(true);
        assertEquals(3, count(false));
        execute(path("knowledge-index.xml"));
        // The second run of the same index has the same checksums, so the only new audit is the
        // one for the index itself.
        assertEquals("only the index is audited again", audits + 1, count(true));
    }

    @Test
    public void unknownRootElementFails() throws Exception {
        try {
            load(new ContextKnowledgeLoadConfigurationBuilder(repository).withContent("<devices/>"));
            // fail throws an AssertionError, not a ContextRepositoryException, so the catch below
            // does not swallow it.
            fail();
        } catch (ContextRepositoryException e) {
            // The format message is on the cause, which the ContextRepositoryException wraps.
            assertEquals("Context knowledge format not recognised for : devices", e.getCause().getMessage());
        }
    }

    @Test
    public void updateServiceIsLoadedOnceUntilItsReleaseChanges() throws Exception {
        // Port 0 is passed in, and the real port is always read back through getPort.
        KnowledgeUpdateService service = new KnowledgeUpdateService(0, new File("src/test/resources/knowledge"));
        service.start();
        try {
            execute("http://localhost:" + service.getPort());
            // The served knowledge directory yields seven contexts.
            assertEquals(7, count(false));
            int audits = count(true);
            execute("http://localhost:" + service.getPort());
            // An unchanged release adds no audit on the second run.
            assertEquals(audits, count(true));
            assertEquals("stub", repository.withSession(new Callable<String>() {
                public String call() {
                    // The latest audit has the build ID "stub", which comes through the service
                    // and not from the "test" ID used by load.
                    return repository.findLatestAudit().getBuildId();
                }
            }));
        } finally {
            // Stopping the service in finally releases the port even when an assertion fails.
            service.stop();
        }
    }

    @Test
    public void helpPrintsTheSyntax() {
        // System.out is swapped out to capture the output of main and restored in finally, so
        // later tests still print to the real stream.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes));
        try {
            ContextRepositoryManager.main(new String[] {"help"});
        } finally {
            System.setOut(out);
        }
        // Only checks that the output contains "Syntax:", not the full text.
        assertTrue(bytes.toString().contains("Syntax:"));
    }
}
