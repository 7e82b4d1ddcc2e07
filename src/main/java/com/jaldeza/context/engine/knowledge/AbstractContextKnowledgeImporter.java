/*
 * Builds context maps from a stream of XML events and saves each one to the repository in the
 * configuration by merging it. Events can be handed off to a handler registered under an element's
 * local name until that element closes. registerContext commits the previous map and opens a new
 * one. registerContextProperty and registerMatcher then fill the current map, or the bucket on top
 * of the bucket stack. A configuration must be set before commit, registerContext or
 * registerContextProperty is called, because they read it without a null check. Nested URIs are
 * resolved against the current configuration and passed to the loader.
 */
package com.jaldeza.context.engine.knowledge;

import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.engine.repository.domain.ContextMapRule;
import com.jaldeza.context.engine.repository.domain.ContextMapRuleBucket;
import com.jaldeza.context.engine.repository.domain.ContextMapRuleBucketRule;
import com.jaldeza.context.engine.repository.domain.HierarchicalAspect;
import com.jaldeza.context.engine.repository.domain.PersistableContextMap;
import com.jaldeza.context.engine.repository.domain.PersistableContextProperty;
import com.jaldeza.context.engine.repository.domain.matchers.EvidenceMatcher;
import com.jaldeza.context.engine.repository.exception.ContextRepositoryException;
import com.jaldeza.context.engine.repository.reports.EntityPlainTextReport;
import com.jaldeza.context.engine.vocabulary.PersistableContextPropertyDefinition;
import com.jaldeza.context.internal.api.mutable.MutableContextMetaData;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract {@link ContextKnowledgeImporter} implementation. This provides
 * utilities for loading and caching definitions etc.
 */
public abstract class AbstractContextKnowledgeImporter implements ContextKnowledgeImporter {
    /**
     * When registerContextProperty gets a null value together with this action, it removes the
     * property from the current map. A null value with any other action changes nothing.
     */
    protected static final String UNSET_ACTION = "unset";
    private static final Logger LOG = LoggerFactory.getLogger(AbstractContextKnowledgeImporter.class);
    /** Logging period in seconds for context map load. */
    private static final int LOAD_LOG_PERIOD = 5;
    /**
     * Maps whose count is below this value are always logged in verbose mode. So maps 1 to 19 are
     * logged, and after that logging falls back to once per LOAD_LOG_PERIOD.
     */
    private static final int CONTEXT_MAP_COUNT_BEFORE_LOG_SAMPLING_FILTER = 20;
    /**
     * matches() must cover the whole string, so the URI needs some text, then a directory of
     * exactly six digits, then a final segment ending in .xml. For example, base/123456/file.xml
     * yields the group 123456.
     */
    private static final Pattern UPDATE_MONTH_STAMP_PATTERN = Pattern.compile(".+/(\\d{6})/.+\\.xml");

    private ContextKnowledgeLoadConfiguration configuration;
    /**
     * Raised both by commit, for each attempt once a repository is set, and by registerContext,
     * for each device that has an id. reset sets it back to zero.
     */
    private int contextMapCount = 0;
    private int skipCount = 0;
    private boolean skipContextMap = false;
    private String currentAspectName;
    private HierarchicalAspect currentAspect;
    private PersistableContextMap currentContextMap;
    private final Deque<ContextMapRuleBucket> bucketStack = new ArrayDeque<ContextMapRuleBucket>();
    /**
     * Key is aspect name, a dot, then the local property name. reset clears it.
     */
    private final Map<String, PersistableContextPropertyDefinition> definitionCache = new HashMap<String, PersistableContextPropertyDefinition>();
    /**
     * Epoch seconds of the last sampled verbose log line. It is compared with LOAD_LOG_PERIOD.
     */
    private long lastSecondWhenContextMapWasSaved = 0L;
    private ContextKnowledgeLoader loader;
    private final Date start = new Date();
    /**
     * Non-null only while a delegated element is open. currentImportEventHandlerName holds the
     * local name whose end element closes it.
     */
    private ContextKnowledgeImportEventHandler currentImportEventHandler;
    private final Map<String, ContextKnowledgeImportEventHandler> importEventHandlers = new HashMap<String, ContextKnowledgeImportEventHandler>();
    private String currentImportEventHandlerName;
    private boolean bucketsDirty;

    public boolean isSkipContextMap() {
        return skipContextMap;
    }

    protected void register(String elementName, ContextKnowledgeImportEventHandler importEventHandler) {
        importEventHandlers.put(elementName, importEventHandler);
    }

    @Override
    public ContextKnowledgeImportEventHandler getDelegatedEventHandler(XMLEvent event) {
        // With no active handler, only a start element can pick one. A name with no registered
        // handler leaves both fields null, so null is returned.
        if (currentImportEventHandler == null) {
            if (event.getEventType() == XMLStreamConstants.START_ELEMENT) {
                currentImportEventHandlerName = event.asStartElement().getName().getLocalPart();
                currentImportEventHandler = importEventHandlers.get(event.asStartElement().getName().getLocalPart());
                if (currentImportEventHandler != null) {
                    LOG.debug("Using import event handler delegation : {}", currentImportEventHandler);
                    return currentImportEventHandler;
                } else {
                    currentImportEventHandlerName = null;
                }
            }
        } else if (event.getEventType() == XMLStreamConstants.END_ELEMENT &&
                event.asEndElement().getName().getLocalPart().equals(currentImportEventHandlerName)) {
            LOG.debug("Ending use of import event handler delegation : {}", currentImportEventHandler);
            currentImportEventHandler = null;
            return null;
        }

        // Every event in between, whatever its type, goes to the active handler.
        return currentImportEventHandler;
    }

    @Override
    public void commit() {
        commit(currentContextMap);
        // reset clears the counters and the definition cache but leaves currentContextMap pointing
        // at the map just committed.
        reset();
    }

    protected boolean commit(PersistableContextMap contextMap) {
        if (this.configuration.getRepository() == null) {
            return false;
        }
        // The count goes up before the max check, even for a null map. With max 3, the fourth call
        // returns false and merges nothing.
        contextMapCount++;
        // A max of zero or less means there is no limit.
        if (configuration.getMax() > 0 && contextMapCount > configuration.getMax()) {
            return false;
        }
        if (contextMap != null) {
            MutableContextMetaData metaData = (MutableContextMetaData) contextMap.getMetaData();
            // Add meta data.
            metaData.put("repository:importUri", getConfiguration().getUriAsString());
            // The map returned by the repository is used for all logging after this point, not the
            // one passed in.
            PersistableContextMap mergedContextMap = configuration.getRepository().merge(contextMap);
            // An id of 0 together with the string flag "true" in the metadata counts as merged
            // into an existing map. This is logged at info level even when verbose is off.
            if (mergedContextMap.getId() == 0 && "true".equals(mergedContextMap.getMetaData().get("repository:mergedIntoExisting"))) {
                LOG.info("{} Merged context map {}{}", String.format("%6d", contextMapCount),
                        mergedContextMap.getIdentifierPropertiesAsString(), getUriAsFromString());
            } else if (configuration.isVerbose()) {
                long currentPeriodLogInSeconds = System.currentTimeMillis() / 1000L;
                // Log every one of the first maps, then at most once per logging period
                if (contextMapCount < CONTEXT_MAP_COUNT_BEFORE_LOG_SAMPLING_FILTER || currentPeriodLogInSeconds - lastSecondWhenContextMapWasSaved >= LOAD_LOG_PERIOD) {
                    lastSecondWhenContextMapWasSaved = System.currentTimeMillis() / 1000L;
                    if (LOG.isInfoEnabled()) {
                        LOG.info(String.format("%6d", contextMapCount) + (skipCount > 0 ? String.format(" (%6d skipped)", skipCount) : "")
                                + " Loaded context map ID " + mergedContextMap.getId() + " with " + mergedContextMap.size() + " aspects" + getUriAsFromString());
                    }
                }
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("\n\n Committed context map \n" + new EntityPlainTextReport(mergedContextMap).toReportAsString() + "\n");
            }
        }
        return true;
    }

    protected String getUriAsFromString() {
        // Only the text after the last slash of the configured URI is kept. A URI with no slash
        // gives an empty name.
        return " from " + StringUtils.substringAfterLast(configuration.getUriAsString(), "/");
    }

    private String createAspectQualifiedLocalPropertyName(String aspectName, String localPropertyName) {
        return aspectName + "." + localPropertyName;
    }

    @Override
    public String getAttribute(StartElement se, String attributeName) {
        return getAttribute(se, attributeName, null);
    }

    @Override
    public String getAttribute(StartElement se, String attributeName, String defaultValue) {
        Attribute attribute = se.getAttributeByName(new QName(attributeName));
        if (attribute != null) {
            return attribute.getValue();
        }
        return defaultValue;
    }

    @Override
    public ContextKnowledgeLoader getLoader() {
        return loader;
    }

    @Override
    public void setLoader(ContextKnowledgeLoader contextKnowledgeLoader) {
        this.loader = contextKnowledgeLoader;
    }

    @Override
    public Date getStart() {
        return start;
    }

    protected void loadFromUri(Attribute uriAttribute, Attribute checksumAttribute) throws ContextRepositoryException, VocabularyException {
        if (uriAttribute != null) {
            loadFromUri(uriAttribute.getValue(), ((checksumAttribute != null) ? checksumAttribute.getValue() : null));
        }
    }

    protected void loadFromUri(String uri, String checksum) throws ContextRepositoryException, VocabularyException {
        ContextKnowledgeLoadConfigurationBuilder builder = new ContextKnowledgeLoadConfigurationBuilder(configuration).withEntryPoint(false).withUri(uri);
        if (checksum != null) {
            builder.withCheckSum(checksum);
        }
        // This local variable hides the field. From here on, this.configuration means the parent
        // load and configuration means the child.
        ContextKnowledgeLoadConfiguration configuration = builder.build();
        // Rewriting happens only when the parent URI is absolute and the child URI is not.
        if (this.configuration.isAbsoluteUri() && !configuration.isAbsoluteUri()) {
            String absoluteUri;
            if (this.configuration.getUriAsString().startsWith("http")) {
                // Only the protocol, host and any explicit port of the parent are kept.
                // URL.getPort returns -1 when no port is given, so no colon is added then. The
                // child URI is appended directly, so it acts as a path from the root.
                absoluteUri = this.configuration.getUrl().getProtocol() +
                        "://" + this.configuration.getUrl().getHost() + (this.configuration.getUrl().getPort() > 0 ? ":" + this.configuration.getUrl().getPort() : "") + uri;
            } else {
                // The parent's last path segment is replaced by a slash, or by nothing if the
                // child starts with one, and then the child is appended. For example, the parent
                // dir/root.xml with the child sub/a.xml becomes dir/sub/a.xml.
                absoluteUri = this.configuration.getUrlExternalForm().replaceAll("/([^/]+)$", uri.startsWith("/") ? "" : "/") + uri;
            }
            // The value returned here is not used. The effect comes from calling withUri on the
            // same builder, which is built again below.
            builder.withEntryPoint(false).withUri(absoluteUri).build();
            Matcher matcher = UPDATE_MONTH_STAMP_PATTERN.matcher(absoluteUri);
            if (matcher.matches()) {
                // The six-digit directory is parsed as a Long and stored as the month of the child
                // load.
                builder.withMonth(Long.valueOf(matcher.group(1)));
            }
        }
        // The child load runs with entry point set to false, so it is marked as not being the
        // top-level load.
        getLoader().load(builder.build());
    }

    /**
     * Commits the previous map before starting the next, and returns false once the count passes a
     * positive max. An element without an id marks the following content as skipped. Each device
     * with an id gets a new map.
     */
    protected boolean registerContext(StartElement startElement) {
        // This check comes before committing, so once the max has been passed the previous map is
        // not committed here either.
        if (configuration.getMax() > 0 && contextMapCount > configuration.getMax()) {
            return false;

        }
        // A null current map is still passed in, and commit counts it when a repository is set.
        commit(currentContextMap);
        currentContextMap = null;
        Attribute deviceIdAttribute = startElement.getAttributeByName(new QName("id"));
        String deviceId = null;
        if (deviceIdAttribute == null) {
            LOG.warn("Device ID not set on device node {}", contextMapCount);
        } else {
            deviceId = deviceIdAttribute.getValue();
        }
        // A device without an id leaves currentContextMap null. That makes registerContextProperty
        // add nothing until the next device.
        if (deviceId == null) {
            skipContextMap = true;
            skipCount++;
        } else {
            skipContextMap = false;
            contextMapCount++;
            currentContextMap = new PersistableContextMap();
        }
        return true;
    }

    protected void registerContextProperty(String aspectName, String localPropertyName, String value, String action) {
        LOG.debug("Registering context property {} = {} ; action = {}", localPropertyName, value, action);
        if (localPropertyName == null) {
            LOG.warn("Context property definition name is null");
            return;
        }

        String aspectQualifiedLocalPropertyName = createAspectQualifiedLocalPropertyName(aspectName, localPropertyName);
        // If the repository returns null, that null is stored, but a later get also returns null,
        // so the lookup runs again on every call.
        PersistableContextPropertyDefinition contextPropertyDefinition = definitionCache.get(aspectQualifiedLocalPropertyName);
        if (contextPropertyDefinition == null) {
            contextPropertyDefinition = configuration.getRepository().findPropertyDefinition(aspectName, localPropertyName);
            definitionCache.put(aspectQualifiedLocalPropertyName, contextPropertyDefinition);
        }
        // A null value only matters for the unset action. It removes the property from the current
        // map's aspect if it is there.
        if (value == null) {
            if (UNSET_ACTION.equals(action) && currentContextMap != null) {
                HierarchicalAspect aspect = currentContextMap.get(aspectName);
                if (aspect != null && aspect.containsKey(localPropertyName)) {
                    aspect.remove(localPropertyName);
                }
            }
        } else {
            PersistableContextProperty contextProperty = new PersistableContextProperty(contextPropertyDefinition);
            contextProperty.setValue(value);
            // The first value registered for a property wins, and later values for the same aspect
            // and property are ignored. Nothing is stored while the map is skipped.
            if (currentContextMap != null && !currentContextMap.hasProperty(aspectName, localPropertyName)) {
                LOG.debug("Adding new context property {} to {}", contextProperty, currentContextMap);
                currentContextMap.findOrCreate(aspectName).put(localPropertyName, contextProperty);
            }
        }
    }

    private void reset() {
        contextMapCount = 0;
        skipCount = 0;
        definitionCache.clear();
    }

    @Override
    public PersistableContextMap getCurrentContextMap() {
        return currentContextMap;
    }

    @Override
    public void registerMatcher(EvidenceMatcher evidenceMatcher) {
        // The bucket on top of the stack takes the rule. Only when no bucket is open does the rule
        // go straight onto the current map.
        ContextMapRuleBucket contextMapRuleBucket = getCurrentContextMapRuleBucket();
        if (contextMapRuleBucket != null) {
            LOG.debug("Registering matcher {} against {}", evidenceMatcher, contextMapRuleBucket);
            ContextMapRuleBucketRule contextMapRuleBucketRule = new ContextMapRuleBucketRule(evidenceMatcher);
            contextMapRuleBucket.addToBucketRules(contextMapRuleBucketRule);
        } else {
            // The assert runs only when assertions are enabled. Without them, a null current map
            // throws NullPointerException on the line that adds the rule.
            assert currentContextMap != null : "No current context map is set to register matcher";
            LOG.debug("Registering matcher {} against {}", evidenceMatcher, currentContextMap);
            ContextMapRule contextMapRule = new ContextMapRule(evidenceMatcher);
            currentContextMap.addToRules(contextMapRule);
        }
    }

    @Override
    public ContextMapRuleBucket getCurrentContextMapRuleBucket() {
        if (!bucketStack.isEmpty()) {
            // The head of the deque is the most recently pushed bucket, so nested buckets win over
            // enclosing ones.
            return bucketStack.peek();
        }
        return null;
    }

    @Override
    public ContextKnowledgeLoadConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public void setConfiguration(ContextKnowledgeLoadConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public int getContextMapCount() {
        return contextMapCount;
    }

    @Override
    public void setContextMapCount(int contextMapCount) {
        this.contextMapCount = contextMapCount;
    }

    private void incrementSkipCount() {
        skipCount++;
    }

    /**
     * Every call increments skipCount, including calls that pass false.
     */
    public void setSkipContextMap(boolean skipContextMap) {
        this.skipContextMap = skipContextMap;
        incrementSkipCount();
    }

    public void setCurrentContextMap(PersistableContextMap currentContextMap) {
        this.currentContextMap = currentContextMap;
    }

    /**
     * The live deque is returned rather than a copy, so pushes and pops by callers change what
     * getCurrentContextMapRuleBucket sees.
     */
    public Deque<ContextMapRuleBucket> getBucketStack() {
        return bucketStack;
    }

    public void setCurrentAspectName(String currentAspectName) {
        this.currentAspectName = currentAspectName;
    }

    public String getCurrentAspectName() {
        return currentAspectName;
    }

    public void setCurrentAspect(HierarchicalAspect currentAspect) {
        this.currentAspect = currentAspect;
    }

    public HierarchicalAspect getCurrentAspect() {
        return currentAspect;
    }

    public void setBucketsDirty(boolean bucketsDirty) {
        this.bucketsDirty = bucketsDirty;
    }

    @Override
    public boolean isBucketsDirty() {
        return bucketsDirty;
    }
}
