/*
 * Builds evidence filter functions from a stream of XML events and adds each finished one to the
 * importer's current rule bucket. A start element whose name is in the static map creates a filter
 * through its factory, while the enclosing "filters" element is skipped. A start element that
 * arrives while a filter is open counts as a child and is ignored. The end element with the open
 * filter's name hands the filter to the bucket and clears both fields, so filters are built one at
 * a time and are never nested.
 */
package com.jaldeza.context.engine.knowledge;

import com.jaldeza.context.engine.repository.domain.functions.EvidenceFunction;
import com.jaldeza.context.engine.repository.domain.functions.EvidenceFunctionLowerCase;
import com.jaldeza.context.engine.repository.domain.functions.EvidenceFunctionRegex;
import com.jaldeza.context.engine.repository.domain.functions.EvidenceFunctionSubstring;
import com.jaldeza.context.engine.repository.domain.functions.EvidenceFunctionTrim;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvidenceFiltersImportEventHandler implements ContextKnowledgeImportEventHandler {

    private static final Logger LOG = LoggerFactory.getLogger(EvidenceFiltersImportEventHandler.class);

    /**
     * The filter being built between its start and end element; it is null while no filter is
     * open, and that null test is what makes later start elements count as children.
     */
    private EvidenceFunction currentEvidenceFilter;

    /**
     * Element name of the open filter, used to recognise its end element; a child element with the
     * same name would close the filter at the child's end.
     */
    private String currentLocalPart;

    /**
     * Each entry maps an element name to a factory built from the function class, a list of
     * attribute names and a flag, all of which StartElementToInstanceFactory interprets.
     */
    private static final Map<String, StartElementToInstanceFactory<? extends EvidenceFunction>> START_ELEMENT_MAP;

    static {
        START_ELEMENT_MAP = new HashMap<String, StartElementToInstanceFactory<? extends EvidenceFunction>>();
        START_ELEMENT_MAP.put("lowerCase", new StartElementToInstanceFactory<EvidenceFunctionLowerCase>(EvidenceFunctionLowerCase.class, new String[]{}, true));
        START_ELEMENT_MAP.put("regex", new StartElementToInstanceFactory<EvidenceFunctionRegex>(EvidenceFunctionRegex.class, new String[]{"pattern"}, true));
        START_ELEMENT_MAP.put("substring", new StartElementToInstanceFactory<EvidenceFunctionSubstring>(EvidenceFunctionSubstring.class, new String[]{"from", "size"}, true));
        START_ELEMENT_MAP.put("trim", new StartElementToInstanceFactory<EvidenceFunctionTrim>(EvidenceFunctionTrim.class, new String[]{"from"}, true));
    }

    public EvidenceFiltersImportEventHandler() {
    }

    @Override
    public boolean handle(ContextKnowledgeImporter importer, final XMLEvent event) {
        switch (event.getEventType()) {
            case XMLStreamConstants.START_ELEMENT: {
                if (currentEvidenceFilter == null) {
                    // The filters themselves are not nested but there's an
                    // enclosing <filters> tag. Ignore that; if we already
                    // have a current filter, this is a child element.
                    final StartElement startElement = event.asStartElement();
                    final String localPart = startElement.getName().getLocalPart();
                    LOG.debug("Handling rule {}", localPart);
                    // The "filters" wrapper creates no filter, and because its end element never
                    // equals an open filter's name, it is ignored at the end too.
                    if (!"filters".equals(localPart)) {
                        StartElementToInstanceFactory<? extends EvidenceFunction> factory = START_ELEMENT_MAP.get(localPart);
                        if (factory != null) {
                            final String name = importer.getAttribute(startElement, "name");
                            currentEvidenceFilter = factory.newInstance(name, startElement);
                            currentLocalPart = localPart;
                        } else {
                            // An unknown element name stops the import with an exception instead
                            // of being skipped.
                            throw new IllegalStateException("Unable to find evidence function factory for " + localPart);
                        }
                    }
                }
                break;
            }
            case XMLStreamConstants.END_ELEMENT: {
                final EndElement endElement = event.asEndElement();
                final String localPart = endElement.getName().getLocalPart();
                if (localPart.equals(currentLocalPart)) {
                    // The bucket is fetched only when the filter closes, so the importer must have
                    // a current bucket at that point.
                    importer.getCurrentContextMapRuleBucket().addToFilters(currentEvidenceFilter);
                    currentEvidenceFilter = null;
                    currentLocalPart = null;
                }
                break;
            }
            default: // log; we didn't expect this but might still be ok
                LOG.trace("Event type {} not handled", event.getEventType());
                break;
        }
        // Returns true for every event; this handler never asks the importer to stop.
        return true;
    }
}
