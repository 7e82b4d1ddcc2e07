/*
 * Builds a ModuleMeta for the module that holds a given class. A ClassContainer resolves the class
 * to its container URI, and ManifestModuleMeta reads that container's manifest. A discovery
 * failure or a manifest failure is logged and answered with one shared UnknownModuleMeta, so
 * neither of these two failures reaches the caller.
 */
package com.jaldeza.context.common.module;

import com.jaldeza.context.common.lang.ClassContainer;
import com.jaldeza.context.common.lang.ClassContainerDiscoveryException;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModuleMetas {

    private static final Logger LOG = LoggerFactory.getLogger(ModuleMetas.class);

    private static final String BUILD_AWARE_CLASS_CONTAINER = "com.jaldeza.context.common.lang.BuildAwareClassContainer";

    private static final ClassContainer CLASS_CONTAINER = findClassContainer();

    private static final ModuleMeta UNKNOWN_MODULE_META = new UnknownModuleMeta();

    /**
     * The build-aware container is loaded by name, so this code runs whether or not that class is
     * on the classpath. If it cannot be found, created or accessed, the plain ClassContainer is
     * used instead.
     */
    private static ClassContainer findClassContainer() {
        try {
            Class<ClassContainer> clazz = (Class<ClassContainer>)Class.forName(BUILD_AWARE_CLASS_CONTAINER);
            return clazz.newInstance();
        } catch (ClassNotFoundException e) {
            LOG.trace("Class " + BUILD_AWARE_CLASS_CONTAINER + " is not available", e);
        } catch (InstantiationException e) {
            LOG.trace("Class " + BUILD_AWARE_CLASS_CONTAINER + " can not be instantiated", e);
        } catch (IllegalAccessException e) {
            LOG.trace("Access issue with class " + BUILD_AWARE_CLASS_CONTAINER, e);
        }
        return new ClassContainer();
    }

    private ModuleMetas() {
    }

    /**
     * With no argument, describes the module that contains ModuleMetas itself.
     */
    public static ModuleMeta newModuleMeta() {
        return newModuleMeta(ModuleMetas.class);
    }

    /**
     * Uses the object's runtime class, so a subclass living in another module reports that module.
     */
    public static ModuleMeta newModuleMeta(Object object) {
        return newModuleMeta(object.getClass());
    }

    public static ModuleMeta newModuleMeta(Class<?> clazz) {
        URI classContainerUri;
        try {
            classContainerUri = CLASS_CONTAINER.findUri(clazz);
        } catch (ClassContainerDiscoveryException e) {
            LOG.warn("Cannot get class container for class " + clazz, e);
            return UNKNOWN_MODULE_META;
        }
        try {
            return new ManifestModuleMeta(classContainerUri);
        } catch (ModuleMetaException e) {
            LOG.warn("Cannot get module meta data for class " + clazz, e);
            return UNKNOWN_MODULE_META;
        }
    }

}
