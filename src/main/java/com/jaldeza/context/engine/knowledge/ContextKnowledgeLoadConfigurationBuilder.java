package com.jaldeza.context.engine.knowledge;

import com.jaldeza.context.engine.repository.ContextRepository;
import com.jaldeza.context.internal.api.mutable.MutableContextVocabulary;

import java.util.HashMap;
import java.util.Map;

/**
 * The context load configuration builder.
 * 
 */
public class ContextKnowledgeLoadConfigurationBuilder {

    /**
     * The configuration being built.
     */
    private ContextKnowledgeLoadConfiguration configuration;

    /**
     * Constructs the context load configuration builder with given
     * contextVocabulary.
     * 
     * @param contextVocabulary
     *            context vocabulary
     */
    public ContextKnowledgeLoadConfigurationBuilder(MutableContextVocabulary contextVocabulary) {
        // The repository stays null until withRepository is called.
        this.configuration = new ContextKnowledgeLoadConfiguration();
        configuration.setContextVocabulary(contextVocabulary);
    }

    /**
     * Constructs the context load configuration builder with given
     * contextRepository.
     * 
     * @param contextRepository
     *            context repository
     */
    public ContextKnowledgeLoadConfigurationBuilder(ContextRepository contextRepository) {
        this.configuration = new ContextKnowledgeLoadConfiguration();
        configuration.setRepository(contextRepository);
    }

    /**
     * Constructs the context load configuration builder with given
     * configurationToCopy.
     * 
     * @param configurationToCopy
     *            context knowledge load configuration
     */
    public ContextKnowledgeLoadConfigurationBuilder(ContextKnowledgeLoadConfiguration configurationToCopy) {
        // Works on a copy: headers are duplicated but the repository and vocabulary are shared.
        // The source must already have a build ID, or clone throws.
        this.configuration = configurationToCopy.clone();
    }

    /**
     * Builds the built context load configuration.
     * 
     * @return configuration configuration
     */
    public ContextKnowledgeLoadConfiguration build() {
        // Null headers become an empty map so that users of the result need no null check. Every
        // call returns the same instance, so later with... calls also change a configuration that
        // has already been built.
        if (configuration.getHeaders() == null) {
            configuration.setHeaders(new HashMap<String, String>());
        }

        return configuration;
    }

    /**
     * Sets context repository to the built context load configuration.
     * 
     * @param contextRepository
     *            context repository
     * @return this context load configuration builder
     */
    public ContextKnowledgeLoadConfigurationBuilder withRepository(ContextRepository contextRepository) {
        configuration.setRepository(contextRepository);
        return this;
    }

    /**
     * Sets string content to the built context load configuration.
     * 
     * @param content
     *            String content
     * @return this context load configuration builder
     */
    public ContextKnowledgeLoadConfigurationBuilder withContent(String content) {
        configuration.setContent(content);
        return this;
    }

    /**
     * Sets uri.
     * 
     * @param uriAsString
     *            uri as String
     * @return this context load configuration builder
     */
    public ContextKnowledgeLoadConfigurationBuilder withUri(String uriAsString) {
        configuration.setUriAsString(uriAsString);
        return this;
    }

    /**
     * Sets max to the built context load configuration.
     * 
     * @param max
     *            max
     * @return this context load configuration builder
     */
    public ContextKnowledgeLoadConfigurationBuilder withMax(int max) {
        configuration.setMax(max);
        return this;
    }

    /**
     * Sets verbose to false to the built context load configuration.
     * 
     * @return this context load configuration builder
     */
    public ContextKnowledgeLoadConfigurationBuilder withoutVerbosity() {
        configuration.setVerbose(false);
        return this;
    }

    /**
     * Sets headers to the built context load configuration.
     * 
     * @param headers
     *            headers
     * @return this context load configuration builder
     */
    public ContextKnowledgeLoadConfigurationBuilder withHeaders(Map<String, String> headers) {
        // The map is stored as given, not copied. Null is allowed here because build replaces it.
        configuration.setHeaders(headers);
        return this;
    }

    /**
     * Sets buildId to the built context load configuration.
     * 
     * @param buildId
     *            buildId
     * @return this context load configuration builder
     */
    public ContextKnowledgeLoadConfigurationBuilder withBuildId(String buildId) {
        // Null or "0" throws IllegalStateException immediately.
        configuration.setBuildId(buildId);
        return this;
    }

    /**
     * Sets importId to the built context load configuration.
     * 
     * @param importId
     *            importId
     * @return this context load configuration builder
     */
    public ContextKnowledgeLoadConfigurationBuilder withImportId(String importId) {
        // Stored as the import ID filter, which is matched as a substring rather than as an exact
        // ID.
        configuration.setImportIdMatch(importId);
        return this;
    }

    /**
     * Sets entry point to the built context load configuration.
     * @param entryPoint entry point
     * @return this context load configuration builder
     */
    public ContextKnowledgeLoadConfigurationBuilder withEntryPoint(boolean entryPoint) {
        configuration.setEntryPoint(entryPoint);
        return this;
    }

    
    /**
     * Sets month value.
     * @param month month
     * @return this context load configuration builder
     */
    public ContextKnowledgeLoadConfigurationBuilder withMonth(long month) {
        configuration.setMonth(month);
        return this;
    }

    /**
     * Sets updateFrom value.
     * @param updateFrom update from
     * @return this context load configuration builder
     */
    public ContextKnowledgeLoadConfigurationBuilder withUpdateFrom(long updateFrom) {
        configuration.setUpdateFrom(updateFrom);
        return this;
    }
    
    /**
     * Sets checkSum value.
     * @param checkSum check sum
     * @return this context load configuration builder
     */
    public ContextKnowledgeLoadConfigurationBuilder withCheckSum(String checkSum) {
        // An empty string throws IllegalStateException. Null clears the checksum.
        configuration.setChecksum(checkSum);
        return this;
    }
    
    /**
     * Sets containsImports value.
     * @param containsImports true if it contains imports, false otherwise
     * @return this context load configuration builder
     */
    public ContextKnowledgeLoadConfigurationBuilder withContainsImports(boolean containsImports) {
        configuration.setContainsImports(containsImports);
        return this;
    }

    /**
     * Sets repositoryReleaseId value.
     * @param repositoryReleaseId repositoryReleaseId
     * @return this context load configuration builder
     */
    public ContextKnowledgeLoadConfigurationBuilder withRepositoryReleaseId(String repositoryReleaseId) {
        configuration.setRepositoryReleaseId(repositoryReleaseId);
        return this;
    }
}
