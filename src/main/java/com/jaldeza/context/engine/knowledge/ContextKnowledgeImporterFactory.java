/*
 * Maps an importer name to an importer class and builds a new instance by reflection on each call,
 * so callers never share importer state.
 */
package com.jaldeza.context.engine.knowledge;

import java.util.HashMap;
import java.util.Map;

public class ContextKnowledgeImporterFactory {
    /**
     * Filled once in the static block and only read afterwards; lookup is by exact, case-sensitive
     * key.
     */
    private static final Map<String, Class<? extends ContextKnowledgeImporter>> IMPORTER_MAP = new HashMap<>();

    static {
        IMPORTER_MAP.put("context-knowledge", StandardContextKnowledgeImporter.class);
        IMPORTER_MAP.put("legacy", LegacyContextKnowledgeImporter.class);
        IMPORTER_MAP.put("bemoko", BemokoContextKnowledgeImporter.class);
    }

    public ContextKnowledgeImporter createInstance(String importerName) {
        final Class<? extends ContextKnowledgeImporter> clazz = IMPORTER_MAP.get(importerName);
        if (clazz != null) {
            try {
                // Needs a public no-argument constructor; Class.newInstance rethrows any exception
                // that constructor throws, checked ones included.
                return clazz.newInstance();
            } catch (InstantiationException e) {
                throw new IllegalStateException("Cannot create context knowledge importer named " + importerName, e);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot create context knowledge importer named " + importerName, e);
            }
        }
        // Reached for null or any name other than the three registered keys.
        throw new IllegalStateException("Cannot find context knowledge importer named " + importerName);
    }
}
