/*
 * Stand-in for the remote context service (the maker's OData context service, not served by any registry)
 * that the OData client's ODataContextEngineProxy calls: a local HTTP server (com.sun.net.httpserver) that computes
 * every answer with this project's context engine. At its ServiceUri it answers
 *   GET <ServiceUri>                                          the service document (header OData-Version: 4.0)
 *   GET <ServiceUri>/ODataContextMap('<evidence JSON, URL-encoded>')    the evidence resolved by the engine
 *   GET <ServiceUri>/ODataContextVocabulary                   {"value":[the engine's vocabulary]}
 *   GET <ServiceUri>/EvaluateExpressionFunctionImport(Expression='<twice URL-encoded>',Type='<type>')
 *                                                             {"value":"<the engine's result as a string>"}
 * Anything else is answered 404, a failure 500.
 */
package com.jaldeza.context.odata.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jaldeza.context.api.Aspect;
import com.jaldeza.context.api.ContextMap;
import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.definition.ContextPropertyDefinition;
import com.jaldeza.context.api.definition.ContextPropertyType;
import com.jaldeza.context.api.engine.ContextEngine;
import com.jaldeza.context.api.resolution.EvidenceBuilder;
import com.jaldeza.context.api.types.ContextSegmentPath;
import com.jaldeza.context.api.types.Version;
import com.jaldeza.context.engine.SimpleContextEngine;
import com.jaldeza.context.engine.SpringBeans;
import com.jaldeza.context.engine.vocabulary.translators.values.ValueConverter;
import com.jaldeza.context.odata.model.ODataAspect;
import com.jaldeza.context.odata.model.ODataContextMap;
import com.jaldeza.context.odata.model.ODataContextProperty;
import com.jaldeza.context.odata.model.ODataContextVocabulary;
import com.jaldeza.context.odata.model.ODataPropertyDefinition;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextODataService {

    private static final Logger LOG = LoggerFactory.getLogger(ContextODataService.class);
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final ValueConverter VALUE_CONVERTER = new ValueConverter();
    private static final String CONTEXT_MAP_SET = ODataContextMap.class.getSimpleName();
    private static final String VOCABULARY_SET = ODataContextVocabulary.class.getSimpleName();
    private static final String EVALUATE_EXPRESSION_FUNCTION = "EvaluateExpressionFunctionImport";

    private final ContextEngine contextEngine;
    private final HttpServer server;
    private final String path;

    /**
     * A service for the engine at the host, port and path of the service URI.
     */
    public ContextODataService(ContextEngine contextEngine, URI serviceUri) throws IOException {
        this.contextEngine = contextEngine;
        this.path = serviceUri.getPath().replaceAll("/+$", "");
        this.server = HttpServer.create(new InetSocketAddress(serviceUri.getHost(), serviceUri.getPort()), 0);
        server.createContext(path.isEmpty() ? "/" : path, this::handle);
    }

    /**
     * The engine the program builds: the user agent and expression resolvers (the engine adds the default
     * resolver) over the vocabulary of the Spring configuration.
     */
    public static SimpleContextEngine createEngine() throws Exception {
        SpringBeans springBeans = new SpringBeans();
        return new SimpleContextEngine(springBeans.getContextVocabulary(),
                springBeans.getUserAgentResolver(), springBeans.getExpressionResolver());
    }

    public void start() {
        server.start();
        LOG.info("Context service stand-in listening at {}{}", server.getAddress(), path);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestURI().getRawPath().substring(path.length()).replaceFirst("^/", "");
        int status = 200;
        Object answer;
        try {
            if (request.isEmpty()) {
                answer = Collections.singletonMap("value", new String[] {CONTEXT_MAP_SET, VOCABULARY_SET});
            } else if (request.startsWith(CONTEXT_MAP_SET + "('") && request.endsWith("')")) {
                answer = resolve(decode(request.substring(CONTEXT_MAP_SET.length() + 2, request.length() - 2)));
            } else if (request.equals(VOCABULARY_SET)) {
                answer = Collections.singletonMap("value", Collections.singletonList(toEntity(contextEngine.getVocabulary())));
            } else if (request.startsWith(EVALUATE_EXPRESSION_FUNCTION + "(") && request.endsWith(")")) {
                answer = evaluate(request.substring(EVALUATE_EXPRESSION_FUNCTION.length() + 1, request.length() - 1));
            } else {
                status = 404;
                answer = Collections.singletonMap("error", "Unknown resource " + request);
            }
        } catch (Exception e) {
            LOG.error("Cannot answer {}", request, e);
            status = 500;
            answer = Collections.singletonMap("error", String.valueOf(e));
        }
        byte[] body = OBJECT_MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("OData-Version", "4.0");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private ODataContextMap resolve(String evidenceJson) throws Exception {
        Map<String, Object> evidence = OBJECT_MAPPER.readValue(evidenceJson, Map.class);
        ContextMap<? extends Aspect> contextMap = contextEngine.resolve(EvidenceBuilder.withEvidence(evidence));
        ODataContextMap entity = new ODataContextMap();
        entity.setId(evidenceJson);
        for (String aspectName : contextMap.keySet()) {
            Aspect aspect = contextMap.get(aspectName);
            ODataAspect aspectEntity = new ODataAspect();
            aspectEntity.setName(aspectName);
            for (String propertyName : aspect.keySet()) {
                Object value = aspect.get(propertyName);
                ODataContextProperty property = new ODataContextProperty();
                property.setName(propertyName);
                property.setType(typeOf(value).name());
                property.setValue(asString(value));
                aspectEntity.getProperties().add(property);
            }
            entity.getAspects().add(aspectEntity);
        }
        return entity;
    }

    private Map<String, String> evaluate(String parameterList) {
        Map<String, String> parameters = new HashMap<>();
        for (String parameter : parameterList.split(",")) {
            String[] nameAndValue = parameter.split("=", 2);
            parameters.put(nameAndValue[0], nameAndValue[1].replaceAll("^'|'$", ""));
        }
        // encoded twice by the client
        String expression = decode(decode(parameters.get("Expression")));
        Object result = contextEngine.evaluateExpression(expression, ContextPropertyType.valueOf(parameters.get("Type")));
        return Collections.singletonMap("value", asString(result));
    }

    private static ODataContextVocabulary toEntity(ContextVocabulary vocabulary) {
        ODataContextVocabulary entity = new ODataContextVocabulary();
        entity.setId(vocabulary.getId());
        for (ContextPropertyDefinition definition : vocabulary.getPropertyDefinitions()) {
            ODataPropertyDefinition definitionEntity = new ODataPropertyDefinition();
            definitionEntity.setAspectName(definition.getAspectName());
            definitionEntity.setPropertyName(definition.getPropertyName());
            definitionEntity.setType(definition.getType().name());
            definitionEntity.setExpression(definition.getExpression());
            definitionEntity.setExpressionTrust(definition.getExpressionTrust());
            definitionEntity.setDefaultValue(asString(definition.getDefaultValue()));
            definitionEntity.setIdentifier(definition.isIdentifier());
            definitionEntity.setRequires(definition.getRequires() == null ? new ArrayList<String>() : definition.getRequires());
            definitionEntity.setImplies(definition.getImplies() == null ? new ArrayList<String>() : definition.getImplies());
            entity.getPropertyDefinitions().add(definitionEntity);
        }
        return entity;
    }

    private static ContextPropertyType typeOf(Object value) {
        if (value instanceof Boolean) {
            return ContextPropertyType.BOOLEAN;
        } else if (value instanceof Integer) {
            return ContextPropertyType.INTEGER;
        } else if (value instanceof Double || value instanceof Float) {
            return ContextPropertyType.FLOAT;
        } else if (value instanceof Set) {
            return ContextPropertyType.SET;
        } else if (value instanceof Version) {
            return ContextPropertyType.VERSION;
        } else if (value instanceof ContextSegmentPath) {
            return ContextPropertyType.PATH;
        }
        return ContextPropertyType.STRING;
    }

    private static String asString(Object value) {
        if (value == null) {
            return null;
        }
        Object string = VALUE_CONVERTER.convert(value, ContextPropertyType.STRING);
        return string == null ? value.toString() : (String) string;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
