/*
 * Stand-in for the maker's OData client library (com.jaldeza.odata.client, not served by any registry),
 * written from its callers in odata.client (ODataContextEngineProxy): a query calling a function import with parameters.
 */
package com.jaldeza.odata.client;

import com.jaldeza.odata.client.api.ODataClientQuery;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FunctionImportClientQuery implements ODataClientQuery {

    private final Class<?> entityType;
    private final String functionName;
    private final Map<String, String> functionParameters;

    private FunctionImportClientQuery(Builder builder) {
        this.entityType = builder.entityType;
        this.functionName = builder.functionName;
        this.functionParameters = Collections.unmodifiableMap(new LinkedHashMap<>(builder.functionParameters));
    }

    /**
     * The type of the function's result.
     */
    public Class<?> getEntityType() {
        return entityType;
    }

    public String getFunctionName() {
        return functionName;
    }

    /**
     * Parameter values as they go into the URL, in the order they were added.
     */
    public Map<String, String> getFunctionParameters() {
        return functionParameters;
    }

    public static final class Builder {
        private Class<?> entityType;
        private String functionName;
        private final Map<String, String> functionParameters = new LinkedHashMap<>();

        public Builder withEntityType(Class<?> entityType) {
            this.entityType = entityType;
            return this;
        }

        public Builder withFunctionName(String functionName) {
            this.functionName = functionName;
            return this;
        }

        public Builder withFunctionParameter(String name, String value) {
            functionParameters.put(name, value);
            return this;
        }

        public FunctionImportClientQuery build() {
            return new FunctionImportClientQuery(this);
        }
    }
}
