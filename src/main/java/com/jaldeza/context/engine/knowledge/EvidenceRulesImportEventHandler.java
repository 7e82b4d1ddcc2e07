/*
 * Builds trees of evidence matchers from XML events and registers each finished tree with the
 * importer. Every recognised start element creates a matcher through its factory, adds it as a
 * child of the matcher on top of the stack, and is pushed; the enclosing "rules" element is
 * skipped. When the element on top closes, its matcher is popped and its label initialised. If the
 * stack is then empty, the matcher was a root and goes to importer.registerMatcher. Two stacks,
 * pushed and popped together, hold the open matchers and their element names.
 */
package com.jaldeza.context.engine.knowledge;

import com.jaldeza.context.engine.repository.domain.matchers.EvidenceMatcher;
import com.jaldeza.context.engine.repository.domain.matchers.EvidenceMatcherAnd;
import com.jaldeza.context.engine.repository.domain.matchers.EvidenceMatcherBucketDefault;
import com.jaldeza.context.engine.repository.domain.matchers.EvidenceMatcherContains;
import com.jaldeza.context.engine.repository.domain.matchers.EvidenceMatcherHas;
import com.jaldeza.context.engine.repository.domain.matchers.EvidenceMatcherNear;
import com.jaldeza.context.engine.repository.domain.matchers.EvidenceMatcherNot;
import com.jaldeza.context.engine.repository.domain.matchers.EvidenceMatcherRequires;
import com.jaldeza.context.engine.repository.domain.matchers.EvidenceMatcherStartsWith;
import com.jaldeza.context.engine.repository.domain.matchers.TrueMatcher;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvidenceRulesImportEventHandler implements ContextKnowledgeImportEventHandler {

    private static final Logger LOG = LoggerFactory.getLogger(EvidenceRulesImportEventHandler.class);

    private static final Map<String, StartElementToInstanceFactory<? extends EvidenceMatcher>> START_ELEMENT_MAP;

    /**
     * Attribute name shared by the matchers whose factories are given a value attribute.
     */
    private static final String EVIDENCE_VALUE = "value";

    static {
        START_ELEMENT_MAP = new HashMap<String, StartElementToInstanceFactory<? extends EvidenceMatcher>>();
        START_ELEMENT_MAP.put("true", new StartElementToInstanceFactory<TrueMatcher>(TrueMatcher.class, new String[]{}, false));
        START_ELEMENT_MAP.put("and", new StartElementToInstanceFactory<EvidenceMatcherAnd>(EvidenceMatcherAnd.class, new String[]{}, false));
        START_ELEMENT_MAP.put("contains", new StartElementToInstanceFactory<EvidenceMatcherContains>(EvidenceMatcherContains.class, new String[]{EVIDENCE_VALUE}, true));
        START_ELEMENT_MAP.put("has", new StartElementToInstanceFactory<EvidenceMatcherHas>(EvidenceMatcherHas.class, new String[]{}, true));
        START_ELEMENT_MAP.put("near", new StartElementToInstanceFactory<EvidenceMatcherNear>(EvidenceMatcherNear.class, new String[]{EVIDENCE_VALUE}, true));
        START_ELEMENT_MAP.put("not", new StartElementToInstanceFactory<EvidenceMatcherNot>(EvidenceMatcherNot.class, new String[]{}, false));
        START_ELEMENT_MAP.put("requires", new StartElementToInstanceFactory<EvidenceMatcherRequires>(EvidenceMatcherRequires.class, new String[]{}, true));
        START_ELEMENT_MAP.put("startsWith", new StartElementToInstanceFactory<EvidenceMatcherStartsWith>(EvidenceMatcherStartsWith.class, new String[]{EVIDENCE_VALUE}, true));
        START_ELEMENT_MAP.put("bucketDefault", new StartElementToInstanceFactory<EvidenceMatcherBucketDefault>(EvidenceMatcherBucketDefault.class, new String[]{EVIDENCE_VALUE}, false));
    }

    /**
     * Open matchers with the innermost on top; its depth always equals that of localPartStack
     * because every push and pop is paired.
     */
    private Deque<EvidenceMatcher> evidenceMatcherStack = new ArrayDeque<EvidenceMatcher>();

    /**
     * Element names of the open matchers; an end element is acted on only when it equals the top
     * name, so end elements such as "rules" are ignored.
     */
    private Deque<String> localPartStack = new ArrayDeque<String>();

    public EvidenceRulesImportEventHandler() {
    }

    @Override
    public boolean handle(ContextKnowledgeImporter importer, final XMLEvent event) {
        switch (event.getEventType()) {
            case XMLStreamConstants.START_ELEMENT: {
                // The rules themselves are not nested but there's an
                // enclosing <rules> tag. Ignore that; if we already
                // have a current matcher, this is a child element.
                final StartElement startElement = event.asStartElement();
                final String localPart = startElement.getName().getLocalPart();
                LOG.debug("Handling matcher {}", localPart);
                if (!"rules".equals(localPart)) {
                    StartElementToInstanceFactory<? extends EvidenceMatcher> factory = START_ELEMENT_MAP.get(localPart);
                    if (factory != null) {
                        final String name = importer.getAttribute(startElement, "name");
                        final EvidenceMatcher evidenceMatcher = factory.newInstance(name, startElement);
                        // Children are attached as they open, so <and><contains
                        // value="x"/><not><has/></not></and> gives "and" with children "contains"
                        // and "not", and "not" with child "has".
                        if (!evidenceMatcherStack.isEmpty()) {
                            evidenceMatcherStack.peek().addToChildren(evidenceMatcher);
                        }
                        evidenceMatcherStack.push(evidenceMatcher);
                        localPartStack.push(localPart);
                    } else {
                        // An unknown element name stops the import with an exception, even when it
                        // is nested inside a rule.
                        throw new IllegalStateException("Unable to find evidence matcher factory for " + localPart);
                    }
                }
                break;
            }
            case XMLStreamConstants.END_ELEMENT: {
                final EndElement endElement = event.asEndElement();
                final String localPart = endElement.getName().getLocalPart();
                if (localPart.equals(localPartStack.peek())) {
                    final EvidenceMatcher evidenceMatcher = evidenceMatcherStack.pop();
                    // The label is initialised on close, so every child has already been attached
                    // and closed before its parent's label is set.
                    evidenceMatcher.initialiseLabel();
                    // Only a matcher closed with nothing left open is a root; nested matchers stay
                    // reachable through their parent's children and are not registered separately.
                    if (evidenceMatcherStack.isEmpty()) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Registering matcher " + evidenceMatcher);
                        }
                        importer.registerMatcher(evidenceMatcher);
                    }
                    localPartStack.pop();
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
