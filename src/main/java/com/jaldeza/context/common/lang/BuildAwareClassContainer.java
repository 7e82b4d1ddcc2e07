package com.jaldeza.context.common.lang;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Class container that also knows the build output folder (a plain class folder such as
 * target/classes): its root is the folder the class's package path starts in, so a manifest
 * resource META-INF/MANIFEST.MF there is found as it is in a jar.
 */
public class BuildAwareClassContainer extends ClassContainer {

    @Override
    protected URI findNonJarContainer(Class<?> clazzToFindContainerFor, String pathToThisClass) throws ClassContainerDiscoveryException {
        final String classPath = clazzToFindContainerFor.getName().replace('.', '/') + ".class";
        final String containerRootUrl = pathToThisClass.substring(0, pathToThisClass.length() - classPath.length() - 1);
        try {
            return new URI(containerRootUrl);
        } catch (URISyntaxException e) {
            throw new ClassContainerDiscoveryException("Cannot create container URI from " + containerRootUrl, e);
        }
    }
}
