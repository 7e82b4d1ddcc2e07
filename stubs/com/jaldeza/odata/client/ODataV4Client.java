/*
 * Stand-in for the maker's OData client library (com.jaldeza.odata.client, not served by any registry),
 * written from its callers in odata.client (ODataContextEngineProxy): the client itself. It reads over HTTP
 * (java.net.HttpURLConnection) and maps the OData v4 JSON answers onto the entity classes with Jackson:
 *   entity         GET <service>/<EntityClassSimpleName>(<key>)          -> the entity object
 *   entity set     GET <service>/<EntityClassSimpleName>                 -> {"value":[entity, ...]}
 *   function call  GET <service>/<FunctionName>(<name>=<value>,...)      -> {"value":<result>}
 * An I/O failure fails the call with ODataClientRuntimeException caused by an ODataClientException caused
 * by the IOException; an error status or an unreadable answer fails it without an IOException cause.
 */
package com.jaldeza.odata.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.ByteStreams;
import com.jaldeza.odata.client.api.ODataClient;
import com.jaldeza.odata.client.api.ODataClientQuery;
import com.jaldeza.odata.client.api.exception.ODataClientException;
import com.jaldeza.odata.client.api.exception.ODataClientRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ODataV4Client implements ODataClient {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final ODataV4ClientComponentsProvider componentsProvider;
    private final String serviceUrl;
    private boolean encodeURL = true;

    ODataV4Client(ODataV4ClientComponentsProvider componentsProvider) {
        this.componentsProvider = componentsProvider;
        this.serviceUrl = componentsProvider.getWebServiceUrl().toString().replaceAll("/+$", "");
    }

    @Override
    public void encodeURL(boolean encodeURL) {
        this.encodeURL = encodeURL;
    }

    @Override
    public Object getEntity(Map<String, String> requestProperties, ODataClientQuery query) {
        if (query instanceof FunctionImportClientQuery) {
            FunctionImportClientQuery functionQuery = (FunctionImportClientQuery) query;
            StringBuilder parameters = new StringBuilder();
            for (Map.Entry<String, String> parameter : functionQuery.getFunctionParameters().entrySet()) {
                parameters.append(parameters.length() == 0 ? "" : ",")
                        .append(parameter.getKey()).append('=').append(encode(parameter.getValue()));
            }
            JsonNode answer = read(requestProperties, serviceUrl + "/" + functionQuery.getFunctionName() + "(" + parameters + ")");
            return toValue(answer.get("value"), functionQuery.getEntityType());
        }
        BasicODataClientQuery basicQuery = (BasicODataClientQuery) query;
        String url = entitySetUrl(basicQuery);
        if (basicQuery.getEntityKey() != null) {
            url += "(" + encode(basicQuery.getEntityKey()) + ")";
        }
        return toValue(read(requestProperties, url), basicQuery.getEntityType());
    }

    @Override
    public List<?> getEntities(Map<String, String> requestProperties, ODataClientQuery query) {
        BasicODataClientQuery basicQuery = (BasicODataClientQuery) query;
        JsonNode values = read(requestProperties, entitySetUrl(basicQuery)).get("value");
        List<Object> entities = new ArrayList<>();
        if (values != null) {
            for (JsonNode value : values) {
                entities.add(toValue(value, basicQuery.getEntityType()));
            }
        }
        return entities;
    }

    private String entitySetUrl(BasicODataClientQuery query) {
        if (!componentsProvider.getEntityClassNames().contains(query.getEntityType().getName())) {
            throw new ODataClientRuntimeException(query.getEntityType().getName() + " is not an entity of this service");
        }
        return serviceUrl + "/" + query.getEntityType().getSimpleName();
    }

    private String encode(String value) {
        if (!encodeURL) {
            return value;
        }
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new ODataClientRuntimeException("Cannot encode " + value, e);
        }
    }

    private Object toValue(JsonNode node, Class<?> type) {
        try {
            return node == null || node.isNull() ? null : OBJECT_MAPPER.treeToValue(node, type);
        } catch (IOException e) {
            throw new ODataClientRuntimeException("Cannot read " + type.getName() + " from the answer", e);
        }
    }

    private JsonNode read(Map<String, String> requestProperties, String url) {
        int status;
        byte[] body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("Accept", "application/json");
            for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                connection.setRequestProperty(property.getKey(), property.getValue());
            }
            status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            body = in == null ? new byte[0] : readFully(in);
        } catch (IOException e) {
            throw new ODataClientRuntimeException("Request to " + url + " failed",
                    new ODataClientException("I/O failure on " + url, e));
        }
        if (status >= 400) {
            throw new ODataClientRuntimeException("Request to " + url + " answered " + status + ": "
                    + new String(body, StandardCharsets.UTF_8));
        }
        try {
            return OBJECT_MAPPER.readTree(body);
        } catch (IOException e) {
            throw new ODataClientRuntimeException("Answer of " + url + " is not JSON", e);
        }
    }

    private static byte[] readFully(InputStream in) throws IOException {
        try (InputStream input = in) {
            return ByteStreams.toByteArray(input);
        }
    }
}
