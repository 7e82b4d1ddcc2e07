/*
 * Imports a device description format in which each "device" element describes one context and its
 * "capability" children supply properties. A device start element sets the parent from its
 * fall_back attribute, registers the context and, unless the context map is skipped, registers its
 * trimmed user agent. Each capability is registered as a property, with "device" as the first
 * argument. The device end element commits the current context map, and a false result from commit
 * is returned so the caller can stop reading.
 */
package com.jaldeza.context.engine.knowledge;

import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.engine.vocabulary.translators.SdlToLegacyVocabularyTranslator;
import com.jaldeza.context.internal.api.translation.VocabularyTranslator;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LegacyContextKnowledgeImporter extends BemokoContextKnowledgeImporter {

    private static final Logger LOG = LoggerFactory.getLogger(LegacyContextKnowledgeImporter.class);

    private static final VocabularyTranslator SDL_TO_LEGACY_TRANSLATOR = new SdlToLegacyVocabularyTranslator(false);

    public LegacyContextKnowledgeImporter() {
    }

    @Override
    public VocabularyTranslator getVocabularyTranslator() {
        return SDL_TO_LEGACY_TRANSLATOR;
    }

    @Override
    protected String getUriAsFromString() {
        return "";
    }

    private void handleStartElement(StartElement startElement) throws VocabularyException {
        String localPart = startElement.getName().getLocalPart();
        if ("device".equals(localPart)) {
            String fallbackId = getAttribute(startElement, "fall_back");
            // fall_back is optional; without it, no parent id is set for this device.
            if (fallbackId != null) {
                setParentImportId(digestId(fallbackId));
            }
            registerContext(startElement);
            // The skip check runs after registerContext, so it sees whatever state that call
            // leaves for this device.
            if (!isSkipContextMap()) {
                String userAgent = getAttribute(startElement, "user_agent");
                // A missing user agent is passed on as null without trimming.
                if (userAgent != null) {
                    userAgent = userAgent.trim();
                }
                registerUserAgent(userAgent);
            }
        } else {
            // While the context map is skipped, every child element of the device is ignored,
            // capabilities included.
            if (isSkipContextMap()) {
                LOG.trace("Skipping device ...");
            } else if ("capability".equals(localPart)) {
                String devicePropertyName = getAttribute(startElement, "name");
                String value = getAttribute(startElement, "value");
                String action = getAttribute(startElement, "action");
                registerDeviceProperty("device", devicePropertyName, value, action);
            }
        }
    }

    @Override
    public boolean handle(final XMLEvent event) throws VocabularyException {
        switch (event.getEventType()) {
            case XMLStreamConstants.START_ELEMENT:
                handleStartElement(event.asStartElement());
                break;
            case XMLStreamConstants.END_ELEMENT: {
                final EndElement endElement = event.asEndElement();
                final String localPart = endElement.getName().getLocalPart();
                if ("device".equals(localPart)) {
                    if (!isSkipContextMap()) {
                        boolean shouldContinue = commit(getCurrentContextMap());
                        // Only this path returns false; every other event, including a device end
                        // while skipping, returns true.
                        if (!shouldContinue) {
                            return false;
                        }
                    }
                }
                break;
            }
            default: // log; we didn't expect this but might still be ok
                LOG.trace("Event type {} not handled", event.getEventType());
                break;
        }
        return true;
    }
}
