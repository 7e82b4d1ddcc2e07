/*
 * Creates context vocabularies from URI strings and from already built vocabularies. A single
 * string is loaded into a DefaultMutableContextVocabulary through the ContextKnowledgeLoader, and
 * a single vocabulary is returned as given. With several arguments, each is loaded or taken as is
 * and merged into a ContextVocabularyMap whose first entry is the base. Any refreshable result is
 * refreshed before it is returned. The injected loader must be present before any string source is
 * loaded.
 */
package com.jaldeza.context.engine.vocabulary;

import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.engine.knowledge.ContextKnowledgeLoadConfiguration;
import com.jaldeza.context.engine.knowledge.ContextKnowledgeLoadConfigurationBuilder;
import com.jaldeza.context.engine.knowledge.ContextKnowledgeLoader;
import com.jaldeza.context.engine.repository.exception.ContextRepositoryException;
import com.jaldeza.context.internal.api.mutable.MutableContextVocabulary;
import com.jaldeza.context.internal.api.mutable.RefreshableContextVocabulary;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Vocabulary Factory for creating vocabularies
 */
public class ContextVocabularyFactory {
    private static final Logger LOG = LoggerFactory.getLogger(ContextVocabularyFactory.class);

    /**
     * Injected by Spring; this class has no setter for it.
     */
    @Autowired
    private ContextKnowledgeLoader contextKnowledgeLoader;

    /**
     * Will create a vocabulary from one or more uris (as string) or one or more ContextVocabularies will be returned.
     *
     * @param vocabularyId             a {@link String}
     * @param urisAsStringsOrVocabularies a vararg of URIs to load the vocabulary from
     * @return the loaded vocabulary
     * @throws ContextRepositoryException
     * @throws VocabularyException
     */
    public ContextVocabulary createVocabularyWithId(String vocabularyId, Object... urisAsStringsOrVocabularies) throws ContextRepositoryException, VocabularyException {
        // Passing no sources skips both branches of internalCreateVocabularyWithId,
        // createVocabularyMap returns null, and null comes back without a refresh.
        return refreshed(internalCreateVocabularyWithId(vocabularyId, urisAsStringsOrVocabularies));
    }


    /**
     * Will create a vocabulary from one or more uris (as string) or one or more ContextVocabularies will be returned.
     *
     * Deprecated: we recommend creating a vocabulary with a specific ID - use createVocabularyWithId!
     *
     * @param urisAsStringsOrVocabularies a vararg of URIs to load the vocabulary from
     * @return the loaded vocabulary
     * @throws ContextRepositoryException
     * @throws VocabularyException
     */
    @Deprecated
    public ContextVocabulary createVocabulary(Object... urisAsStringsOrVocabularies) throws ContextRepositoryException, VocabularyException {
        return createVocabularyWithId(null, urisAsStringsOrVocabularies);
    }


    private ContextVocabulary internalCreateVocabularyWithId(String vocabularyId, Object... urisAsStringsOrVocabularies) throws ContextRepositoryException, VocabularyException {
        LOG.debug("Creating vocabulary with ID {} from {}", vocabularyId, urisAsStringsOrVocabularies);

        // With exactly one source the given id applies only to a loaded URI; a vocabulary passed
        // in is returned unchanged and keeps its own id.
        if (urisAsStringsOrVocabularies.length == 1) {
            if (urisAsStringsOrVocabularies[0] instanceof String) {
                return createSingleVocabulary(vocabularyId, (String) urisAsStringsOrVocabularies[0]);
            } else if (urisAsStringsOrVocabularies[0] instanceof ContextVocabulary) {
                return (ContextVocabulary) urisAsStringsOrVocabularies[0];
            } else {
                throw new VocabularyException("A vocabulary can only be created from a URI as a String or a ContextVocabulary");
            }
        }

        List<ContextVocabulary> contextVocabularies = new ArrayList<ContextVocabulary>();
        for (Object uriAsStringOrVocabulary : urisAsStringsOrVocabularies) {
            if (uriAsStringOrVocabulary instanceof String) {
                try {
                    // In the multi-source path loaded vocabularies get a null id, so inside the
                    // map they are named by position.
                    contextVocabularies.add(createSingleVocabulary(null, (String) uriAsStringOrVocabulary));
                } catch (ContextRepositoryException e) {
                    // A load failure is logged and that source is skipped rather than aborting the
                    // whole call. For this one classpath location the warning is suppressed and
                    // only the trace entry remains. VocabularyException is not caught and still
                    // aborts.
                    if (!"classpath:cwd_engine_vocabulary_conf.xml".equals(uriAsStringOrVocabulary)) { // ignore
                        // 'default'
                        // classpath location
                        LOG.warn(e.getMessage() + "(" + uriAsStringOrVocabulary + ")");
                    }
                    LOG.trace("Cannot add vocabulary", e);
                }
            } else if (uriAsStringOrVocabulary instanceof ContextVocabulary) {
                contextVocabularies.add((ContextVocabulary) uriAsStringOrVocabulary);
            } else {
                throw new VocabularyException(
                        "A vocabulary can only be created from a collection of URIs as a Strings and ContextVocabularies");
            }
        }

        return createVocabularyMap(vocabularyId, contextVocabularies);
    }

    private ContextVocabularyMap createVocabularyMap(String vocabularyMapId, List<ContextVocabulary> contextVocabularies) throws VocabularyException {
        ContextVocabularyMap contextVocabularyMap = null;
        // Counts every vocabulary including the base, so with three sources lacking ids the second
        // is stored as "Context1" and the third as "Context2"; numbering follows list position, so
        // failed loads leave no gap.
        int vocabularyIdCount = 0;
        for (ContextVocabulary contextVocabulary : contextVocabularies) {
            if (contextVocabularyMap == null) {
                // The first vocabulary becomes the base of the map and receives the requested id;
                // if every source failed to load, null is returned.
                contextVocabularyMap = new ContextVocabularyMap(contextVocabulary, vocabularyMapId);
            } else {
                contextVocabularyMap.put(getVocabularyId(vocabularyIdCount, contextVocabulary), contextVocabulary);
            }
            vocabularyIdCount++;
        }
        return contextVocabularyMap;
    }

    private String getVocabularyId(int vocabularyId, ContextVocabulary contextVocabulary) {
        // Ids are used as given when present; only null ids fall back to the positional name.
        if (contextVocabulary.getId() == null) {
            return "Context" + vocabularyId;
        }
        return contextVocabulary.getId();
    }

    private ContextVocabulary createSingleVocabulary(String id, String uriAsString) throws ContextRepositoryException, VocabularyException {
        MutableContextVocabulary vocabulary = new DefaultMutableContextVocabulary(id);
        // The vocabulary is created empty with the given id, handed to the loader inside the
        // configuration, and returned after load completes.
        ContextKnowledgeLoadConfiguration loadConfiguration = new ContextKnowledgeLoadConfigurationBuilder(vocabulary).withUri(uriAsString).build();
        contextKnowledgeLoader.load(loadConfiguration);
        return vocabulary;
    }


    /**
     * @return default ContextVocabulary
     * @throws ContextRepositoryException
     * @throws VocabularyException
     */
    public ContextVocabulary createDefaultVocabulary() throws ContextRepositoryException, VocabularyException {
        // createVocabularyWithId already refreshes its result, so a refreshable default vocabulary
        // is refreshed a second time here.
        return refreshed(createVocabularyWithId("system", "classpath:com/jaldeza/context/engine/repository/config/vocabulary.xml"));
    }

    private ContextVocabulary refreshed(ContextVocabulary contextVocabulary) throws VocabularyException {
        // Vocabularies that are not RefreshableContextVocabulary, and null, pass through
        // unchanged.
        if (contextVocabulary instanceof RefreshableContextVocabulary) {
            ((RefreshableContextVocabulary) contextVocabulary).refresh();
        }
        return contextVocabulary;
    }

}
