package com.jaldeza.context.common.lang;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discover the container in which a class is located
 */
public class ClassContainer {

    private static final Logger LOG = LoggerFactory.getLogger(ClassContainer.class);

    /**
     * Discover the URL for the container of a single class
     *
     * @return The URI for the container
     * @throws ClassContainerDiscoveryException
     *                                             If discovery fails
     */
    public URI findUri(Class<?> clazz) throws ClassContainerDiscoveryException {

        // Class.getResource resolves a bare file name relative to the class's own package.
        String className = clazz.getName().substring(clazz.getName().lastIndexOf('.') + 1);
        String classFileName = className + ".class";

        URL resourceUrl = clazz.getResource(classFileName);
        if (resourceUrl == null) {
            throw new ClassContainerDiscoveryException("Cannot get resource URL for class " + classFileName);
        }
        String pathToThisClass = resourceUrl.toString();

        // Find the end of the container part of the URL
        int mark = pathToThisClass.indexOf('!') + 1;

        LOG.debug("Path to this class : {}", pathToThisClass);

        //Presume not in a jar and this is a file:// url (on windows is file:/ note)
        if (mark < 1) {
            return findNonJarContainer(clazz, pathToThisClass);
        }

        if (mark > 0) {
            // The prefix keeps the '!'. For example, "jar:file:/a/b.jar!/com/x/Y.class" gives
            // "jar:file:/a/b.jar!".
            String containerRootUrl = pathToThisClass.substring(0, mark);
            LOG.debug("Container root path : {}", containerRootUrl);

            try {
                return new URI(containerRootUrl);
            } catch (URISyntaxException e) {
                throw new ClassContainerDiscoveryException("Cannot create container URI from " + containerRootUrl, e);
            }
        }

        throw new ClassContainerDiscoveryException("Path " + pathToThisClass + " to " + clazz + " is not of the expected form.  mark = " + mark);
    }

    /**
     * This default always throws; subclasses override it to handle locations that are not
     * archives.
     */
    protected URI findNonJarContainer(Class<?> clazzToFindContainerFor, String pathToThisClass) throws ClassContainerDiscoveryException {
            throw new ClassContainerDiscoveryException("Cannot discover class container from non jar location " + pathToThisClass);
    }
}
