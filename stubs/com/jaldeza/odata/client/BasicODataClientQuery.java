/*
 * Stand-in for the maker's OData client library (com.jaldeza.odata.client, not served by any registry),
 * written from its callers in odata.client (ODataContextEngineProxy): a query for an entity set, or for one entity by key.
 */
package com.jaldeza.odata.client;

import com.jaldeza.odata.client.api.ODataClientQuery;

public final class BasicODataClientQuery implements ODataClientQuery {

    private final Class<?> entityType;
    private final String entityKey;

    private BasicODataClientQuery(Builder builder) {
        this.entityType = builder.entityType;
        this.entityKey = builder.entityKey;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    /**
     * The key as it goes into the URL, such as 'abc' with its quotes; null for the whole entity set.
     */
    public String getEntityKey() {
        return entityKey;
    }

    public static final class Builder {
        private Class<?> entityType;
        private String entityKey;

        public Builder withEntityType(Class<?> entityType) {
            this.entityType = entityType;
            return this;
        }

        public Builder withEntityKey(String entityKey) {
            this.entityKey = entityKey;
            return this;
        }

        public BasicODataClientQuery build() {
            return new BasicODataClientQuery(this);
        }
    }
}
