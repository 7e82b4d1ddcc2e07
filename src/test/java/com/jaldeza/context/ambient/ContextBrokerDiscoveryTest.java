/*
 * Checks broker discovery in two class loaders. In the test's own loader the configured broker is
 * AdfContextBroker, whose map gives vocabulary defaults outside a request and resolved values once
 * a processed claim store is made current. In a fresh loader that cannot see api.properties,
 * getBroker still returns an object, an EmptyContextBroker, whose getMap fails with a message
 * naming the missing file.
 */
package com.jaldeza.context.ambient;

import static com.jaldeza.context.ambient.ContextEngineClaimProcessorTest.PHONE;
import static com.jaldeza.context.ambient.ContextEngineClaimProcessorTest.requestWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaldeza.context.api.ContextBroker;
import com.jaldeza.context.api.ContextualDelivery;
import com.jaldeza.context.api.resolution.EvidenceBuilder;
import com.tridion.ambientdata.AmbientDataContext;
import com.tridion.ambientdata.claimstore.ClaimStore;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * ContextualDelivery finds its broker once per class loader through META-INF/sdl/context/api.properties.
 */
public class ContextBrokerDiscoveryTest {

    @Test
    public void configuredBrokerIsTheAdfBroker() throws Exception {
        ContextBroker broker = ContextualDelivery.getBroker();
        assertTrue(broker instanceof AdfContextBroker);
        assertTrue(broker.getVocabulary().keySet().contains("device"));
        // outside a request: the vocabulary defaults
        assertEquals("", broker.getMap().get("os").get("model"));
        // Even empty evidence resolves to a map that has a browser aspect.
        assertTrue(broker.getEngine().resolve(new EvidenceBuilder().build()).containsKey("browser"));

        ClaimStore claimStore = requestWith(PHONE);
        // The processor fills the store first, and only then is the store made current, so the
        // broker's map reads the resolved iPhone values.
        new ContextEngineClaimProcessor().onRequestStart(claimStore);
        AmbientDataContext.setCurrentClaimStore(claimStore);
        try {
            assertEquals("iOS", broker.getMap().get("os").get("model"));
        } finally {
            // Cleared in finally so later tests do not run inside this request.
            AmbientDataContext.setCurrentClaimStore(null);
        }
    }

    @Test
    public void withoutApiPropertiesTheBrokerReportsTheFailure() throws Exception {
        List<URL> classPath = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.add(new File(entry).toURI().toURL());
        }
        // The parent is the system loader's parent, so the project classes on the class path are
        // loaded again by this loader instead of being delegated, and this ContextualDelivery does
        // its own discovery.
        try (URLClassLoader loader = new URLClassLoader(classPath.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent()) {
            @Override
            public URL getResource(String name) {
                // Only this one resource name is hidden; every other resource resolves as usual.
                return "META-INF/sdl/context/api.properties".equals(name) ? null : super.getResource(name);
            }
        }) {
            // Reflection is needed because this ContextualDelivery is a different class from the
            // test's, so its result cannot be cast to the test's types.
            Object broker = loader.loadClass(ContextualDelivery.class.getName()).getMethod("getBroker").invoke(null);
            assertEquals("com.jaldeza.context.internal.EmptyContextBroker", broker.getClass().getName());
            try {
                broker.getClass().getMethod("getMap").invoke(broker);
                fail("map of a broker that was not found");
            } catch (InvocationTargetException e) {
                assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("api.properties not found"));
            }
        }
    }
}
