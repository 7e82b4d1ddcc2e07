/*
 * Reads a knowledge document one StAX event at a time and turns it into vocabulary definitions,
 * context maps with aspects and property values, and a tree of rule buckets. handle is the entry
 * point: start elements either switch the mode fields (top-level element, aspect-level element,
 * open metadata) or load an aspect, property, bucket or trust. Character events build up text in a
 * buffer, and end elements first store any buffered metadata text and then let endElement commit
 * context maps or pop buckets. A property is read according to the mode fields set by the most
 * recently opened elements. When the configuration has a repository, objects are found, created,
 * merged or saved through it; otherwise they are built in memory.
 */
package com.jaldeza.context.engine.knowledge;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.jaldeza.context.Constants;
import com.jaldeza.context.api.definition.ContextPropertyName;
import com.jaldeza.context.api.definition.ContextPropertyType;
import com.jaldeza.context.api.definition.GenericContextPropertyName;
import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.common.lang.EnumUtils;
import com.jaldeza.context.engine.knowledge.exceptions.OutOfExpressionTrustRangeError;
import com.jaldeza.context.engine.repository.domain.ContextMapRuleBucket;
import com.jaldeza.context.engine.repository.domain.HierarchicalAspect;
import com.jaldeza.context.engine.repository.domain.PersistableContextMap;
import com.jaldeza.context.engine.repository.domain.PersistableContextProperty;
import com.jaldeza.context.engine.repository.exception.ContextRepositoryException;
import com.jaldeza.context.engine.vocabulary.PersistableContextPropertyDefinition;
import com.jaldeza.context.internal.api.mutable.MutableContextMetaData;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps per-document parsing state in fields, so one instance follows one stream in order and is
 * not meant to be shared between concurrent parses.
 */
public class StandardContextKnowledgeImporter extends AbstractContextKnowledgeImporter {

    private static final Logger LOG = LoggerFactory.getLogger(StandardContextKnowledgeImporter.class);

    /**
     * Set only when a buckets, contexts or vocabulary element starts and not reset when it closes,
     * so it holds the last of these opened; aspect and property elements branch on it.
     */
    private TopLevelElement topLevelElement = TopLevelElement.UNSET;

    /**
     * Set when a parent or properties element starts and not reset when it closes; it decides
     * whether a property value in a context is the aspect's own value or an inherited parent
     * value.
     */
    private AspectLevelElement aspectLevelElement = AspectLevelElement.UNSET;

    /**
     * Non-null from a meta start element until its end element; while set, every start element is
     * taken as a metadata property name instead of being dispatched.
     */
    private MutableContextMetaData currentMetaData;

    /**
     * Local name of the metadata child element currently open; it is cleared once that element's
     * text has been stored.
     */
    private String currentMetaDataPropertyName;

    /**
     * Stays null until the first non-whitespace text arrives, and is reset to null at each end
     * element that had text.
     */
    private StringBuilder characterBuffer;

    /**
     * Knowledge import is interested in the top level element currently being processed.
     */
    private enum TopLevelElement {
        BUCKET,
        CONTEXTS,
        UNSET,
        VOCABULARY
    }

    /**
     * Knowledge is interested in elements within aspect.
     */
    private enum AspectLevelElement {
        PARENT,
        PROPERTIES,
        UNSET
    }

    /**
     * Handlers for the rules and filters elements are registered with the base importer under
     * those element names.
     */
    public StandardContextKnowledgeImporter() {
        register("rules", new EvidenceRulesImportEventHandler());
        register("filters", new EvidenceFiltersImportEventHandler());
    }

    /**
     * Returns false only when a context element closes, standard contexts are to be imported and
     * commit reports failure; every other end element gives true, which handle passes back to its
     * caller.
     */
    @SuppressWarnings("unchecked")
    private boolean endElement(EndElement endElement) {

        boolean result = true;

        final String localPart = endElement.getName().getLocalPart();
        if ("context".equals(localPart)) {

            if (getConfiguration().shouldImportStandardContexts()) {

                if (!commit(getCurrentContextMap())) {
                    result = false;
                }
            }

            // Cleared whether or not the map was committed, so the next context element starts
            // from a new map.
            setCurrentContextMap(null);
        } else if ("bucket".equals(localPart)) {

            // Undoes the push made by loadBucket, so the enclosing bucket is on top again for its
            // later children and trust elements.
            ContextMapRuleBucket poppedBucket = getBucketStack().pop();
            assert (poppedBucket != null) : "Child bucket should have been popped from stack";
        } else if ("meta".equals(localPart)) {

            this.currentMetaData = null;
            this.currentMetaDataPropertyName = null;
        } else if ("buckets".equals(localPart)) {

            // Pops the root pushed when buckets started; the asserts run only when the JVM has
            // assertions enabled.
            ContextMapRuleBucket poppedBucket = getBucketStack().pop();
            assert (poppedBucket != null) : "Root should have been popped from stack";
            assert (getBucketStack().isEmpty()) : "Bucket stack should be zero after buckets element closes";

            // Any buckets added since the last flush should be persisted
            saveBucket(poppedBucket);
        }

        return result;
    }

    /**
     * Builds a bucket from its name and optional tuning attributes; absent attributes leave the
     * bucket's own defaults. Integer.parseInt throws NumberFormatException on non-numeric text,
     * and Boolean.parseBoolean gives true only for "true" in any case, so trieMatch="yes" gives
     * false.
     */
    private void loadBucket(final StartElement startElement) {

        final String bucketName = getAttribute(startElement, "name");
        if (bucketName == null) {
            LOG.warn("Bucket is invalid, no name specified");
        } else {

            ContextMapRuleBucket bucket = new ContextMapRuleBucket(bucketName);

            String acceptableMatchDistanceAsString = getAttribute(startElement, "acceptableMatchDistance");
            if (acceptableMatchDistanceAsString != null) {
                bucket.setAcceptableMatchDistance(Integer.parseInt(acceptableMatchDistanceAsString));
            }

            String maxMatchNotFoundBetterCountAsString = getAttribute(startElement, "maxMatchNotFoundBetterCount");
            if (maxMatchNotFoundBetterCountAsString != null) {
                bucket.setMaxMatchNotFoundBetterCount(Integer.parseInt(maxMatchNotFoundBetterCountAsString));
            }

            String trieMatchAsString = getAttribute(startElement, "trieMatch");
            if (trieMatchAsString != null) {
                bucket.setTrieMatch(Boolean.parseBoolean(trieMatchAsString));
            }

            String levensteinDistanceScanAsString = getAttribute(startElement, "levensteinDistanceScan");
            if (levensteinDistanceScanAsString != null) {
                bucket.setLevensteinDistanceScan(Boolean.parseBoolean(levensteinDistanceScanAsString));
            }

            // The bucket on top of the stack is the root or the enclosing bucket, so nesting in
            // the document becomes nesting in the tree.
            ContextMapRuleBucket currentBucket = getBucketStack().peek();
            currentBucket.addToBuckets(bucket);

            // Pushed so nested bucket and trust elements attach to this bucket until its end
            // element pops it.
            getBucketStack().push(bucket);
            saveBucket(bucket);
        }
    }

    /**
     * In vocabulary mode a property with a type becomes a definition added to the vocabulary; in
     * contexts mode its value goes on the current aspect, as an own value under properties or as a
     * parent value under parent. Without a current aspect name the property is only logged and
     * skipped.
     */
    private void loadProperty(final StartElement startElement) throws VocabularyException {

        String name = getAttribute(startElement, "name");
        if (getCurrentAspectName() == null) {
            LOG.warn("Property {} is not defined within an aspect", name);
        } else {

            ContextPropertyName naming =
                new GenericContextPropertyName(getCurrentAspectName(), name);

            switch (topLevelElement) {
                case VOCABULARY:

                    String typeName = getAttribute(startElement, "type");
                    if (typeName == null) {
                        LOG.warn("Property type not specified for {}", naming.getAspectQualifiedName());
                    } else {

                        final String identifierAsString =
                            getAttribute(startElement, "identifier");

                        final String expression = getAttribute(startElement, "expression");
                        final String expressionTrustAsString = getAttribute(startElement, "expressionTrust");
                        // Checked before any definition is created, so an out-of-range trust
                        // aborts this property and the import with an error.
                        int expressionTrust = extractExpressionTrust(expressionTrustAsString);

                        String defaultValue = getAttribute(startElement, "default");
                        String requiresValue = getAttribute(startElement, "requires");
                        String impliesValue = getAttribute(startElement, "implies");

                        PersistableContextPropertyDefinition propertyDefinition = createPropertyDefinition(
                            getCurrentAspectName(), name, typeName, identifierAsString, expression,
                            expressionTrust, defaultValue);

                        fillRequiresImpliesAndPutToVocabulary(propertyDefinition, requiresValue, impliesValue);
                    }
                    break;
                case CONTEXTS:

                    String value = getAttribute(startElement, "value");
                    if (value == null) {
                        LOG.warn("Property value not specified for {}", naming.getAspectQualifiedName());
                    } else {

                        switch (aspectLevelElement) {
                            case PROPERTIES:

                                String trustAsString = getAttribute(startElement, "trust");
                                // Stays null when the attribute is absent and is passed on as
                                // null; non-numeric text throws NumberFormatException.
                                Integer trust = null;
                                if (trustAsString != null) {
                                    trust = Integer.parseInt(trustAsString);
                                }
                                setPropertyValue(getCurrentAspect(), name, value, false, trust);
                                break;
                            case PARENT:

                                setPropertyValue(getCurrentAspect(), name, value, true);
                                break;
                            default:

                                LOG.warn("Property value ignored since not expected aspect level element {}",
                                    aspectLevelElement);
                                break;
                        }
                    }
                    break;
                default:

                    LOG.warn("Property name ignored since not expected top level element {}",
                        topLevelElement);
                    break;
            }
        }
    }

    /**
     * A null definition, which createPropertyDefinition returns for an unknown type, is skipped
     * without error; the vocabulary receives the definition only when the configuration has one.
     */
    private void fillRequiresImpliesAndPutToVocabulary(PersistableContextPropertyDefinition propertyDefinition,
        String requiresValue, String impliesValue) throws VocabularyException {

        if (propertyDefinition != null) {
            populatePropertyDefinitionRequiresImplies(propertyDefinition, requiresValue, impliesValue);

            if (getConfiguration().getContextVocabulary() != null) {
                getConfiguration().getContextVocabulary().put(propertyDefinition);
            }
        }
    }

    /**
     * A missing attribute counts as 0 and still goes through the same range check against the MIN
     * and MAX constants; non-numeric text throws NumberFormatException before the check.
     */
    private int extractExpressionTrust(String expressionTrustAsString) {
        int expressionTrust = (expressionTrustAsString != null) ? Integer.parseInt(expressionTrustAsString) : 0;
        if (expressionTrust < Constants.Default.MIN_EXPRESSION_TRUST || expressionTrust > Constants.Default.MAX_EXPRESSION_TRUST) {
            throw new OutOfExpressionTrustRangeError("Expression trust should be in range [0..100], given expressionTrust " + expressionTrust);
        }
        return expressionTrust;
    }

    /**
     * handle calls this only when the bucket stack is not empty, so the trust goes on the
     * innermost open bucket, or on the root when it sits directly under buckets. For example,
     * aspect="a" value="80" inside bucket b calls b.putTrust("a", 80).
     */
    private void registerBucketTrust(final StartElement startElement) {

        ContextMapRuleBucket currentBucket = getBucketStack().peek();
        String aspectName = getAttribute(startElement, "aspect");
        String trustAsString = getAttribute(startElement, "value");
        if (aspectName == null || trustAsString == null) {
            LOG.warn("aspect and trust attributes must be set in trust element");
        } else {
            LOG.debug("Setting trust for aspect {} of bucket {} to {}", aspectName, currentBucket.getName(),
                trustAsString);

            currentBucket.putTrust(aspectName, Integer.parseInt(trustAsString));
        }
    }

    /**
     * The name is stored before it is checked, so an aspect without a name leaves the current
     * aspect name null and the properties that follow are skipped with warnings. In contexts mode
     * the aspect is created on the current context map, so it relies on an enclosing context
     * element.
     */
    private void loadAspect(final StartElement startElement) {

        setCurrentAspectName(getAttribute(startElement, "name"));
        if (getCurrentAspectName() == null) {
            LOG.warn("Aspect is invalid, no name specified");
        } else {

            LOG.debug("Processing within aspect {}", getCurrentAspectName());
            switch (topLevelElement) {
                case VOCABULARY:

                    // Only the repository records aspect definitions; without one this has no
                    // effect.
                    createAspectDefinition(getCurrentAspectName());
                    break;
                case CONTEXTS:

                    setCurrentAspect(createAspect(getCurrentContextMap(), getCurrentAspectName()));

                    String inheritAs = getAttribute(startElement, "inheritAs");
                    if (inheritAs != null) {
                        getCurrentAspect().setInheritAs(inheritAs);
                    }

                    String trustedInheritAsProperties = getAttribute(startElement, "trustedInheritAsProperties");
                    if (trustedInheritAsProperties != null) {
                        getCurrentAspect().setTrustedInheritAsPropertiesAsString(trustedInheritAsProperties);
                    }
                    break;
                default:
                    LOG.warn("Aspect " + getCurrentAspectName() + " ignored since not expected in top level element " + topLevelElement);
                    break;
            }
        }
    }

    /**
     * Returns the endElement result for end elements and true for every other event; exceptions
     * from repository or vocabulary calls propagate to the caller.
     */
    @Override
    public boolean handle(XMLEvent event) throws ContextRepositoryException, VocabularyException {

        switch (event.getEventType()) {
            case XMLEvent.START_ELEMENT:

                final StartElement startElement = event.asStartElement();
                final String localPart = startElement.getName().getLocalPart();

                // Checked before the element names, so inside meta even a trust child is read as
                // metadata. For example, <meta><trust>5</trust></meta> sets the property name to
                // trust, buffers "5", and the trust end element calls setTrust(5) instead of
                // reaching the bucket trust branch.
                if (currentMetaData != null) {

                    currentMetaDataPropertyName = localPart;
                } else if ("aspect".equals(localPart)) {

                    loadAspect(event.asStartElement());
                } else if ("bucket".equals(localPart)) {

                    loadBucket(event.asStartElement());
                } else if ("trust".equals(localPart)) {

                    if (!getBucketStack().isEmpty()) {

                        registerBucketTrust(event.asStartElement());
                    } else {
                        LOG.warn("The trust element is only supported within a bucket element.");
                    }
                } else if ("buckets".equals(localPart)) {

                    // A new root is created for each buckets element and saved before it is
                    // pushed; it is saved again when buckets closes.
                    final ContextMapRuleBucket bucket = new ContextMapRuleBucket("root");
                    saveBucket(bucket);
                    getBucketStack().push(bucket);
                    topLevelElement = TopLevelElement.BUCKET;
                } else if ("contexts".equals(localPart)) {

                    topLevelElement = TopLevelElement.CONTEXTS;
                } else if ("context".equals(localPart)) {

                    // Each context element gets a new map, which endElement commits and clears
                    // when the element closes.
                    setCurrentContextMap(createContextMap());

                    LOG.debug("Starting to populate context map {}", getCurrentContextMap());
                } else if ("import".equals(localPart)) {

                    // The Attribute objects are passed as they are, so either one is null when its
                    // attribute is absent.
                    loadFromUri(startElement.getAttributeByName(new QName("uri")),
                        startElement.getAttributeByName(new QName("checksum")));
                } else if ("meta".equals(localPart)) {

                    // Relies on an open context element, and casts the map's metadata to its
                    // mutable form so later children can write to it.
                    currentMetaData = (MutableContextMetaData) getCurrentContextMap().getMetaData();
                } else if ("parent".equals(localPart)) {

                    aspectLevelElement = AspectLevelElement.PARENT;
                } else if ("properties".equals(localPart)) {

                    // Property elements read this mode through loadProperty, which handles only
                    // PROPERTIES and PARENT in contexts mode.
                    aspectLevelElement = AspectLevelElement.PROPERTIES;
                } else if ("property".equals(localPart)) {

                    loadProperty(event.asStartElement());
                } else if ("rules".equals(localPart)) {

                    // Rules are handled by the delegate handler registered for them
                    throw new IllegalStateException("Rules should be handled by the RulesImportEventHandler");
                } else if ("vocabulary".equals(localPart)) {

                    topLevelElement = TopLevelElement.VOCABULARY;
                } else {

                    LOG.debug("Element {} not recognised", localPart);
                }

                break;
            case XMLEvent.CHARACTERS:

                final Characters characters = event.asCharacters();
                // Whitespace-only chunks are skipped until text has started, and the joined text
                // is trimmed when the element ends.
                if (characterBuffer != null || !characters.isWhiteSpace()) {

                    // Chunks are joined in arrival order, so text split by the parser is rebuilt
                    // before use.
                    String charactersAsString = characters.getData();
                    if (characterBuffer == null) {
                        characterBuffer = new StringBuilder(charactersAsString);
                    } else {
                        characterBuffer.append(charactersAsString);
                    }
                }

                break;
            case XMLEvent.END_ELEMENT:

                // Character data may arrive in several chunks, so it is collected until the element ends
                if (characterBuffer != null) {
                    // Buffered text is used only for metadata; text inside any other element is
                    // dropped when the buffer is reset.
                    if (currentMetaData != null) {

                        String metaDataValue = characterBuffer.toString().trim();
                        if ("trust".equals(currentMetaDataPropertyName)) {
                            // Integer.valueOf throws NumberFormatException if the trimmed text is
                            // not a whole number.
                            currentMetaData.setTrust(Integer.valueOf(metaDataValue));
                            currentMetaDataPropertyName = null;
                        } else if (currentMetaDataPropertyName != null) {
                            currentMetaData.put(currentMetaDataPropertyName, metaDataValue);
                            currentMetaDataPropertyName = null;
                        } else {
                            LOG.warn("Meta data property name is unexpectedly null at " + event.getLocation() +
                                " in " + getConfiguration().getUriAsString() + " for " + characterBuffer.toString());
                        }
                    }
                    // Reset at each end element that had text, so text from one element never
                    // carries into the next.
                    characterBuffer = null;
                }

                // Runs after the metadata flush, so when meta closes, the last child's value is
                // already stored before endElement clears the metadata state.
                return endElement(event.asEndElement());
            default:
                LOG.trace("Not handling XML event type {}", event.getEventType());
                break;
        }

        return true;
    }

    private void createAspectDefinition(String aspectName) {

        if (getConfiguration().getRepository() != null) {
            getConfiguration().getRepository().findOrCreateAspectDefinition(aspectName);
        }
    }

    /**
     * The type is upper-cased and matched to ContextPropertyType constants, so "path" resolves to
     * PATH; loadProperty has already ensured typeName is not null. A PATH property with a default
     * throws VocabularyException, while an unknown type only logs and returns null.
     */
    private PersistableContextPropertyDefinition createPropertyDefinition(final String aspectName,
        final String propertyName, final String typeName, final String identifierAsString,
        final String expression, int expressionTrust, final String defaultValueAsString) throws VocabularyException {

        PersistableContextPropertyDefinition propertyDefinition;

        ContextPropertyType type;
        try {

            type = ContextPropertyType.valueOf(typeName.toUpperCase());
        } catch (IllegalArgumentException iae) {

            // An invalid type is logged and the property is skipped rather than failing the import
            LOG.error("Property {}.{} ignored since type {} " +
                    "is not valid - supported values are {}",
                new Object[] { aspectName, propertyName, typeName,
                    EnumUtils.valuesAsString(ContextPropertyType.class) });
            LOG.trace("Exception context for \"Property ignored\" ERROR", iae);
            return null;
        }

        if (defaultValueAsString != null && type == ContextPropertyType.PATH) {

            throw new VocabularyException("Default value for path " +
                    "property " + new GenericContextPropertyName(aspectName,
                    propertyName).getAspectQualifiedName() + " MUST not be set. " +
                    " It has currently been set to " + defaultValueAsString);
        }

        if (getConfiguration().getRepository() != null) {

            // The repository receives the type as the original string, not the resolved constant.
            propertyDefinition = createPersistablePropertyDefinitionInRepository(aspectName, propertyName,
                typeName, identifierAsString, expression, expressionTrust, defaultValueAsString);
        } else {

            propertyDefinition =
                new PersistableContextPropertyDefinition(aspectName, propertyName, type,
                    expression, expressionTrust, defaultValueAsString);

            if (identifierAsString != null) {
                propertyDefinition.setIdentifier(Boolean.parseBoolean(identifierAsString));
            }
        }

        return propertyDefinition;
    }

    /**
     * Finds or creates the definition, then applies the identifier flag and this element's default
     * (null when absent) before saving, so an existing definition takes the values from this
     * element.
     */
    private PersistableContextPropertyDefinition createPersistablePropertyDefinitionInRepository(
        String aspectName, String propertyName, String typeName, String identifierAsString, String expression,
        int expressionTrust, String defaultValueAsString) throws VocabularyException {

        PersistableContextPropertyDefinition persistableContextPropertyDefinition =
            getConfiguration().getRepository().findOrCreatePropertyDefinition(aspectName, propertyName, typeName,
                expression, expressionTrust, defaultValueAsString);

        if (identifierAsString != null) {
            persistableContextPropertyDefinition.setIdentifier(Boolean.parseBoolean(identifierAsString));
        }

        persistableContextPropertyDefinition.setDefaultValue(defaultValueAsString);

        getConfiguration().getRepository().save(persistableContextPropertyDefinition);
        return persistableContextPropertyDefinition;
    }

    /**
     * Both attributes are comma-separated lists with each entry trimmed, so "a, b" becomes [a, b];
     * empty entries are kept, so "a,,b" gives [a, , b]. A missing attribute gives an empty list.
     */
    private void populatePropertyDefinitionRequiresImplies(PersistableContextPropertyDefinition propertyDefinition,
        String requires,
        String implies) {

        LOG.debug("Populating requires with {} and implies with {} in {}",
            requires, implies, propertyDefinition);

        propertyDefinition.setRequires(
            requires == null ? Lists.<String>newArrayList() :
                Lists.newArrayList(Splitter.on(',').trimResults().split(requires)));
        propertyDefinition.setImplies(
            implies == null ? Lists.<String>newArrayList() :
                Lists.newArrayList(Splitter.on(',').trimResults().split(implies)));
    }

    /**
     * Without a repository, an aspect already in the map under the same name is reused, so
     * repeated aspect elements for one name add to the same aspect.
     */
    private HierarchicalAspect createAspect(PersistableContextMap contextMap, String aspectName) {

        HierarchicalAspect aspect;
        if (getConfiguration().getRepository() != null) {
            aspect = getConfiguration().getRepository().findOrCreateAspect(contextMap, aspectName);
        } else {
            aspect = contextMap.get(aspectName);
            if (aspect == null) {
                aspect = new HierarchicalAspect();
                contextMap.put(aspectName, aspect);
            }
        }

        return aspect;
    }

    /**
     * With a repository it marks the buckets dirty and returns the merged instance; otherwise it
     * returns the argument unchanged.
     */
    private ContextMapRuleBucket saveBucket(ContextMapRuleBucket bucket) {

        if (getConfiguration().getRepository() != null) {
            setBucketsDirty(true);

            return getConfiguration().getRepository().merge(bucket);
        }

        return bucket;
    }

    private PersistableContextProperty setPropertyValue(HierarchicalAspect aspect, String propertyName, String value,
        boolean asParent) throws VocabularyException {
        return setPropertyValue(aspect, propertyName, value, asParent, null);
    }

    /**
     * Only the repository stores property values; without one nothing is recorded and null is
     * returned.
     */
    private PersistableContextProperty setPropertyValue(HierarchicalAspect aspect, String propertyName, String value,
        boolean asParent, Integer trust) throws VocabularyException {

        if(getConfiguration().getRepository() != null) {
            return getConfiguration().getRepository().setPropertyValue(aspect, propertyName, value, asParent, trust);
        }

        return null;
    }

    /**
     * Comes from the repository when there is one, so commit can later work with a map it created.
     */
    private PersistableContextMap createContextMap() {

        if (getConfiguration().getRepository() != null) {
            return getConfiguration().getRepository().createContextMap();
        }

        return new PersistableContextMap();
    }
}
