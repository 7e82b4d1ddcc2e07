/*
 * Example playing the host's part for the OData client (odata.client): it starts the stand-in context service
 * (ContextODataService) at the /ContextService ServiceUri of cwd_client_conf.xml, then through
 * new ODataContextEngine() resolves two user agents, reads the vocabulary and evaluates an expression.
 */
package com.jaldeza.context.odata.service;

import com.jaldeza.context.api.ContextMap;
import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.definition.ContextPropertyType;
import com.jaldeza.context.api.resolution.EvidenceBuilder;
import com.jaldeza.context.odata.client.api.ODataContextEngine;
import com.jaldeza.web.client.configuration.ConfigurationPath;
import com.jaldeza.web.client.configuration.XMLConfigurationReaderImpl;

import java.net.URI;

public final class ODataClientExample {

    private static final String[] USER_AGENTS = {
        "Mozilla/5.0 (iPhone; CPU iPhone OS 12_2 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/12.1 Mobile/15E148 Safari/604.1",
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:109.0) Gecko/20100101 Firefox/115.0"
    };

    private ODataClientExample() {
    }

    public static void main(String[] args) throws Exception {
        String serviceUri = new XMLConfigurationReaderImpl().readConfiguration("cwd_client_conf.xml")
                .getConfiguration(new ConfigurationPath("/ContextService")).getValue("ServiceUri");
        ContextODataService service = new ContextODataService(ContextODataService.createEngine(), URI.create(serviceUri));
        service.start();
        try {
            ODataContextEngine engine = new ODataContextEngine();
            for (String userAgent : USER_AGENTS) {
                ContextMap<?> contextMap = engine.resolve(EvidenceBuilder.withUserAgent(userAgent));
                System.out.println("resolve " + userAgent);
                for (String aspect : contextMap.keySet()) {
                    System.out.println("  " + aspect + " " + contextMap.get(aspect));
                }
            }
            ContextVocabulary vocabulary = engine.getVocabulary();
            System.out.println("vocabulary " + vocabulary.getId() + ": aspects " + vocabulary.keySet()
                    + ", " + vocabulary.getPropertyDefinitions().size() + " properties");
            String expression = "type:asVersion('10.2') > type:asVersion('9.7')";
            System.out.println("evaluate " + expression + " = " + engine.evaluateExpression(expression, ContextPropertyType.BOOLEAN));
        } finally {
            service.stop();
        }
    }
}
