/*
 * Handler that processes one StAX event on behalf of an importer.
 */
package com.jaldeza.context.engine.knowledge;

import javax.xml.stream.events.XMLEvent;

public interface ContextKnowledgeImportEventHandler {
    boolean handle(ContextKnowledgeImporter importer, XMLEvent event);
}
