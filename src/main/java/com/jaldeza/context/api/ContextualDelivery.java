/*
 * Locates one ContextBroker for the whole process when the class loads and hands it out through
 * getBroker. The static BROKER field runs findBrokerWithFallback, which reads a properties
 * resource from the classpath, takes the broker class name under a fixed key and creates that
 * class through its no-argument constructor. When discovery throws
 * ContextBrokerDiscoveryException, the failure is logged and an EmptyContextBroker holding the
 * exception is used instead, so those failures do not stop class loading.
 */
package com.jaldeza.context.api;

import com.jaldeza.context.api.exception.ContextBrokerDiscoveryException;
import com.jaldeza.context.internal.EmptyContextBroker;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ContextualDelivery {

    private static final Logger LOG = LoggerFactory.getLogger(ContextualDelivery.class);

    private static final String BROKER_CLASS_NAME = "context.api.brokerClassName";

    private static final String API_PROPERTIES_FILE_NAME = "META-INF/sdl/context/api.properties";

    /**
     * Set once during class loading; every getBroker call returns this same instance.
     */
    private static final ContextBroker BROKER = findBrokerWithFallback();

    private static ContextBroker findBrokerWithFallback() {
        try {
            return findBroker();
        } catch (final ContextBrokerDiscoveryException e) {
            LOG.warn("An error occurred during finding the context broker with fallback ", e);
            // The cause is kept inside the fallback broker rather than rethrown.
            return new EmptyContextBroker(e);
        }
    }

    private static ContextBroker findBroker() throws ContextBrokerDiscoveryException {
        final InputStream inputStream = ContextualDelivery.class.getClassLoader().getResourceAsStream(API_PROPERTIES_FILE_NAME);
        if (inputStream == null) {
            throw new ContextBrokerDiscoveryException(API_PROPERTIES_FILE_NAME + " not found on classpath");
        }

        final Properties properties = new Properties();
        try {
            properties.load(inputStream);
            final String brokerClassName = properties.getProperty(BROKER_CLASS_NAME);
            if (brokerClassName == null) {
                throw new ContextBrokerDiscoveryException("No broker class name found in " + API_PROPERTIES_FILE_NAME);
            }
            try {
                // The named class needs a no-argument constructor, and asSubclass checks that it
                // is a ContextBroker before an instance is made.
                return (ContextBroker) Class.forName(brokerClassName).asSubclass(ContextBroker.class).newInstance();
            } catch (final InstantiationException e) {
                throw new ContextBrokerDiscoveryException(e);
            } catch (final IllegalAccessException e) {
                throw new ContextBrokerDiscoveryException(e);
            } catch (final ClassNotFoundException e) {
                throw new ContextBrokerDiscoveryException(e);
            }
        } catch (final IOException e) {
            throw new ContextBrokerDiscoveryException(e);
        } finally {
            // Runs whether loading succeeded or failed; a close failure is only logged at debug
            // level and does not change the result or exception.
            try {
                inputStream.close();
            } catch (final IOException e) {
                LOG.debug("Could not close " + API_PROPERTIES_FILE_NAME, e);
            }
        }
    }

    private ContextualDelivery() {
    }

    public static ContextBroker getBroker() {
        return BROKER;
    }


}
