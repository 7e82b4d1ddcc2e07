/*
 * Runs the OData client ODataContextEngine against a ContextODataService that computes answers
 * with the same SimpleContextEngine, so each client answer can be compared with the engine's own.
 * client writes a cwd_client_conf.xml into a fresh temp folder, installs a context class loader
 * that finds that file first, optionally starts the service, and only then creates the client.
 * tearDown restores the original loader and stops a running service. Each test uses its own port,
 * so services from different tests don't collide.
 */
package com.jaldeza.context.odata.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaldeza.context.api.ContextMap;
import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.definition.ContextPropertyDefinition;
import com.jaldeza.context.api.definition.ContextPropertyType;
import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.api.resolution.EvidenceBuilder;
import com.jaldeza.context.engine.SimpleContextEngine;
import com.jaldeza.context.odata.client.api.ODataContextEngine;
import com.jaldeza.context.odata.service.ContextODataService;
import com.jaldeza.odata.client.api.exception.ODataClientException;
import com.jaldeza.odata.client.api.exception.ODataClientRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The OData client (with its ContextServiceClientConfiguration) against the stand-in context service, which computes its
 * answers with the project's engine. Each test reads its own cwd_client_conf.xml through the context class loader.
 */
public class ODataContextEngineTest {

    private static final String IPHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 12_2 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/12.1 Mobile/15E148 Safari/604.1";
    private static final String FIREFOX = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:109.0) Gecko/20100101 Firefox/115.0";

    /**
     * Built once for the class and shared by the service and the direct comparisons.
     */
    private static SimpleContextEngine engine;
    private ContextODataService service;
    /**
     * Captured per test instance, before client replaces the thread's loader, so tearDown can put
     * it back.
     */
    private final ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();

    @BeforeClass
    public static void createEngine() throws Exception {
        engine = ContextODataService.createEngine();
    }

    @After
    public void tearDown() {
        Thread.currentThread().setContextClassLoader(originalClassLoader);
        // service is null when no service was started or when a test already stopped it itself.
        if (service != null) {
            service.stop();
        }
    }

    private ODataContextEngine client(int port, boolean cacheEnabled, boolean startService) throws IOException {
        String serviceUri = "http://localhost:" + port + "/context.svc";
        File folder = Files.createTempDirectory("odata-client").toFile();
        try (Writer out = Files.newBufferedWriter(new File(folder, "cwd_client_conf.xml").toPath(), StandardCharsets.UTF_8)) {
            // CacheEnabled switches the client's cache. Both service items point at the same port.
            out.write("<Configuration><CacheEnabled>" + cacheEnabled + "</CacheEnabled>"
                    + "<Item path=\"/DiscoveryService\"><ServiceUri>http://localhost:" + port + "/discovery.svc</ServiceUri></Item>"
                    + "<Item path=\"/ContextService\"><ServiceUri>" + serviceUri + "</ServiceUri></Item></Configuration>");
        }
        // the folder's file comes before the one on the class path
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {folder.toURI().toURL()}, originalClassLoader) {
            @Override
            public URL getResource(String name) {
                // findResource looks only in the temp folder. Without this override the
                // parent-first getResource would return a cwd_client_conf.xml found on the test
                // class path.
                URL url = findResource(name);
                return url != null ? url : super.getResource(name);
            }
        });
        if (startService) {
            // The constructor binds the port, so a port already in use fails here with an
            // IOException.
            service = new ContextODataService(engine, URI.create(serviceUri));
            service.start();
        }
        return new ODataContextEngine();
    }

    /**
     * Compares aspect names, then property names per aspect, then values with equals. Failure
     * messages name the aspect or aspect.property.
     */
    private static void assertSameMap(ContextMap<?> expected, ContextMap<?> actual) {
        assertEquals(expected.keySet(), actual.keySet());
        for (String aspect : expected.keySet()) {
            assertEquals(aspect, expected.get(aspect).keySet(), actual.get(aspect).keySet());
            for (String property : expected.get(aspect).keySet()) {
                assertEquals(aspect + "." + property, expected.get(aspect).get(property), actual.get(aspect).get(property));
            }
        }
    }

    /**
     * Flattens each definition to "aspect.property:TYPE=default expression requires implies", so
     * the two vocabularies can be compared as ordered lists of strings.
     */
    private static List<String> definitions(ContextVocabulary vocabulary) {
        List<String> definitions = new ArrayList<>();
        for (ContextPropertyDefinition definition : vocabulary.getPropertyDefinitions()) {
            definitions.add(definition.getName().getAspectQualifiedName() + ":" + definition.getType() + "=" + definition.getDefaultValue()
                    + " " + definition.getExpression() + " " + definition.getRequires() + definition.getImplies());
        }
        return definitions;
    }

    @Test
    public void answersAsTheEngineDoes() throws Exception {
        ODataContextEngine client = client(18311, false, true);
        for (String userAgent : new String[] {IPHONE, FIREFOX}) {
            Evidence evidence = EvidenceBuilder.withUserAgent(userAgent);
            assertSameMap(engine.resolve(evidence), client.resolve(evidence));
        }
        assertEquals(engine.getVocabulary().getId(), client.getVocabulary().getId());
        assertEquals(definitions(engine.getVocabulary()), definitions(client.getVocabulary()));
        // Spaces and a percent sign check that the expression survives URL encoding on its way to
        // the service. The client returns a string, so the engine's result is compared through
        // String.valueOf.
        String expression = "'a b' + '%' == 'a b%' && 1 + 2 == 3";
        assertEquals(String.valueOf(engine.evaluateExpression(expression, ContextPropertyType.BOOLEAN)),
                client.evaluateExpression(expression, ContextPropertyType.BOOLEAN));
    }

    @Test
    public void repeatedResolveIsServedFromTheCache() throws Exception {
        // Cache on: after the service stops, a resolve with an equal but newly built evidence
        // still succeeds, so the client matches cached entries by evidence content.
        ODataContextEngine client = client(18312, true, true);
        Evidence evidence = EvidenceBuilder.withUserAgent(IPHONE);
        ContextMap<?> first = client.resolve(evidence);
        service.stop();
        // Cleared so tearDown does not stop the service a second time.
        service = null;
        assertSameMap(first, client.resolve(EvidenceBuilder.withUserAgent(IPHONE)));
    }

    @Test
    public void stoppedServiceIsRetriedThenReported() throws Exception {
        // No service is started, so each request fails to connect.
        ODataContextEngine client = client(18313, false, false);
        long start = System.currentTimeMillis();
        try {
            client.resolve(EvidenceBuilder.withUserAgent(FIREFOX));
            fail("resolved without a service");
        } catch (ODataClientRuntimeException e) {
            // three attempts with waits of 200 and 300 ms between them
            assertTrue(System.currentTimeMillis() - start >= 500);
            // The runtime exception wraps an ODataClientException, which in turn wraps the
            // connection's IOException.
            assertTrue(e.getCause() instanceof ODataClientException);
            assertTrue(e.getCause().getCause() instanceof IOException);
        }
    }
}
