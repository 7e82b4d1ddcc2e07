package com.jaldeza.context.engine.knowledge;

import com.jaldeza.context.api.definition.ContextPropertyName;
import com.jaldeza.context.api.definition.GenericContextPropertyName;
import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.common.lang.StringUtils;
import com.jaldeza.context.engine.repository.domain.ContextMapRule;
import com.jaldeza.context.engine.repository.domain.HierarchicalAspect;
import com.jaldeza.context.engine.repository.domain.PersistableAspectDefinition;
import com.jaldeza.context.engine.repository.domain.PersistableContextMap;
import com.jaldeza.context.engine.repository.domain.matchers.EvidenceMatcher;
import com.jaldeza.context.engine.repository.domain.matchers.EvidenceMatcherNear;
import com.jaldeza.context.engine.repository.exception.ContextRepositoryException;
import com.jaldeza.context.engine.vocabulary.PersistableContextPropertyDefinition;
import com.jaldeza.context.engine.vocabulary.translators.SdlToBemokoVocabularyTranslator;
import com.jaldeza.context.engine.vocabulary.translators.SdlToLegacyVocabularyTranslator;
import com.jaldeza.context.internal.api.mutable.MutableContextMetaData;
import com.jaldeza.context.internal.api.translation.PropertyTranslator;
import com.jaldeza.context.internal.api.translation.VocabularyTranslator;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Bemoko context knowledge importer implementation.
 * 
 */
public class BemokoContextKnowledgeImporter extends AbstractContextKnowledgeImporter {

    /**
     * Constant for the LOG.
     */
    private static final Logger LOG = LoggerFactory.getLogger(BemokoContextKnowledgeImporter.class);

    /**
     * Constant for sdlToBemokoTranslator.
     */
    private static final VocabularyTranslator SDL_TO_BEMOKO_TRANSLATOR = new SdlToBemokoVocabularyTranslator(false);

    /**
     * Constant for sdlToLegacyTranslator.
     */
    private static final VocabularyTranslator SDL_TO_LEGACY_TRANSLATOR = new SdlToLegacyVocabularyTranslator(false);

    /**
     * Constant for the UA alias map.
     * Key is user-agent, value is user-agent alias.
     */
    private static final Map<String, String> USER_AGENT_ALIAS = new HashMap<String, String>();

    static {
    	//HD_mini_T5555 Opera/9.7 (Windows NT 5.1; U; fr)
    	//D_mini_T5555 Opera/9.7 (Windows NT 5.1; U; en)
        USER_AGENT_ALIAS.put("HD_mini_T5555 Opera/9.7 (Windows NT 5.1; U; fr)", "HD_mini_T5555");
        USER_AGENT_ALIAS.put("D_mini_T5555 Opera/9.7 (Windows NT 5.1; U; en)", "D_mini_T5555");

        // SEC-SGHI620/1.0 Browser/Opera/8.65 Profile/MIDP-2.0 Configuration/CLDC-1.1
        USER_AGENT_ALIAS.put("SEC-SGHI620/1.0 Browser/Opera/8.65 Profile/MIDP-2.0 Configuration/CLDC-1.1", "SEC-SGHI620");
        
        //Mio A701/4.0 (SmartPhone; Windows Mobile 5.0/0.9.1) Opera/9.1
        USER_AGENT_ALIAS.put("Mio A701/4.0 (SmartPhone; Windows Mobile 5.0/0.9.1) Opera/9.1", "Mio A701/4.0");
        //Mozilla/3.0(WILLCOM;KYOCERA/WX330K/2;2.0.8.28.000000/0.1/C100) Opera 7.2 EX
        USER_AGENT_ALIAS.put("Mozilla/3.0(WILLCOM;KYOCERA/WX330K/2;2.0.8.28.000000/0.1/C100) Opera 7.2 EX", "Mozilla/3.0(WILLCOM;KYOCERA/WX330K/2;2.0.8.28.000000/0.1/C100) ");
        
        //Mozilla/5.0 (compatible; OpenWeb 5.6.1.3-03) Opera 8.54
        USER_AGENT_ALIAS.put("Mozilla/5.0 (compatible; OpenWeb 5.6.1.3-03) Opera 8.54", "Mozilla/5.0 (compatible; OpenWeb 5.6.1.3-03)");

        // Nokia|N900|
        USER_AGENT_ALIAS.put("Nokia|N900|", "firefox|3.5|");

        // SIE-OPERA UP.Browser/5.0.3.1.105 (GUI)
        USER_AGENT_ALIAS.put("SIE-OPERA UP.Browser/5.0.3.1.105 (GUI)", "SIE-");

        // Xda_Diamond_2 Opera/9.50 (Windows NT 5.1; U; de)
        USER_AGENT_ALIAS.put("Xda_Diamond_2 Opera/9.50 (Windows NT 5.1; U; de)", "Xda_Diamond_2");

        // Xda_Zest_Opera/480x640 Opera/8.65 (Windows NT 5.1; U; en)
        USER_AGENT_ALIAS.put("Xda_Zest_Opera/480x640 Opera/8.65 (Windows NT 5.1; U; en)", "Xda_Zest_Opera");

        // XV6975 Opera/9.50 (Windows NT  5.1; U; en)
        USER_AGENT_ALIAS.put("XV6975 Opera/9.50 (Windows NT  5.1; U; en)", "XV6975");
    }

    /**
     * The parent import ID.
     */
    private String parentImportId;

    /**
     * Constant for importIdAsMd5.
     */
    private static final boolean IMPORT_ID_AS_MD5 = true;

    /**
     * Constant for partialIdLength.
     */
    private static final int NON_MD5_PARTIAL_ID_LENGTH = 24;

    /**
     * The element currently being processed.
     */
    private ProcessingElement currentElement;

    /**
     * Returns the default vocabulary translator.
     * Default is Bemoko (to allow Bemoko context map files to be parsed).
     * 
     * @return the vocabulary translator
     */
    public VocabularyTranslator getVocabularyTranslator() {
        // Property lookups try this translator first. registerDeviceProperty falls back to the
        // legacy translator only when this one has no match.
        return SDL_TO_BEMOKO_TRANSLATOR;
    }

    /**
     * Handles current xml event.
     * 
     * @param event
     *            xml event
     * @throws VocabularyException
     *             vocabulary exception
     * @throws ContextRepositoryException
     *             context repository exception
     * @return true if the event has been successfully handled
     */
    @Override
    public boolean handle(XMLEvent event) throws VocabularyException, ContextRepositoryException {
        String value;
        boolean continueProcessing = true;
        String elementName;
        // currentElement remembers whether the parser is inside a parent element or waiting for
        // user-agent text, so the later events can be routed.
        switch (event.getEventType()) {
            case XMLEvent.START_ELEMENT :
                StartElement element = event.asStartElement();
                elementName = element.getName().getLocalPart();

                // A devices element with a uri attribute hands loading to loadFromUri. Without
                // one, its child elements are handled here as they arrive.
                if ("devices".equals(elementName)) {
                    String uriAsString = getAttribute(element, "uri"); 
                    String checksum = getAttribute(element, "checksum");
                    
                    if (uriAsString != null) {
                        loadFromUri(uriAsString, checksum);
                    }
                } else if ("device".equals(elementName)) {
                    // This also sets the skip flag, which gates every property, user agent and
                    // commit until the next device element.
                    registerContext(element);
                } else if ("parent".equals(elementName)) {
                    // Parent IDs are digested the same way as device IDs, so "root" becomes null
                    // and creates no parent link. Entering PARENT stops properties being
                    // registered until the parent element ends.
                    parentImportId = digestId(getAttribute(element, "id"));
                    currentElement = ProcessingElement.PARENT;
                } else if ("property".equals(elementName)) {
                    // Properties nested in a parent element never reach the current context map.
                    if (!isSkipContextMap()
                            && currentElement != ProcessingElement.PARENT) {
                        String localPropertyName = getAttribute(element, "name");
                        String aspectName = getAttribute(element, "aspect", "device");
                        value = getAttribute(element, "value");
                        registerDeviceProperty(aspectName, localPropertyName, value, null);
                    }
                } else if ("userAgent".equals(elementName)) {
                    // The next text event is taken as the user-agent string.
                    currentElement = ProcessingElement.USER_AGENT;
                } else {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Element " + elementName + " not recognised");
                    }
                }
                break;
            case XMLEvent.END_ELEMENT :
                EndElement endElement = event.asEndElement();
                elementName = endElement.getName().getLocalPart();
                // Skipped devices are not committed. A failed commit makes handle return false,
                // which tells the caller to stop.
                if ("device".equals(elementName)) {
                    if (!isSkipContextMap()
                            && !commit(getCurrentContextMap())) {
                        continueProcessing = false;
                    }
                } else if ("parent".equals(elementName)) {
                    // Clearing the state lets later property elements register again.
                    currentElement = null;
                }
                break;
            case XMLEvent.CHARACTERS :
                if (currentElement != null && !isSkipContextMap()) {
                    Characters characters = event.asCharacters();
                    // Only the first text event after userAgent is registered, because
                    // currentElement is cleared straight away.
                    if (ProcessingElement.USER_AGENT.equals(currentElement)) {
                        registerUserAgent(characters.getData());
                        currentElement = null;
                    } else {
                        LOG.trace("Current element not recognised " + currentElement);
                    }
                }
                break;
            default :
                // ignore all the rest
                LOG.trace("Event {} not handled", event.getEventType());
        }
        // False only after a failed commit.
        return continueProcessing;
    }

    /**
     * Commits context, context map, into repository.
     * 
     * @param contextMap
     *            context map
     * @return true if context map has been successfully committed
     */
    @Override
    protected boolean commit(PersistableContextMap contextMap) {
        // Aspect import IDs must be in place before super.commit stores the map.
        populateImportIds();

        boolean done = super.commit(contextMap);

        // Reset so that the next device does not inherit this map or this parent link.
        setCurrentContextMap(null);
        parentImportId = null;

        return done;
    }

    /**
     * Register a new context within registry.
     * 
     * @param element
     *            the start element
     * @return true if context has been successfully registered
     */
    @Override
    protected boolean registerContext(StartElement element) {
        String originalImportId = getAttribute(element, "id");
        String importId = digestId(originalImportId);
        // digestId returns null for "root", so such a device has no import ID.
        if (importId == null) {
            LOG.warn("Import ID not set on device node {}", getContextMapCount());
        }

        LOG.debug("Registering context : original import ID {} ; import ID match {}", originalImportId, getConfiguration().getImportIdMatch());

        // A non-matching device is not loaded at all; its properties, user agents and commit are
        // skipped.
        if (!getConfiguration().doesImportIdMatch(originalImportId)) {
            setSkipContextMap(true);
        } else {
            LOG.debug("... LOADING {} {}", importId, parentImportId == null ? "" : " (with parent import ID = " + parentImportId + ")");

            setSkipContextMap(false);
            setCurrentContextMap(getConfiguration().getRepository().createContextMap());
            // Bemoko knowledge is given a trust of 50
            ((MutableContextMetaData) getCurrentContextMap().getMetaData()).setTrust(50);
            getCurrentContextMap().setImportId(importId);
        }

        return true;
    }

    /**
     * Populates import IDs.
     */
    private void populateImportIds() {
        // All three aspects are created even when no property was set, so each one carries import
        // IDs for parent linking.
        for (String aspectName : new String[]{"browser", "device", "os"}) {
            PersistableAspectDefinition aspectDefinition = getConfiguration().getRepository().findAspectDefinition(aspectName);
            HierarchicalAspect aspect = (HierarchicalAspect) getCurrentContextMap().findOrCreate(aspectDefinition);
            LOG.debug("Pre-creating aspect : {}", aspectName);

            if (isValidParentId(getCurrentContextMap().getImportId())) {
                // The map's import ID is already digested and is digested again with the aspect
                // name in front, e.g. "device:" + id. The same device therefore gets a different
                // ID for each aspect.
                aspect.setImportId(digestId(aspect.getName() + ":" + getCurrentContextMap().getImportId()));
            }

            if (isValidParentId(parentImportId)) {
                // The same prefix scheme links each aspect to the parent's aspect of the same
                // name.
                aspect.setParentImportId(digestId(aspect.getName() + ":" + parentImportId));
            }
        }
    }

    /**
     * Method called to translate context map import ID to internal ID
     * used to prevent duplication of context.
     * 
     * @param id
     *            external ID
     * @return internal ID
     */
    protected String digestId(String id) {
        // "root" means no parent, so it maps to null. The MD5 route gives the same internal ID for
        // the same external ID on every import.
        if ("root".equals(id)) {
            return null;
        } else {
            return IMPORT_ID_AS_MD5
                    ? getConfiguration().getRepository().getContextKnowledgeIdGenerator().md5(id)
                    : id.substring(id.length() - NON_MD5_PARTIAL_ID_LENGTH);
        }
    }

    /**
     * Checks if parentId is valid.
     * 
     * @param parentId
     *            parent ID
     * @return true if parentId is valid
     */
    private boolean isValidParentId(String parentId) {
        // Covers both an unset ID and the literal "root".
        return parentId != null && !"root".equals(parentId);
    }

    /**
     * Registers user agent from context map.
     * 
     * @param userAgent
     *            user agent
     */
    protected void registerUserAgent(String userAgent) {
        // User agents marked DO_NOT_MATCH or TO_BE_REMOVED are dropped entirely.
        if (userAgent != null
                && !userAgent.contains("DO_NOT_MATCH")
                && !userAgent.contains("TO_BE_REMOVED")) {
            // The alias lookup runs on the flattened string, so alias keys must be in that form.
            String filteredUserAgent = filterUserAgent(StringUtils.flatten(userAgent));

            if (LOG.isDebugEnabled()) {
                LOG.debug("Registering user agent {}", userAgent); 
                // The comparison is with the raw input, so this also logs when only flattening
                // changed it.
                if (!filteredUserAgent.equals(userAgent)) {
                    LOG.debug("Registering filtered user agent {}", filteredUserAgent); 
                }
            }

            // Each user agent becomes a near-match rule on the user-agent evidence.
            EvidenceMatcher evidenceMatcher = new EvidenceMatcherNear("user-agent", filteredUserAgent);
            ContextMapRule contextMapRule = new ContextMapRule(evidenceMatcher);
            getCurrentContextMap().addToRules(contextMapRule);
        }
    }

    /**
     * Filters the user agent.
     * 
     * @param userAgent
     *            user agent
     * @return alias: alternate user agent (or itself if no alias added)
     */
    private String filterUserAgent(String userAgent) {
        // Exact whole-string lookup. User agents that are not listed pass through unchanged.
        String alias = USER_AGENT_ALIAS.get(userAgent);
        if (alias != null) {
            return alias;
        }
        return userAgent;
    }

    /**
     * Registers device property from context map.
     * 
     * @param desiredAspectName
     *            desired aspect name
     * @param localPropertyName
     *            local property name
     * @param value
     *            value
     * @param action
     *            action is unset or null
     * @throws VocabularyException
     *             vocabulary exception
     */
    protected void registerDeviceProperty(String desiredAspectName, String localPropertyName, String value, String action)
            throws VocabularyException {

        String aspectName = desiredAspectName;
        // A property without a name is skipped with only a warning.
        if (localPropertyName == null) {
            LOG.warn("Context property name is null");
        } else {
            if (aspectName == null) {
                aspectName = "device";
            }
            ContextPropertyName contextPropertyNameFrom = new GenericContextPropertyName(aspectName, localPropertyName);
            PropertyTranslator propertyTranslator = getVocabularyTranslator().findBackPropertyTranslatorFor(contextPropertyNameFrom);

            // If not found, fall back to the legacy vocabulary
            if (propertyTranslator == null) {
                propertyTranslator = SDL_TO_LEGACY_TRANSLATOR.findBackPropertyTranslatorFor(contextPropertyNameFrom);
            }

            // Names neither translator knows are dropped, and this is logged only at trace level.
            if (propertyTranslator == null) {
                LOG.trace("Cannot find propertyTranslator {}.{}", aspectName, localPropertyName);
            } else {
                ContextPropertyName contextPropertyName = propertyTranslator.translateName();
                LOG.debug("Translated {} to {}", localPropertyName, contextPropertyName);
                Object toValue = propertyTranslator.translateValue(value);
                registerContextProperty(contextPropertyName, toValue, action);
                LOG.debug("{} set to {}", contextPropertyName, toValue);

                // An iOS model implies Apple as OS vendor
                if ("os.model".equals(contextPropertyName.getAspectQualifiedName())
                        && "iOS".equals(toValue)) {
                    registerContextProperty(new GenericContextPropertyName("os", "vendor"), "Apple", null);
                }
            }
        }
    }

    /**
     * Registers context property.
     * 
     * @param contextPropertyName
     *            context property name
     * @param value
     *            value
     * @param action
     *            action is unset or null
     * @throws VocabularyException
     *             vocabulary exception
     */
    private void registerContextProperty(ContextPropertyName contextPropertyName, Object value, String action) throws VocabularyException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Registering property " + contextPropertyName + " = " + value + " ; action = " + action);
        }

        // The assertion runs only when assertions are enabled. Otherwise a missing definition is
        // not checked here.
        PersistableContextPropertyDefinition definition =
                getConfiguration().getRepository().findPropertyDefinition(
                        contextPropertyName.getAspectName(), contextPropertyName.getLocalPropertyName());
        assert definition != null : "Cannot find definition " + contextPropertyName.getAspectQualifiedName();

        PersistableAspectDefinition aspectDefinition =
                getConfiguration().getRepository().findAspectDefinition(contextPropertyName.getAspectName());
        // This is unchecked, so it escapes handle rather than being turned into a vocabulary
        // error.
        if (aspectDefinition == null) {
            throw new IllegalArgumentException("Cannot find aspect definition '" + contextPropertyName.getAspectName() + "'");
        }
        HierarchicalAspect aspect =
                (HierarchicalAspect) getCurrentContextMap().findOrCreate(aspectDefinition);

        // A null value changes nothing unless the action is "unset". The importer always passes a
        // null action, so null values it supplies are ignored.
        if (value == null) {
            if ("unset".equals(action)) {
                if (aspect.containsKey(contextPropertyName.getLocalPropertyName())) {
                    aspect.remove(contextPropertyName.getLocalPropertyName());
                }
            }
        } else {
            getConfiguration().getRepository().setPropertyValue(aspect,
                    contextPropertyName.getLocalPropertyName(), value, false, null);

        }
    }

    /**
     * The Enumerated type for Processing Element.
     * 
     */
    private static enum ProcessingElement {
        /**
         * Constant for the PARENT.
         */
        PARENT,
        /**
         * Constant for the USER_AGENT.
         */
        USER_AGENT;
    }

    /**
     * Sets the parent import ID.
     * 
     * @param parentImportIdToSet
     *            parent import ID
     */
    protected void setParentImportId(String parentImportIdToSet) {
        // Any value set here lasts only until the next commit, which clears it.
        this.parentImportId = parentImportIdToSet;
    }
}
