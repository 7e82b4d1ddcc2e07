/*
 * Contract for an importer driven one StAX XML event at a time through handle, exposing the
 * context map and rule bucket currently being built, its load configuration and loader, a start
 * time and a context-map counter.
 */
package com.jaldeza.context.engine.knowledge;

import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.engine.repository.domain.ContextMapRuleBucket;
import com.jaldeza.context.engine.repository.domain.PersistableContextMap;
import com.jaldeza.context.engine.repository.domain.matchers.EvidenceMatcher;
import com.jaldeza.context.engine.repository.exception.ContextRepositoryException;

import java.util.Date;

import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public interface ContextKnowledgeImporter {
    void commit();
    String getAttribute(StartElement startElement, String attributeName);
    /**
     * Overload that returns defaultValue instead of relying on the two-argument form's behaviour
     * for a missing attribute.
     */
    String getAttribute(StartElement startElement, String attributeName, String defaultValue);
    ContextKnowledgeLoadConfiguration getConfiguration();
    PersistableContextMap getCurrentContextMap();
    ContextMapRuleBucket getCurrentContextMapRuleBucket();
    /**
     * Returned handlers receive this importer as their first argument, so they can read and change
     * its current map, bucket and configuration.
     */
    ContextKnowledgeImportEventHandler getDelegatedEventHandler(XMLEvent event);
    ContextKnowledgeLoader getLoader();
    Date getStart();
    boolean handle(XMLEvent xmlEvent) throws ContextRepositoryException, VocabularyException;
    void registerMatcher(EvidenceMatcher evidenceMatcher);
    void setConfiguration(ContextKnowledgeLoadConfiguration configuration);
    void setLoader(ContextKnowledgeLoader loader);
    void setContextMapCount(int count);
    int getContextMapCount();
    boolean isBucketsDirty();
}
